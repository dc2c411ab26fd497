/*
 * Hosts the activity screen: a day-count spinner, a total QSO field and a combo box that switches
 * the centre of rootPane between six activity views loaded from FXML. Each view is loaded the
 * first time it is selected and cached in dataViews by its code. Its controller then receives
 * every later day count through the ActivityView interface. The spinner value and the selected
 * combo index are stored in preferences and restored on the next start. handleClose stops the
 * background scheduler of the day view if that view was ever loaded.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.util.ActivityUtils;
import uk.co.ralsavik.picondo.view.util.CaptureUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class ActivityController implements Initializable,ActivityView {

    /**
     * Caches loaded views by combo code; every lookup here assumes createSelectedView has already
     * run for the selected code.
     */
    private final Map<String,FXUtils.FXMLData> dataViews = new HashMap<>();

    private final List<ActivityView> activityViews = new ArrayList<>();

    private ActivityDayController activityDayController;

    @FXML
    private TextField totalField;

    @FXML
    private Spinner<Integer> daysSpinner;

    @FXML
    private ComboBox<ActivityData> dataCombo;

    @FXML
    private BorderPane rootPane;

    @FXML
    private ImageView capturePanelImage;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Set activity days spinner
        daysSpinner.setValueFactory(
                new SpinnerValueFactory.IntegerSpinnerValueFactory(
                        1,90,
                        PreferUtils.getInt("ACTIVITY_COUNT_DAYS",1)));
        daysSpinner.setEditable(true);

        // Saving before updating keeps the stored preference equal to the spinner, which views
        // loaded later rely on.
        daysSpinner.valueProperty().addListener((obs, oldValue, newValue) -> {
            PreferUtils.put("ACTIVITY_COUNT_DAYS",newValue);
            updateDays(newValue);
        });

        // Item order fixes the indexes saved as ACTIVITY_DATA_TARGET, so the default index 2 below
        // opens the entities view on a first start; reordering items changes which view a saved
        // index restores.
        dataCombo.getItems().addAll(
                new ActivityData("activity.bands","activity_bands"),
                new ActivityData("activity.day","activity_day"),
                new ActivityData("activity.entities","activity_entities"),
                new ActivityData("activity.logbook","activity_logbook"),
                new ActivityData("activity.regions","activity_regions"),
                new ActivityData("activity.zones","activity_zones")
        );

        // Set activity data combo box
        dataCombo.getSelectionModel().select(PreferUtils.getInt("ACTIVITY_DATA_TARGET",2));

        // Create views
        createSelectedView();

        // Setup default view
        rootPane.setCenter(dataViews.get(dataCombo.getSelectionModel().getSelectedItem().getCode()).getPane());

        // The view is created before dataViews is read, since the map has no entry for a view
        // never shown. The new view is then given the spinner's day count, and its index is saved.
        dataCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Handle the selection event
            createSelectedView();

            rootPane.setCenter(dataViews.get(dataCombo.getSelectionModel()
                    .getSelectedItem().getCode()).getPane());

            // Update new view
            ((ActivityView)dataViews.get(dataCombo.getSelectionModel()
                    .getSelectedItem().getCode()).getController())
                    .updateDays(daysSpinner.getValue());

            // Store current target index
            PreferUtils.put("ACTIVITY_DATA_TARGET",
                    Integer.valueOf(dataCombo.getSelectionModel().getSelectedIndex()));
        });

        // 'Share' icon
        capturePanelImage.setImage(FXUtils.getSmallImage("share"));

        // Update activity counts for specified days
        updateDays(PreferUtils.getInt("ACTIVITY_COUNT_DAYS", 1));
    }

    public void onCapturePanelAction() {
        // Captures whichever view is currently shown, using the cached pane of the selected code.
        CaptureUtils.fromPaneToPNG(dataViews.get(dataCombo.getSelectionModel()
                .getSelectedItem().getCode()).getPane());
    }

    private void createSelectedView() {
        // Load view based on user selection
        String codeKey = dataCombo.getSelectionModel().getSelectedItem().getCode();

        // Each view is loaded once; reselecting it reuses the same pane and controller, which keep
        // their state.
        if(!dataViews.containsKey(codeKey)) {
            // Codes not in this chain load nothing, so every combo item's code must appear here.
            if(codeKey.equals("activity.entities")) {
                createDataView("activity.entities","activity_entities");
            }else if(codeKey.equals("activity.regions")) {
                createDataView("activity.regions","activity_regions");
            }else if(codeKey.equals("activity.zones")) {
                createDataView("activity.zones","activity_zones");
            }else if(codeKey.equals("activity.bands")) {
                createDataView("activity.bands","activity_bands");
            }else if(codeKey.equals("activity.day")) {
                createDataView("activity.day","activity_day");
            }else if(codeKey.equals("activity.logbook")) {
                createDataView("activity.logbook","activity_logbook");
            }
        }
    }

    @Override
    public void updateDays(int days) {
        // Get total QSO count for all activity
        totalField.setText(String.valueOf(ActivityUtils.updateTotalCount(days)));

        // Update currently selected view
        ((ActivityView)dataViews.get(dataCombo.getSelectionModel()
                .getSelectedItem().getCode()).getController())
                .updateDays(daysSpinner.getValue());
    }

    /**
     * Loads the FXML, caches it under code and updates its controller at once, so a freshly shown
     * view is not empty.
     */
    private void createDataView(String code,String fxml) {
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML(fxml);

        dataViews.put(code,fxmlData);

        activityViews.add((ActivityView) fxmlData.getController());
        // Uses the stored day count rather than the spinner; the two agree because the spinner
        // starts from it and its listener saves every change.
        activityViews.getLast().updateDays(PreferUtils.getInt("ACTIVITY_COUNT_DAYS", 1));

        // Only the day view's controller is kept separately, because it owns the scheduler that
        // handleClose has to stop.
        if(fxml.equals("activity_day")) {
            activityDayController = (ActivityDayController) fxmlData.getController();
        }
    }

    public void handleClose() {
        // NEED this to shut down thread in activity day controller
        if(activityDayController!=null) {
            // The scheduler comes from Executors with the default thread factory, whose threads
            // are non-daemon, so without this call it can keep the JVM running after the screen
            // closes.
            activityDayController.shutdown();
        }
    }

    /**
     * Combo item pairing a code with its localized name, which toString returns for display;
     * equality and hash depend on code alone.
     */
    private static class ActivityData {
        private final String code;
        private final String name;
        private final String fxml;

        public ActivityData(String code,String fxml) {
            this.code = code;
            this.name = I18NUtils.get(code);
            this.fxml = fxml;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getFxml() {
            return fxml;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || getClass() != o.getClass()) return false;
            ActivityData that = (ActivityData) o;
            return Objects.equals(code, that.code);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(code);
        }
    }
}
