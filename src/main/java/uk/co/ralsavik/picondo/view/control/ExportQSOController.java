/*
 * Drives the modal dialog that writes the QSOs selected in the main log table to an ADIF file.
 * initialize takes a copy of the selection once, onSelectAction picks the target file and adds the
 * extension if needed, and onExportAction runs the export service on a background thread. When the
 * task ends, onExportAction updates the progress box, status label and buttons for success or
 * failure. A disabled close button marks a running export and blocks window closing. setStage must
 * be called before onCloseAction, which hides the stored stage.
 */
package uk.co.ralsavik.picondo.view.control;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.List;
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
import uk.co.ralsavik.picondo.view.data.QSOData;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class ExportQSOController implements Initializable {

	private Stage stage;
	private File adifFile;
	/**
	 * Copy of the table selection taken in initialize, so later selection changes in the main
	 * window do not alter what gets exported.
	 */
	List<QSOData> qsoData;

	private static final Logger LOGGER = LogManager.getLogger();

	@FXML
	private ImageView okImage;
	@FXML
	private ImageView closeImage;

	@FXML
	private Button exportButton;
	@FXML
	private Button closeButton;
	@FXML
	private Button selectButton;

	@FXML
	private TextField fileTextField;
	@FXML
	private Label qsosLabel;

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

		// Export stays disabled until onSelectAction has a file.
		exportButton.setDisable(true);

		progressBox.setVisible(false);
		fileTextField.setFocusTraversable(false);

		qsoData = ControllerRegistry.getInstance().getListController().getLogTable().getSelectionModel()
				.getSelectedItems().stream().toList();

		// noinspection ConstantConditions
		if (qsoData.size() == 1) {
			// With no selected QSOs neither branch runs and the label keeps its FXML text; one QSO
			// gets the singular message, more gets the plural template filled with the count, e.g.
			// 3.
			qsosLabel.setText(I18NUtils.get("export.qso"));
		} else if (qsoData.size() > 1) {
			qsosLabel.setText(String.format(I18NUtils.get("export.qsos"), qsoData.size()));
		}
		Platform.runLater(() -> selectButton.requestFocus());
	}

	public void setStage(Stage stage) {
		this.stage = stage;
		this.stage.setTitle(I18NUtils.get("export.export"));
		this.stage.initModality(Modality.WINDOW_MODAL);
		this.stage.initOwner(App.getStage());

		stage.setOnCloseRequest(event -> {
			// Window closing is refused while onExportAction has the close button disabled, i.e.
			// while the task runs.
			if (closeButton.isDisable()) {
				event.consume();
			}
		});
		FXUtils.setStageSize(this.stage, 550, 200);
	}

	// **************** ACTIONS ****************

	public void onSelectAction() {
		FileChooser fileChooser = new FileChooser();
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(I18NUtils.get("chooser.file_filter_adi"),
				"*.adi");
		fileChooser.setInitialDirectory(ValidUtils.getValidFolder("EXPORT_FOLDER"));
		fileChooser.getExtensionFilters().add(extFilter);
		// Null when the user cancels, which clears the path and disables export below.
		adifFile = fileChooser.showSaveDialog(stage);

		if (adifFile == null) {
			exportButton.setDisable(true);
			fileTextField.setText("");
		} else {
			exportButton.setDisable(false);
			// Add '.adi' extension if missing, otherwise return the adif file unchanged
			adifFile = ValidUtils.getValidFileExtension(adifFile, ".adi");

			// Stores the chosen folder under the same key passed to getValidFolder, so the next
			// dialog opens there.
			PreferUtils.put("EXPORT_FOLDER", adifFile.getParentFile().getAbsolutePath());
			fileTextField.setText(adifFile.getAbsolutePath());
			PreferUtils.put("EXPORT_FOLDER", adifFile.getParentFile().getAbsolutePath());
		}
	}

	public void onExportAction() {
		statusLabel.setText(I18NUtils.get("window.in_progress"));
		progressBox.setVisible(true);
		// A negative value makes the bar indeterminate, as the task never reports progress.
		progressBar.setProgress(-1f);
		exportButton.setDisable(true);
		// Disabling all three buttons stops a second export or a file change mid-run.
		closeButton.setDisable(true);
		selectButton.setDisable(true);
		statusImage.setImage(null);

		final Task<Integer> task = new Task<>() {
			@Override
			protected Integer call() throws Exception {
				try {
					return Access.getQSOImportExportService().exportQSOs(adifFile.getAbsolutePath(), qsoData);

				} catch (IOException | SQLException e) {
					LOGGER.error(e.getMessage(), e);
					// Wrapping the checked error puts the task into the failed state, which fires
					// setOnFailed.
					throw new AppException(e);
				}
			}
		};

		task.setOnSucceeded((final WorkerStateEvent event) -> {
			Platform.runLater(() -> {
				// Export stays disabled after success until a file is selected again.
				exportButton.setDisable(true);
				closeButton.setDisable(false);
				selectButton.setDisable(false);
				progressBar.setProgress(0f);
				// Formatted for the default locale, e.g. 1234 shows as "1,234" under an English
				// locale, then placed before the success text.
				final String formattedExportCount = NumberFormat.getInstance(Locale.getDefault())
						.format(task.getValue());
				statusLabel.setText(String.format("%s %s", formattedExportCount, I18NUtils.get("export.success")));
				statusImage.setImage(FXUtils.getSmallImage("check"));

			});

		});

		task.setOnFailed((final WorkerStateEvent event) -> {
			LOGGER.error(task.getException());
			Platform.runLater(() -> {
				// Unlike success, export is re-enabled so the same file can be retried.
				exportButton.setDisable(false);
				closeButton.setDisable(false);
				selectButton.setDisable(false);
				progressBar.setProgress(0f);
				statusLabel.setText(I18NUtils.get("window.failed"));
				statusImage.setImage(FXUtils.getSmallImage("ban"));
				// Shows the message of the exception the task failed with, such as the wrapped I/O
				// or SQL error.
				AlertUtils.showError(I18NUtils.get("window.failed"), event.getSource().getException().getMessage());
			});
		});
		new Thread(task, "Picondo Export QSOs Thread").start();
	}

	public void onCloseAction() {
		stage.hide();
	}
}
