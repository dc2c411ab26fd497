/*
 * Backs the QSL card settings panel: initialize loads saved preferences into the fields, and
 * onOKAction writes them back and always returns null. A chosen JPEG background is checked for a
 * 1650x1050 size on the FX thread, then copied on a background Task to one fixed file in the
 * application folder, replacing any earlier copy. When that file exists, either at start-up or
 * after a good copy, the select button gets the valid style, tracked by validImageSelected.
 * shownEmailText keeps the text first displayed so onOKAction can tell whether the user edited it.
 */
package uk.co.ralsavik.picondo.view.control;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.DbPathUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.QSLCardUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * QSL Card view controller.
 * 
 */
public class QSLCardController implements Initializable, SettingsStore {

    /**
     * Fixed target for every selected image; initialize and the copy task both test whether it
     * exists, and each new selection overwrites it.
     */
    private final Path copied = Paths.get(DbPathUtils.getApplicationPathName() + File.separator + "card-template.jpg");
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Becomes true once the template exists, found at start-up or after a copy; nothing in this
     * class sets it back to false.
     */
    private boolean validImageSelected = false;

    @FXML
    private TextField customField;
    @FXML
    private CheckBox autoEmailCheck;
    @FXML
    private TextArea emailTextArea;
    @FXML
    private Button selectButton;

    /**
     * Generated e-mail text as first shown, compared against the text area in onOKAction.
     */
    private String shownEmailText;

    /**
     * Initialises the screen.
     * 
     * @param url initialization URL
     * @param resourceBundle resource bundle
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // Caps the custom line at 45 characters and forces upper case as the user types.
        FXUtils.setupMaxLengthField(customField, 45);
        FXUtils.setupUppercaseField(customField);

        String customLine = PreferUtils.get("CUSTOM_QSL_CARD_LINE");
        // When ValidUtils.getIfPresent yields null for the saved line, the field keeps its FXML
        // default.
        if (ValidUtils.getIfPresent(customLine) != null) {
            customField.setText(ValidUtils.getIfPresent(customLine));
        }
        autoEmailCheck.setSelected(PreferUtils.getBool("EMAIL_QSL_AUTO"));
        if (copied.toFile().exists()) {
            FXUtils.setValidStyle(selectButton);
            validImageSelected = true;
        }

        // Built from the saved station callsign each time the screen opens; the saved EMAIL_TEXT
        // value is not read back here.
        shownEmailText = QSLCardUtils.getEmailText(PreferUtils.get("STATION_CALLSIGN"));
        emailTextArea.setText(shownEmailText);
    }

    /**
     * Save the data without closing the stage.
     * @return null string (no error)
     */
    @Override
    public String onOKAction() {

        PreferUtils.put("EMAIL_QSL_AUTO", autoEmailCheck.isSelected());
        // An unchanged default text is not saved, so the e-mail is signed with the callsign of the day.
        if (!emailTextArea.getText().equals(shownEmailText)) {
            PreferUtils.put("EMAIL_TEXT", emailTextArea.getText());
        }

        // When FXUtils.getIfPresent gives null, the key is removed instead of saved, so a cleared
        // field drops any earlier custom line.
        if (FXUtils.getIfPresent(customField) != null) {
            PreferUtils.put("CUSTOM_QSL_CARD_LINE", FXUtils.getIfPresent(customField));
        } else {
            PreferUtils.getInstance().remove("CUSTOM_QSL_CARD_LINE");
        }

        return null;
    }

    /**
     * Action handler for the custom QSL card background image select button.
     * The image is copied locally as a constant name.
     */
    public void onSelectCardImageAction() {

        FileChooser chooser = new FileChooser();

        FileChooser.ExtensionFilter extFilter =
                new FileChooser.ExtensionFilter(I18NUtils.get("chooser.file_filter_jpg"), "*.jpg");
        chooser.getExtensionFilters().add(extFilter);

        // The settings stage owns the dialog; a cancelled dialog returns null and nothing else
        // happens.
        File file = chooser.showOpenDialog(AppController.getSettingsStage());
        if (file == null) {
            return;
        }

        try {
            // Reads the file on the FX thread before any copy; a wrong size shows an error and
            // leaves the existing template alone. An IOException is rethrown as the unchecked
            // AppException.
            if (!QSLCardUtils.is1650x1050(file.getAbsolutePath())) {
                AlertUtils.showError(I18NUtils.get("settings.image_incorrect_size"),
                    I18NUtils.get("settings.image_select"));
                return;
            }
        } catch (IOException e) {
            throw new AppException(e.getMessage(), e);
        }

        final Task<Boolean> task = new Task<Boolean>() {

            @SuppressWarnings("synthetic-access")
            @Override
            protected Boolean call() throws Exception {

                boolean success = false;

                Path originalPath = file.toPath();
                // REPLACE_EXISTING lets a new selection overwrite the template already in place.
                Files.copy(originalPath, copied, StandardCopyOption.REPLACE_EXISTING);

                // Success needs the copy to exist with the same byte length as the source, so a
                // 350000-byte source must give a 350000-byte copy; a mismatch returns false rather
                // than throwing.
                if (copied.toFile().exists() && (copied.toFile().length() == file.length())) {
                    success = true;
                    LOGGER.info("QSL card image copied successfully.");
                }
                return success;
            }
        };

        task.setOnSucceeded(event -> {
            boolean success = task.getValue();
            if (success) {
                // Styled here, on the FX thread, not in call(). The flag keeps the button style from
                // being applied again once an image is already valid.
                if (!validImageSelected) {
                    FXUtils.setValidStyle(selectButton);
                    validImageSelected = true;
                }
                AlertUtils.showInfo(I18NUtils.get("settings.image_success"), I18NUtils.get("settings.image_ready"));
            } else {
                AlertUtils.showError(I18NUtils.get("settings.image_fail"), I18NUtils.get("settings.image_fail_issue"));
            }
        });

        // An exception thrown in call(), such as a failed Files.copy, ends here and shows the same
        // message as a length mismatch.
        task.setOnFailed(event -> AlertUtils.showError(I18NUtils.get("settings.image_fail"),
            I18NUtils.get("settings.image_fail_issue")));

        // Task fires its succeeded and failed handlers on the FX thread, so the handlers above may
        // touch controls.
        new Thread(task).start();
    }
}
