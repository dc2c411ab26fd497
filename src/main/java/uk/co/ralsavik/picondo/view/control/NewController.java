/*
 * Creates a logbook from a typed name and a profile chosen from every Profile value. The create
 * button is enabled only while the name is not blank. onCreateAction inserts the logbook on a
 * background thread and then reads it back by name; on success the app controller receives it and
 * the logbooks list is refreshed. Success and failure both hide the stage, and failure also shows
 * an error alert.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class NewController implements Initializable {
    /**
     * Set only in the success handler, so getLogbook returns null until a create succeeds.
     */
    private Logbook logbook;
    private Stage stage;
    private static final Logger LOGGER = LogManager.getLogger();

    @FXML private ComboBox<Profile> profileBox;
    @FXML private ImageView okImage;
    @FXML private ImageView cancelImage;
    @FXML private TextField nameTextField;

    @FXML private Button createButton;
    @FXML private Button cancelButton;

    @FXML private Label statusLabel;
    @FXML private ImageView statusImage;
    @FXML private ProgressBar progressBar;
    @FXML private HBox progressBox;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        okImage.setImage(FXUtils.getSmallImage("check"));
        cancelImage.setImage(FXUtils.getSmallImage("circle-x"));
        createButton.setDisable(true);
        progressBox.setVisible(false);

        FXUtils.setErrorStyle(nameTextField);
        FXUtils.setupValidation(nameTextField, new FXUtils.MandatoryTextValidator(nameTextField));
        // Keeps the create button in step with the mandatory-text validator: blank or
        // whitespace-only names leave it disabled.
        nameTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            createButton.setDisable(nameTextField.getText().isBlank());
        });

        // The logbook stores the chosen entry's ordinal as its profile id, so the combo order
        // matches the enum declaration order.
        for(Profile p : Profile.values()) {
            profileBox.getItems().add(p);
        }
        profileBox.getSelectionModel().select(0);
        // The dropdown cells and the closed combo's button cell each get their own cell, because a
        // JavaFX node can have only one parent.
        profileBox.setCellFactory(listView -> createProfileRender());
        profileBox.setButtonCell(createProfileRender());
    }

    /**
     * Builds a cell that shows the profile image, looked up by ordinal, beside the profile text;
     * each call creates a fresh cell with its own ImageView.
     */
    private static ListCell<Profile> createProfileRender() {
        return new ListCell<Profile>() {
            private final ImageView imageView = new ImageView();

            {
                imageView.setFitHeight(18);
                imageView.setPreserveRatio(true);
            }

            @Override
            protected void updateItem(Profile item, boolean empty) {
                super.updateItem(item, empty);

                // Cells are reused, so empty cells must clear both the text and the graphic left
                // over from an earlier item.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    imageView.setImage(FXUtils.getProfileImage(item.ordinal()));
                    imageView.setFitHeight(16);
                    imageView.setPreserveRatio(true);
                    setText(item.getText());
                    setGraphic(imageView);
                }
            }
        };
    }

    public void onCreateAction() {
        statusLabel.setText(I18NUtils.get("window.in_progress"));
        progressBox.setVisible(true);
        progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
        createButton.setDisable(true);
        cancelButton.setDisable(true);
        statusImage.setImage(null);

        // The name is trimmed on the FX thread before the task starts, and the same trimmed name
        // is used both to create the logbook and to look it up afterwards.
        String logbookName = nameTextField.getText().trim();

        Task<Logbook> task = new Task<Logbook>() {
            @Override
            protected Logbook call() throws Exception {
                Logbook logbook = new Logbook(logbookName);
                logbook.setProfileId(profileBox.getSelectionModel().getSelectedItem().ordinal());

                boolean result = Access.getLogbookAccess().create(logbook);
                if (result) {
                    Access.getLogbookAccess().setUpdatedAt(logbook.getId(), null);
                    // The task fails when create returns false or the name lookup finds
                    // nothing, so the success handler only sees a found logbook.
                    return Access.getLogbookAccess().findByName(logbookName)
                            .orElseThrow(() -> new IllegalStateException(I18NUtils.get("window.failed")));
                }
                // A false result from create becomes an exception, so the task fails and the
                // failure handler runs.
                throw new IllegalStateException(I18NUtils.get("window.failed"));
            }
        };
        // On success the returned logbook is stored, passed to the app controller, and the
        // logbooks view is refreshed before the window closes.
        task.setOnSucceeded((e) -> {
            Platform.runLater(() -> {
                progressBar.setProgress(0);
                createButton.setDisable(false);
                cancelButton.setDisable(false);
                statusLabel.setText(I18NUtils.get("window.success"));
                statusImage.setImage(FXUtils.getSmallImage("check"));

                logbook = task.getValue();
                ControllerRegistry.getInstance().getAppController().logbookChanged(logbook);
                ControllerRegistry.getInstance().getLogbooksController().updateLogbooks();
                stage.hide();
            });
        });

        // On failure the error is logged and the window is hidden; the alert is posted afterwards
        // in its own runLater.
        task.setOnFailed((e) -> {
            LOGGER.error(task.getException());
            Platform.runLater(() -> {
                createButton.setDisable(false);
                cancelButton.setDisable(false);
                progressBar.setProgress(0);
                statusLabel.setText(I18NUtils.get("window.failed"));
                statusImage.setImage(FXUtils.getSmallImage("ban"));
                stage.hide();
            });

            Platform.runLater(()-> {
                AlertUtils.showError(
                        I18NUtils.get("window.failed"),
                        e.getSource().getException().getMessage());
            });
        });
        Thread thread = new Thread(task, "Picondo New Logbook Thread");
        thread.start();
    }

    public void onCancelAction() {
        stage.hide();
    }

    public Logbook getLogbook() {
        return logbook;
    }

    /**
     * Opens the contest dialog in a new stage using the application icons, and blocks in
     * showAndWait until that dialog closes.
     */
    public void onContestProfile(Logbook logbook) {
        Stage stage = new Stage();
        stage.getIcons().addAll(App.ICONS);
        FXUtils.FXMLData fxmlData = FXUtils.loadFXML("contest");
        FXUtils.initialisePane(fxmlData.getPane());
        ContestController controller = (ContestController) fxmlData.getController();
        controller.setStage(stage);
        stage.setScene(new Scene(fxmlData.getPane()));
        stage.showAndWait();
    }

    /**
     * Must be called once before the stage is shown, because modality and owner cannot be set
     * afterwards; closing is blocked while cancel is disabled.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
        this.stage.setTitle(I18NUtils.get("new.logbook"));
        this.stage.initModality(Modality.WINDOW_MODAL);
        this.stage.initOwner(App.getStage());
        stage.setOnCloseRequest((WindowEvent event) -> { if (cancelButton.isDisable()) event.consume(); } );
        FXUtils.setStageSize(this.stage, 420, 260);
    }
}
