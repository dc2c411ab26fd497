/*
 * Creates a QSL card image for one QSO and opens the e-mail window for a QSO. The create action
 * asks the user for a .jpg target, remembers its folder, and passes the station callsign and the
 * QSO's time, date, frequency, mode and reports to QSLCardUtils. The result sets the row's qslCard
 * flag to 1 or -1 and shows a matching alert on the JavaFX thread. The e-mail action loads the
 * email FXML, gives its controller the stage and the QSO, and blocks in a window modal to the main
 * stage until it closes.
 */
package uk.co.ralsavik.picondo.view.util;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.QSLCardUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.control.AppController;
import uk.co.ralsavik.picondo.view.control.EmailController;
import uk.co.ralsavik.picondo.view.data.QSOData;

public class QSLCardViewUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    public static void onCreateAction(QSOData qsoData) {
        
        final FileChooser chooser = new FileChooser();
        final FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(I18NUtils.get("chooser.file_filter_jpg"), "*.jpg");
        
        chooser.setInitialDirectory(ValidUtils.getValidFolder("QSL_IMAGE_FOLDER"));
        chooser.getExtensionFilters().add(extFilter);
        
        File file = chooser.showSaveDialog(App.getStage());
        // A cancelled dialog returns null and ends the action with no preference or image change.
        if (file == null) {
            return;
        }
        file = ValidUtils.getValidFileExtension(file, ".jpg");
        
        // The chosen folder is saved before the callsign check, so it becomes the next starting
        // folder even when no card is written.
        PreferUtils.put("QSL_IMAGE_FOLDER", file.getParentFile().getAbsolutePath());
                
        String myCallsign = PreferUtils.get("STATION_CALLSIGN");
        // Without a stored station callsign only an error is logged; the user gets no alert and
        // the row flag stays unchanged.
        if (myCallsign == null) {
            LOGGER.error("My callsign is null");
            return;
        }
        
        final String targetedImagePath = file.getAbsolutePath();
        final LocalDate localDate = qsoData.getDateTime().toLocalDate();
        final LocalTime localTime = qsoData.getDateTime().toLocalTime();
        // The pattern writes a two-digit day, the short month name and a four-digit year, and the
        // time pattern gives a 24-hour time such as 14:05.
        final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd MMM yyyy");
        final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
        // Stays null on success and holds the exception message on failure, which picks the branch
        // below.
        String result = null;
        
        try {
            QSLCardUtils.addTextToImage(false, qsoData.getId(), myCallsign, qsoData.getCallsign(), null, TIME_FORMATTER.format(localTime), DATE_FORMATTER.format(localDate), qsoData.getFreq(), qsoData.getMode(), qsoData.getReceived(), qsoData.getSent(), targetedImagePath);
        } catch (IOException | AppException e) {
            LOGGER.error("Error while creating QSL card", e);
            result = e.getMessage();
        }
        
        if (result==null) {
            // Both branches are posted to the JavaFX thread, so the flag change and the alert come
            // after this method returns.
            Platform.runLater(() -> {
                qsoData.setQslCard(1);
                AlertUtils.showInfo(I18NUtils.get("app.qsl_card"), String.format("%s %s %s", I18NUtils.get("app.qsl_card_success"), qsoData.getCallsign(), I18NUtils.get("app.qsl_card_folder")));
            });
        } else {
            Platform.runLater(() -> {
                qsoData.setQslCard(-1);
                AlertUtils.showError(I18NUtils.get("app.qsl_card"), String.format("%s %s %s", I18NUtils.get("app.qsl_card_fail"), qsoData.getCallsign(), I18NUtils.get("app.qsl_card_folder")));
            });
        }
    }

    public static void onEmailAction(QSOData qsoData) {
        
        final FXUtils.FXMLData fxmlData = FXUtils.loadFXML(AppController.Fxml.email.name());
        FXUtils.initialisePane(fxmlData.getPane());
        final EmailController emailController = ((EmailController) fxmlData.getController());
        
        final Stage stage = new Stage();
        stage.getIcons().addAll(App.ICONS);
        // The controller gets its stage and QSO before the window is shown, so both are set when
        // the user starts interacting with it.
        emailController.setStage(stage);
        emailController.setQsoData(qsoData);
        stage.setTitle(String.format("%s %s", I18NUtils.get("email.email_to"), qsoData.getCallsign()));
        stage.setScene(new Scene(fxmlData.getPane()));
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(App.getStage());
        // WINDOW_MODAL with the main stage as owner blocks input to that window only, and
        // showAndWait returns once the e-mail window closes.
        stage.showAndWait();
    }
    
}
