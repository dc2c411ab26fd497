/*
 * Drives the modal dialog for sending an issue report: the user writes a description and can
 * attach the application log file, and IssueUtils sends the report on a background thread. Send is
 * enabled only while the description reaches MIN_LENGTH characters, with the text area styled as
 * error or valid to match. A disabled close button marks a running send and blocks window closing.
 */
package uk.co.ralsavik.picondo.view.control;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.err.IssueUtils;
import uk.co.ralsavik.picondo.model.util.LogPathUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class IssueController implements Initializable {

	private Stage stage;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Minimum description length: 19 characters keep Send disabled, 20 enable it.
	 */
	private static final int MIN_LENGTH = 20;

	@FXML
	private ImageView okImage;
	@FXML
	private ImageView closeImage;

	@FXML
	private Label statusLabel;

	@FXML
	private ProgressBar progressBar;

	@FXML
	private HBox progressBox;

	@FXML
	private TextArea descrArea;

	@FXML
	private ImageView statusImage;

	@FXML
	private Button closeButton;
	@FXML
	private Button sendButton;

	@FXML
	private CheckBox logCheck;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		okImage.setImage(FXUtils.getSmallImage("check"));
		closeImage.setImage(FXUtils.getSmallImage("circle-x"));
		logCheck.setSelected(true);
		sendButton.setDisable(true);
		progressBox.setVisible(false);
		// Starts in the error style because the area is empty and no change event has fired yet.
		FXUtils.setErrorStyle(descrArea);
		descrArea.requestFocus();
		descrArea.textProperty().addListener((observable, oldValue, newValue) -> {
			// Null from getIfPresent counts as too short, like any text under MIN_LENGTH.
			String text = ValidUtils.getIfPresent(descrArea.getText());
			boolean textNeeded = text == null || text.length() < MIN_LENGTH;
			sendButton.setDisable(textNeeded);
			if (textNeeded) {
				FXUtils.setErrorStyle(descrArea);
			} else {
				FXUtils.setValidStyle(descrArea);
			}
		});
	}

	public void onSendAction() {
		statusLabel.setText(I18NUtils.get("window.in_progress"));
		progressBox.setVisible(true);
		progressBar.setProgress(-1f);
		sendButton.setDisable(true);
		closeButton.setDisable(true);
		statusImage.setImage(null);
		descrArea.setFocusTraversable(false);

		// Read on the FX thread before the task starts, so the background code does not touch the
		// checkbox.
		final boolean includeLog = logCheck.isSelected();

		final Task<Void> task = new Task<>() {
			@Override
			protected Void call() throws AppException {
				// Sent as the log text when the user opts out.
				String log = "None";
				if (includeLog) {
					// Reads the whole log file into memory; a read failure becomes an AppException
					// and fails the task.
					log = readFileToString(LogPathUtils.getLogDirectory() + File.separator + "picondo.log");
				}
				IssueUtils.error(descrArea.getText(), log);
				return null;
			}
		};

		task.setOnSucceeded((final WorkerStateEvent event) -> Platform.runLater(() -> {
			// Send stays disabled after success so the same report is not sent twice; only close
			// is re-enabled.
			closeButton.setDisable(false);
			progressBar.setProgress(0f);
			descrArea.setFocusTraversable(true);
			descrArea.requestFocus();

			LOGGER.info("Issue was sent successfully");

			statusLabel.setText(I18NUtils.get("window.success"));
			statusImage.setImage(FXUtils.getSmallImage("check"));
		}));

		task.setOnFailed((final WorkerStateEvent event) -> {
			LOGGER.error(task.getException());
			Platform.runLater(() -> {
				// Send is re-enabled on failure so the report can be retried.
				sendButton.setDisable(false);
				closeButton.setDisable(false);
				progressBar.setProgress(0f);
				statusLabel.setText(I18NUtils.get("window.failed"));
				statusImage.setImage(FXUtils.getSmallImage("ban"));
				descrArea.setFocusTraversable(true);
				descrArea.requestFocus();
			});
			Platform.runLater(() -> AlertUtils.showError(I18NUtils.get("window.failed"),
					event.getSource().getException().getMessage()));
		});
		new Thread(task, "Picondo Issue Report Thread").start();
	}

	/**
	 * Files.readString decodes the whole file as UTF-8; any IOException is wrapped in
	 * AppException.
	 */
	public static String readFileToString(String filePath) throws AppException {
		try {
			return Files.readString(Path.of(filePath));
		} catch (IOException e) {
			throw new AppException(e);
		}
	}

	public void onCloseAction() {
		stage.hide();
	}

	public void setStage(Stage stage) {
		this.stage = stage;
		this.stage.initModality(Modality.WINDOW_MODAL);
		this.stage.initOwner(App.getStage());
		this.stage.setTitle(I18NUtils.get("issue.report"));
		FXUtils.setStageSize(this.stage, 480, 280);

		stage.setOnCloseRequest(event -> {
			if (closeButton.isDisable()) {
				event.consume();
			}
		});
	}
}
