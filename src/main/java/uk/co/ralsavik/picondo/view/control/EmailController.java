/*
 * Runs a modal dialog that makes a QSL card image for one QSO and an entered email address.
 * setQsoData stores the QSO and, when the QRZ XML service is reachable, looks up the contact's
 * callsign to prefill the address field. The Email button is enabled only while the field holds a
 * valid address. onEmailAction builds the card on a background thread, then updates the QSO's QSL
 * card flag and the controls on the FX thread. setStage must be called before the window is used,
 * since closing relies on it.
 */
package uk.co.ralsavik.picondo.view.control;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.qrz.Callsign;
import uk.co.ralsavik.picondo.model.util.NetworkUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.QSLCardUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.data.QSOData;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.CallsignUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;
import uk.co.ralsavik.picondo.view.util.QSLCardViewUtils;

public class EmailController implements Initializable {

    /**
     * Assigned only by setStage; onCloseAction hides it, so setStage must run first.
     */
    private Stage stage;
    /** the logger at your service! */
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Null until setQsoData runs; onEmailAction and onImageAction both read it.
     */
    private QSOData qsoData;

    @FXML
    private ImageView okImage;
    @FXML
    private ImageView cancelImage;
    @FXML
    private ImageView imageImage;
    @FXML
    private TextField addressTextField;
    @FXML
    private Button closeButton;
    @FXML
    private Button emailButton;
    @FXML
    private Button imageButton;
    @FXML
    private Label statusLabel;
    @FXML
    private ImageView statusImage;
    @FXML
    private ProgressBar progressBar;
    @FXML
    private HBox progressBox;

    /** the ever popular initialize() method! */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        okImage.setImage(FXUtils.getSmallImage("check"));
        cancelImage.setImage(FXUtils.getSmallImage("circle-x"));
        // The field starts empty, so it starts in the error style; the validator installed next
        // changes the style as the user types.
        FXUtils.setErrorStyle(addressTextField);
        FXUtils.setupValidation(addressTextField, new FXUtils.EmailValidator(addressTextField));
        emailButton.setDisable(true);
        progressBox.setVisible(false);
        imageImage.setImage(FXUtils.getSmallImage("share"));
        // Stays disabled until an email run succeeds.
        imageButton.setDisable(true);
        addressTextField.requestFocus();

