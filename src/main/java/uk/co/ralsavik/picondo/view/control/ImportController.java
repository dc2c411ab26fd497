/*
 * Drives the modal dialog that loads QSOs from an ADIF file into the current logbook.
 * onSelectAction chooses the file and remembers its folder. onImportAction runs the import service
 * on a background thread, then on success refreshes the main list controller and reports how many
 * QSOs were added and how many already existed. A disabled close button marks a running import and
 * blocks window closing. setStage must be called before onCloseAction.
 */
package uk.co.ralsavik.picondo.view.control;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class ImportController implements Initializable {

	private Stage stage;
	private File adifFile;

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Formats the timestamps written to the debug log around the import.
	 */
	static DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	@FXML
	private ImageView okImage;
	@FXML
	private ImageView closeImage;

	@FXML
	private Button importButton;
	@FXML
	private Button closeButton;
	@FXML
	private Button selectButton;

	@FXML
	private TextField fileTextField;
	@FXML
	private TextField logbookTextField;

	@FXML
	private ProgressBar progressBar;
	@FXML
	private Label statusLabel;
	@FXML
	private ImageView statusImage;

	@FXML
	private HBox progressBox;

	@FXML
	private BorderPane rootPane;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		okImage.setImage(FXUtils.getSmallImage("check"));
		closeImage.setImage(FXUtils.getSmallImage("circle-x"));
		importButton.setDisable(true);
		progressBox.setVisible(false);
		// Shows the logbook name, or "Default" when none is stored; the import itself uses the
		// stored CURRENT_LOGBOOK_ID.
		logbookTextField.setText(PreferUtils.get("CURRENT_LOGBOOK_NAME", "Default"));
		Platform.runLater(() -> selectButton.requestFocus());
	}

	public void setStage(Stage stage) {
		this.stage = stage;
		this.stage.setTitle(I18NUtils.get("import.import"));
		this.stage.initModality(Modality.WINDOW_MODAL);
		this.stage.initOwner(App.getStage());
		fileTextField.setFocusTraversable(false);
		logbookTextField.setFocusTraversable(false);

		stage.setOnCloseRequest(event -> {
			if (closeButton.isDisable()) {
				event.consume();
			}
		});
		FXUtils.setStageSize(this.stage, 550, 230);
	}

	// **************** ACTIONS ****************

	public void onSelectAction() {
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(I18NUtils.get("chooser.file_filter_adi"),
				"*.adi");
		fileChooser.setInitialDirectory(ValidUtils.getValidFolder("IMPORT_FOLDER"));
		fileChooser.getExtensionFilters().add(extFilter);
		// An open dialog picks an existing file; null on cancel clears the path and disables
		// import.
		adifFile = fileChooser.showOpenDialog(stage);

		if (adifFile == null) {
			importButton.setDisable(true);
			fileTextField.setText("");
		} else {
			importButton.setDisable(false);
			fileTextField.setText(adifFile.getAbsolutePath());
			PreferUtils.put("IMPORT_FOLDER", adifFile.getParentFile().getAbsolutePath());
		}
	}

	public void onImportAction() {
		statusLabel.setText(I18NUtils.get("window.in_progress"));
		progressBox.setVisible(true);
		// Indeterminate progress, since the task never reports any.
		progressBar.setProgress(-1f);
		importButton.setDisable(true);
		closeButton.setDisable(true);
		selectButton.setDisable(true);
		statusImage.setImage(null);
		LOGGER.debug("Import started: {}", LocalDateTime.now().format(dateFormatter));

		final Task<Integer[]> task = new Task<>() {
			@Override
			protected Integer[] call() throws AppException {
				try {
					// The logbook id is read when the task runs; the result holds the imported
					// count at index 0 and the count already present at index 1, as the success
					// log shows.
					return Access.getQSOImportExportService().importQSOs(adifFile.getAbsolutePath(),
							PreferUtils.getInt("CURRENT_LOGBOOK_ID"));
				} catch (IOException | SQLException e) {
					// Wrapping makes the task fail, which fires setOnFailed.
					throw new AppException(e.getMessage(), e);
				}
			}
		};

		task.setOnSucceeded((final WorkerStateEvent event) -> {
			Platform.runLater(() -> {
				Integer[] result = task.getValue();
				LOGGER.info("Successfully imported {} QSOS, {} were existing", result[0], result[1]);
				LOGGER.debug("Imports completed: {}", LocalDateTime.now().format(dateFormatter));

				// The main list is refreshed first so the new QSOs appear in the log table and the
				// recent list.
				ControllerRegistry.getInstance().getListController().addQSOs();
				ControllerRegistry.getInstance().getListController().drawRecentQSOs();
				LOGGER.debug("UI updates completed: {}", LocalDateTime.now().format(dateFormatter));

				// Import stays disabled after success until another file is selected, so a second
				// click cannot re-import the same file.
				importButton.setDisable(true);
				closeButton.setDisable(false);
				selectButton.setDisable(false);
				progressBar.setProgress(0f);
				final String formattedImportCount = NumberFormat.getInstance(Locale.getDefault()).format(result[0]);
				// With no existing QSOs, e.g. {120, 0}, the label reads "120" plus the success
				// text; otherwise, e.g. {100, 5}, both formatted counts fill the partial-success
				// template.
				if (result[1] == 0) {
					statusLabel.setText(String.format("%s %s", formattedImportCount, I18NUtils.get("import.success")));
				} else {
					final String formattedExistingCount = NumberFormat.getInstance(Locale.getDefault())
							.format(result[1]);
					statusLabel.setText(String.format(I18NUtils.get("import.partial_success"), formattedImportCount,
							formattedExistingCount));
				}
				statusImage.setImage(FXUtils.getSmallImage("check"));
			});

		});

		task.setOnFailed((final WorkerStateEvent event) -> {
			LOGGER.error(task.getException());
			Platform.runLater(() -> {
				// Import is re-enabled on failure so the same file can be retried.
				importButton.setDisable(false);
				closeButton.setDisable(false);
				selectButton.setDisable(false);
				progressBar.setProgress(0f);
				LOGGER.debug("Failed: {}", LocalDateTime.now().format(dateFormatter));
				statusLabel.setText(I18NUtils.get("window.failed"));
				statusImage.setImage(FXUtils.getSmallImage("ban"));
			});
			// Posted as a second runnable; runLater keeps order, so the dialog shows its failed
			// state before the alert appears.
			Platform.runLater(() -> AlertUtils.showError(I18NUtils.get("import.failed"),
					event.getSource().getException().getMessage()));
		});
		new Thread(task, "Picondo Import QSOs Thread").start();
	}

	public void onCloseAction() {
		stage.hide();
	}
}
