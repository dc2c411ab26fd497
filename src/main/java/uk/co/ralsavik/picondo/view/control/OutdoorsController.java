/*
 * Shows details and a QSO count for an outdoor-activity reference (POTA, SOTA or WWFF) taken from
 * the log controller. xotaRefChanged fills the table from the utility class for that programme,
 * records the reference info in lastXota, and then updates the count. For the activator side, the
 * progress bar shows the count against the activation count for that programme. logbookChanged
 * hides the table for the QOTA profile and clears the last reference.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;

import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.Xota;
import uk.co.ralsavik.picondo.model.pojo.XotaInfo;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.data.XotaData;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;
import uk.co.ralsavik.picondo.view.util.PotaUtils;
import uk.co.ralsavik.picondo.view.util.SotaUtils;
import uk.co.ralsavik.picondo.view.util.WwffUtils;
import uk.co.ralsavik.picondo.view.util.XotaUtils;

public class OutdoorsController implements Initializable {
    /**
     * The table is bound to this list, so clearing or refilling it directly changes what the table
     * shows.
     */
    private final ObservableList<XotaData> xotaInfo = FXCollections.observableArrayList();
    /**
     * Set only when a POTA, SOTA or WWFF reference is loaded; null means there is nothing to
     * clear.
     */
    private XotaInfo lastXota;

    @FXML private ImageView xotaImage;
    @FXML private Label xotaLabel;
    @FXML private ProgressBar xotaBar;
    @FXML private ComboBox<String> choiceComboBox;

    @FXML private TableView<XotaData> xotaTable;
    @FXML private TableColumn<XotaData, String> fieldColumn;
    @FXML private TableColumn<XotaData, String> valueColumn;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        xotaTable.setItems(xotaInfo);
        xotaTable.setEditable(true);
        xotaTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        fieldColumn.setCellValueFactory(new PropertyValueFactory<>("field"));
        valueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));

        choiceComboBox.getItems().addAll(I18NUtils.get("outdoors.my_ref"), I18NUtils.get("outdoors.remote_ref"));
        // Index 0 is the user's own reference (activator) and index 1 is the other station's; the
        // remote side is shown first.
        choiceComboBox.getSelectionModel().select(1);
        xotaBar.setVisible(false);
        xotaLabel.setVisible(false);
        xotaImage.setVisible(false);

        logbookChanged();
    }

    public void logbookChanged() {
        xotaTable.setVisible(PreferUtils.getInt("CURRENT_LOGBOOK_PROFILE") != Profile.QOTA.ordinal());
        clearLastXota();
    }

    public XotaInfo getLastXota() {
        return lastXota;
    }

    public void clearLastXota() {
        // Only acts when a reference was loaded, so the list marker, table and count are reset
        // once per loaded reference.
        if (lastXota != null) {
            ControllerRegistry.getInstance().getListController().clearXotaMarker();
            lastXota = null;
            xotaInfo.clear();
            clearCount();
        }
    }

    public void choiceAction() {
        // Nothing happens until the log controller has a programme selected; the chosen combo side
        // then decides which reference string is looked up.
        Xota xota = ControllerRegistry.getInstance().getLogController().getXotaId();
        if (xota == null) {
            return;
        }
        else if (choiceComboBox.getSelectionModel().getSelectedIndex() == 0) {
            String myx = ControllerRegistry.getInstance().getLogController().getMyXota();
            xotaRefChanged(true, xota, myx);
        } else {
            String x = ControllerRegistry.getInstance().getLogController().getXota();
            xotaRefChanged(false, xota, x);
        }
    }

    public void xotaRefChanged(boolean activator, Xota xota, String xotaRef) {
        // The activator maps to combo index 0 and the remote station to index 1, matching the
        // order set in initialize.
        updateRefDataInTable(activator ? 0 : 1, xota, xotaRef);
        updateRefCount(activator, xota, xotaRef);
    }

    public void updateRefDataInTable(int index, Xota xota, String xotaRef) {
        // An absent reference empties the table but leaves lastXota as it was.
        if (ValidUtils.getIfPresent(xotaRef) == null) {
            xotaInfo.clear();
            return;
        }
        choiceComboBox.getSelectionModel().select(index);

        // Any other Xota value leaves both the table and lastXota unchanged.
        if (xota == Xota.POTA) {
            xotaInfo.clear();
            xotaInfo.addAll(PotaUtils.getPotaData(xotaRef));
            lastXota = PotaUtils.getPotaInfo(xotaRef);
        } else if (xota == Xota.SOTA) {
            xotaInfo.clear();
            xotaInfo.addAll(SotaUtils.getSotaData(xotaRef));
            lastXota = SotaUtils.getSotaInfo(xotaRef);
        } else if (xota == Xota.WWFF) {
            xotaInfo.clear();
            xotaInfo.addAll(WwffUtils.getWwffData(xotaRef));
            lastXota = WwffUtils.getWwffInfo(xotaRef);
        }
    }

    public void clearCount() {
        xotaBar.setProgress(0);
        xotaLabel.setText("");
        xotaImage.setImage(null);
    }

    public void updateRefCount(boolean activator, Xota xota, String xotaRef) {
        if (ValidUtils.getIfPresent(xotaRef) == null) {
            clearCount();
            return;
        }

        // Only the activator side shows the bar, label and image; for the remote side the bar is
        // also unmanaged, so it takes no layout space.
        if (activator) {
            xotaBar.setManaged(true);
            xotaBar.setVisible(true);
            xotaLabel.setVisible(true);
            xotaImage.setVisible(true);
            updateCount(true, xota, xotaRef);
        } else {
            xotaBar.setVisible(false);
            xotaBar.setManaged(false);
            xotaLabel.setVisible(false);
            xotaImage.setVisible(false);
            updateCount(false, xota, xotaRef);
        }
    }

    private void updateCount(boolean activator, Xota xota, String xotaRef) {
        // Some programmes count only today's QSOs and others count all of them, depending on the
        // programme id.
        boolean onlyToday = Xota.isCountTodayOnly(xota.getId());
        int count;

        if (onlyToday) {
            count = XotaUtils.getXotaCountForDate(activator, LocalDate.now(), xotaRef);
        } else {
            count = XotaUtils.getXotaCount(activator, xotaRef);
        }

        // With an activation count of 10 and 6 QSOs, the label reads "6 / 10 QSOs", the bar shows
        // 0.6 and no check image appears; at 10 or more the check image is shown.
        if (activator) {
            int activationCount = Xota.getActivationCount(xota.getId());
            xotaLabel.setText(String.format("%d / %d QSOs", count, Xota.getActivationCount(xota.getId())));

            if (count >= activationCount) {
                xotaImage.setImage(FXUtils.getSmallImage("check"));
            } else {
                // The image is hidden below the threshold, and updateRefCount makes it visible
                // again on the next activator update.
                xotaImage.setImage(null);
                xotaImage.setVisible(false);
            }

            xotaBar.setProgress((double) count / (double) activationCount);
        }
    }
}