        // looks for a change to the text to enable/disable the button
        addressTextField.textProperty().addListener((observable, oldValue, newValue) -> {
           // A value must be both present and a valid email; for example "abc" is present but
           // invalid, so the button stays disabled.
           emailButton.setDisable(FXUtils.getIfPresent(addressTextField) == null || FXUtils.getIfValidEmail(addressTextField) == null);
        });
    }

    public void setQsoData(QSOData qsoData) {
        this.qsoData = qsoData;
        fillUpEmailIfPossible(qsoData);
    }

    /**
     * Blocks the calling thread on result.get() until the lookup finishes. If the service cannot
     * be reached, the error goes to the log window's status and the field is left as it was.
     */
    private void fillUpEmailIfPossible(QSOData qsoData) {
        // is the QRZ service reachable?
        if (!NetworkUtils.isReachable(NetworkUtils.Remote.QRZ_XML)) {
            ControllerRegistry.getInstance().getLogController().updateErrorStatus(I18NUtils.get("callbook.no_connect"));
            return;
        }

        // try to get a QRZ lookup...
        CompletableFuture<Callsign> result = CallsignUtils.lookupInQRZ(qsoData.getCallsign());
        try {
            // No lookup future means nothing is filled in.
            if (result != null) {
                var cs = result.get();
                if (cs != null && ValidUtils.getIfPresent(cs.getEmail()) != null && ValidUtils.isValidEmail(cs.getEmail())) {
                    // Queued on the FX thread; setting the text fires the listener in initialize,
                    // which enables the Email button.
                    Platform.runLater(() -> addressTextField.setText(cs.getEmail()));
                }
            }
        } catch (InterruptedException | ExecutionException e) {
            // Any lookup failure or interruption surfaces to the caller of setQsoData as an
            // unchecked AppException.
            throw new AppException(e.getMessage(), e);
        }
    }

    public void onEmailAction() {
        statusLabel.setText(I18NUtils.get("window.in_progress"));
        progressBox.setVisible(true);
        // A negative progress value shows the bar as indeterminate.
        progressBar.setProgress(-1.0);
        emailButton.setDisable(true);
        // Disabling Close also makes the close-request handler from setStage ignore window close
        // attempts while the task runs.
        closeButton.setDisable(true);
        statusImage.setImage(null);
        addressTextField.setFocusTraversable(false);

        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws AppException {
                try {
                    // get my callsign
                    String myCallsign = PreferUtils.get("STATION_CALLSIGN");

                    // make sure my callsign is set
                    if (myCallsign == null) {
                        LOGGER.error("My callsign is missing");
                        // Throwing here fails the task, so onFailed logs it and shows this message
                        // to the user.
                        throw new AppException(I18NUtils.get("email.no_my_callsign"));
                    }

                    // get the components of date and time for image text
                    LocalDate localDate = qsoData.getDateTime().toLocalDate();
                    LocalTime localTime = qsoData.getDateTime().toLocalTime();
                    // "dd MMM yyyy" gives a two-digit day, the short month name in the default
                    // locale and a four-digit year; "HH:mm" gives a 24-hour time such as 14:05.
                    final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd MMM yyyy");
                    final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
                    // and imagify it
                    QSLCardUtils.addTextToImage(true, qsoData.getId(), myCallsign, qsoData.getCallsign(), addressTextField.getText().trim(),
                            TIME_FORMATTER.format(localTime), DATE_FORMATTER.format(localDate), qsoData.getFreq(), qsoData.getMode(),
                            qsoData.getReceived(), qsoData.getSent(), null);

                } catch (IOException e) {
                    // Wraps I/O failures so the task fails through the same path as a missing
                    // callsign.
                    throw new AppException(e.getMessage(), e);
                }
                return null;
            }
        };

        // Task success handling
        task.setOnSucceeded(event -> {
            // report success...
            Platform.runLater(() -> {
                // set the success flag
                qsoData.setQslCard(2);
                // The flag is set to 2 on success. Email stays disabled until the address text
                // changes, which reruns the listener.
                emailButton.setDisable(true);
                closeButton.setDisable(false);
                imageButton.setDisable(false);
                progressBar.setProgress(0.0);
                statusLabel.setText(I18NUtils.get("email.success"));
                statusImage.setImage(FXUtils.getSmallImage("check"));
                addressTextField.setFocusTraversable(true);
                addressTextField.requestFocus();
            });

        });

        // task failure handling
        task.setOnFailed(event -> {
            LOGGER.error(task.getException());
            Platform.runLater(() -> {
                // A flag of -1 records the failure, unlike the 2 set on success.
                qsoData.setQslCard(-1);
                // Email is re-enabled so the user can retry with the same address.
                emailButton.setDisable(false);
                closeButton.setDisable(false);
                progressBar.setProgress(0.0);
                statusLabel.setText(I18NUtils.get("window.failed"));
                statusImage.setImage(FXUtils.getSmallImage("ban"));
                addressTextField.setFocusTraversable(true);
                addressTextField.requestFocus();
            });
            // Queued after the reset runnable, so the error alert comes up after the controls are
            // restored.
            Platform.runLater(() -> AlertUtils.showError(I18NUtils.get("window.failed"), event.getSource().getException().getMessage()));
        });

        // let's create the Task thread and run it...
        Thread thread = new Thread(task, "Picondo E-Mail QSL Card Thread");
        // Starting the thread returns at once, and the handlers above run later on the FX thread.
        thread.start();
    }

    public void onImageAction() {
        // Hands the same QSO to the shared card-creation view.
        QSLCardViewUtils.onCreateAction(qsoData);
    }

    public void onCloseAction() {
        // The window is only hidden; this controller and its state are not cleared.
        stage.hide();
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        // JavaFX accepts modality and owner only before a stage is first shown, so this must run
        // before showing it.
        this.stage.initModality(Modality.WINDOW_MODAL);
        this.stage.initOwner(App.getStage());
        stage.setOnCloseRequest(event -> {
            // Close is disabled only while a task runs, so the window cannot be closed mid-run.
            if (closeButton.isDisable()) {
                event.consume();
            }
        });
        // Fixed dialog size of 430 by 180.
        FXUtils.setStageSize(this.stage, 430, 180);
    }
}
