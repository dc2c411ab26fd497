/*
 * Lets the user edit the list of mode names kept in the "MODES" preference as one comma-separated
 * string. The list is filled from that preference, or from the built-in default names, when the
 * view loads. Listeners on the list selection and the edit field keep the add and remove buttons
 * in step. onOKAction writes the list back and notifies the log controller only when the stored
 * text has changed.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;

public class ModeController implements Initializable, SettingsStore {
    @FXML private ImageView addImage;
    @FXML private ImageView removeImage;

    @FXML private TextField editField;

    @FXML private Button addButton;
    @FXML private Button removeButton;

    @FXML private ListView<String> modeList;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        addImage.setImage(FXUtils.getSmallImage("plus"));
        removeImage.setImage(FXUtils.getSmallImage("minus"));

        // The stored value is split on commas, so "USB,FT8" gives two entries; this is why
        // isValidAdd rejects names containing a comma.
        String[] modes = PreferUtils.get("MODES", "USB,LSB,FT8,FT4,CW,FM,AM").split(",");
        modeList.getItems().addAll(modes);

        modeList.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        FXUtils.setupUppercaseField(editField);

        addButton.setDisable(true);
        removeButton.setDisable(true);
        // Selecting an entry copies it into the edit field, and that text change fires the
        // listener below, which recomputes both button states.
        modeList.getSelectionModel().selectedItemProperty().addListener(
                (ObservableValue<? extends String> ov, String old_val, String new_val) -> {
                    editField.setText(modeList.getSelectionModel().getSelectedItem());
                });

        // The text listener is registered after this select, so both buttons start disabled even
        // though the first entry is already shown in the field.
        modeList.getSelectionModel().select(0);

        editField.textProperty().addListener((observable, oldValue, newValue) -> {
            addButton.setDisable(!isValidAdd());
            removeButton.setDisable(!isValidRemove());
        });
    }

    public void onAddAction() {
        if (isValidAdd()) {
            modeList.getItems().add(editField.getText().trim());
            // Selecting the new entry puts it in the edit field; the button states are then set
            // directly, since the new name is now a duplicate and is not one of the default names.
            modeList.getSelectionModel().select(modeList.getItems().size() - 1);
            removeButton.setDisable(false);
            addButton.setDisable(true);
        }
    }

    public void onRemoveAction() {
        if (isValidRemove()) {
            // Selecting the last entry after the removal refreshes the edit field, and through its
            // listener both buttons.
            modeList.getItems().remove(modeList.getSelectionModel().getSelectedIndex());
            modeList.getSelectionModel().select(modeList.getItems().size() - 1);
        }
    }

    /**
     * Input is trimmed first; " FT8 " is a duplicate of "FT8", "JT 65" has a space and "A" is
     * shorter than two characters, so all three are rejected.
     */
    private boolean isValidAdd() {
        String input = editField.getText().trim();
        if (input.contains(" ") ||
                input.contains(",") ||
                input.length() < 2 ||
                modeList.getItems().contains(input)) {
            return false;
        }
        return true;
    }

    private boolean isValidRemove() {
        String input = modeList.getSelectionModel().getSelectedItem();
        // default modes cannot be removed
        if (Arrays.asList("USB,LSB,FT8,FT4,CW,FM,AM".split(",")).contains(input)) {
            return false;
        }
        return true;
    }

    /**
     * Items are joined with no trailing comma: for A, B and C a comma follows counts 1 and 2 but
     * not 3, giving "A,B,C".
     */
    @Override
    public String onOKAction() {
        StringBuilder builder = new StringBuilder();
        int size = modeList.getItems().size();
        int count = 0;
        for (String mode : modeList.getItems()) {
            count++;
            builder.append(mode);
            if (count < size) {
                builder.append(",");
            }
        }

        String existing = PreferUtils.get("MODES", "USB,LSB,FT8,FT4,CW,FM,AM");
        PreferUtils.put("MODES", builder.toString());

        // The previous value is read before the put so it can be compared; the log controller
        // refreshes only on a real change.
        if (!builder.toString().equals(existing)) {
            ControllerRegistry.getInstance().getLogController().updateModeSettings();
        }

        return null;
    }
}
