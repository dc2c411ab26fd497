/*
 * Loads the outdoors settings from preferences into check boxes and a spinner, and writes them
 * back when OK is pressed. On OK it also downloads reference CSV data for each of POTA, SOTA and
 * WWFF that was switched on in this dialog. Each download runs as a Task on its own thread. On
 * success the Task records a download timestamp and the enabled flag, then starts the next newly
 * enabled download in the order POTA, SOTA, WWFF. initialize must run before onOKAction, because
 * the initial flags it records are the baseline for deciding what to download.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.TimeUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;
import uk.co.ralsavik.picondo.view.util.PotaUtils;
import uk.co.ralsavik.picondo.view.util.RemoteReadUtils;
import uk.co.ralsavik.picondo.view.util.SotaUtils;
import uk.co.ralsavik.picondo.view.util.WwffUtils;

/**
 * FXML Controller class for the outdoors data settings.
 */
public class DataController implements Initializable, SettingsStore {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Selection state captured at the end of initialize. A download is started only for a
     * programme whose flag was false here and whose check box is selected later.
     */
    private boolean initialPota;
    private boolean initialSota;
    private boolean initialWwff;

    private static final String POTA_CSV_URL = "https://pota.app/all_parks_ext.csv";
    private static final String SOTA_CSV_URL = "https://storage.sota.org.uk/summitslist.csv";
    private static final String WWFF_CSV_URL = "https://wwff.co/wwff-data/wwff_directory.csv";

    @FXML
    private Spinner<Integer> qotaSpinner;
    @FXML
    private CheckBox qotaCheck;
    @FXML
    private CheckBox qotaMultiDaysCheck;
    @FXML
    private CheckBox potaCheck;
    @FXML
    private CheckBox sotaCheck;
    @FXML
    private CheckBox wwffCheck;
    @FXML
    private VBox qotaBox;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // A programme appears enabled only if its flag is true and a download timestamp exists. An
        // enabled programme that was never downloaded shows unchecked, so ticking it triggers a
        // download.
        potaCheck.setSelected(PreferUtils.getBool("POTA_ENABLED") && PreferUtils.get("POTA_DOWNLOAD") != null);
        sotaCheck.setSelected(PreferUtils.getBool("SOTA_ENABLED") && PreferUtils.get("SOTA_DOWNLOAD") != null);
        wwffCheck.setSelected(PreferUtils.getBool("WWFF_ENABLED") && PreferUtils.get("WWFF_DOWNLOAD") != null);

        qotaCheck.setSelected(PreferUtils.getBool("QOTA_ENABLED"));
        // Range is 1 to 300, and the spinner starts at 10 when no preference is stored.
        qotaSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 300, PreferUtils.getInt("QOTA_ACTIVE_NUM", 10)));
        qotaMultiDaysCheck.setSelected(PreferUtils.getBool("QOTA_MULTI_DAYS"));

        PreferUtils.getInt("QOTA_ACTIVE_NUM", 10);
        // Syncs the visibility of the QOTA options with the check box state just loaded.
        onQotaAction();

        // Captured after loading, so the baseline reflects the combined flag-and-timestamp
        // condition rather than the raw flag.
        initialPota = potaCheck.isSelected();
        initialSota = sotaCheck.isSelected();
        initialWwff = wwffCheck.isSelected();
    }

    /**
     * Update local WWFF data with data from the remote CSV file.
     */
    public void onWwffGetAction() {
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws AppException {
                try {
                    // The URL comes from the WWFF_URL preference and falls back to the built-in
                    // address when that is unset.
                    CompletableFuture<Void> asyncTask = RemoteReadUtils.readCsvFromUrlAsync(
                            new WwffUtils.WwffProcessor(), PreferUtils.get("WWFF_URL", WWFF_CSV_URL), 80, 1, "wwff");

                    // Wait for the asynchronous task to complete if necessary
                    asyncTask.join();

                    return null;

                } catch (Exception e) {
                    // Wrapping every exception makes the Task fail, which routes control to the
                    // onFailed handler instead of onSucceeded.
                    throw new AppException(e.getMessage(), e);
                }
            }
        };

        task.setOnSucceeded(event -> {
            Platform.runLater(() -> {
                // This timestamp is what initialize checks on the next opening to decide whether
                // WWFF shows as enabled.
                PreferUtils.put("WWFF_DOWNLOAD", TimeUtils.dateFormatter.format(LocalDateTime.now()));
                PreferUtils.put("WWFF_ENABLED", true);
            });
            LOGGER.info("Successfully downloaded WWFF data");
        });

        task.setOnFailed(event -> {
            LOGGER.error(task.getException());
            // The localized message is formatted with the programme name, so one resource string
            // serves all three downloads.
            Platform.runLater(() -> ControllerRegistry.getInstance().getLogController().updateErrorStatus(String.format(I18NUtils.get("outdoors.no_download"), "WWFF")));
        });

        // The plain thread keeps call(), and the join inside it, off the JavaFX application
        // thread.
        new Thread(task, "Picondo Update WWFF Data Thread").start();
    }

    /**
     * Update local SOTA data with data from the remote CSV file.
     */
    public void onSotaGetAction() {
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws AppException {
                try {
                    CompletableFuture<Void> asyncTask = RemoteReadUtils.readCsvFromUrlAsync(
                            new SotaUtils.SotaProcessor(), PreferUtils.get("SOTA_URL", SOTA_CSV_URL), 80, 2, "sota");

                    // Wait for the asynchronous task to complete if necessary
                    asyncTask.join();

                    return null;

                } catch (Exception e) {
                    throw new AppException(e.getMessage(), e);
                }
            }
        };

        task.setOnSucceeded(event -> {
            Platform.runLater(() -> {
                PreferUtils.put("SOTA_DOWNLOAD", TimeUtils.dateFormatter.format(LocalDateTime.now()));
                PreferUtils.put("SOTA_ENABLED", true);
            });
            LOGGER.info("Successfully downloaded SOTA data");

            // This continues the chain from SOTA to WWFF. It reads the current check box, so WWFF
            // is fetched only if it is newly enabled and still selected.
            if (!initialWwff && wwffCheck.isSelected()) {
                onWwffGetAction();
            }
        });

        task.setOnFailed(event -> {
            LOGGER.error(task.getException());
            Platform.runLater(() -> ControllerRegistry.getInstance().getLogController().updateErrorStatus(String.format(I18NUtils.get("outdoors.no_download"), "SOTA")));
        });

        new Thread(task, "Picondo Update SOTA Data Thread").start();
    }

    /**
     * Update local POTA data with data from the remote CSV file.
     */
    public void onPotaGetAction() {
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws AppException {
                try {
                    CompletableFuture<Void> asyncTask = RemoteReadUtils.readCsvFromUrlAsync(
                        new PotaUtils.PotaProcessor(), PreferUtils.get("POTA_URL", POTA_CSV_URL), 80, 1, "pota");

                    // Wait for the asynchronous task to complete if necessary
                    asyncTask.join();

                    return null;

                } catch (Exception e) {
                    throw new AppException(e.getMessage(), e);
                }
            }
        };

        task.setOnSucceeded(event -> {
            Platform.runLater(() -> {
                PreferUtils.put("POTA_DOWNLOAD", TimeUtils.dateFormatter.format(LocalDateTime.now()));
                PreferUtils.put("POTA_ENABLED", true);
                LOGGER.info("Successfully downloaded POTA data");

                // After POTA, SOTA is started if it is newly enabled, otherwise WWFF. SOTA's own
                // handler then covers WWFF. For example, with all three newly enabled, OK starts
                // POTA, its success starts SOTA, and SOTA's success starts WWFF, so each is
                // fetched once and in sequence.
                if (!initialSota && sotaCheck.isSelected()) {
                    onSotaGetAction(); // Start next download task
                } else if (!initialWwff && wwffCheck.isSelected()) {
                    onWwffGetAction(); // Start next download task
                }
            });
        });

        task.setOnFailed(event -> {
            LOGGER.error(task.getException());
            Platform.runLater(() ->
                ControllerRegistry.getInstance().getLogController().updateErrorStatus(String.format(I18NUtils.get("outdoors.no_download"), "POTA")));
        });

        new Thread(task, "Picondo Update POTA Data Thread").start();
    }

    @Override
    public String onOKAction() {
        // The flags are saved straight from the check boxes, so a newly ticked programme is marked
        // enabled before its data exists. If its download then fails, no timestamp is written and
        // it shows unchecked next time.
        PreferUtils.put("POTA_ENABLED", potaCheck.isSelected());
        PreferUtils.put("SOTA_ENABLED", sotaCheck.isSelected());
        PreferUtils.put("WWFF_ENABLED", wwffCheck.isSelected());
        PreferUtils.put("QOTA_ENABLED", qotaCheck.isSelected());
        PreferUtils.put("QOTA_ACTIVE_NUM", qotaSpinner.getValue());
        PreferUtils.put("QOTA_MULTI_DAYS", qotaMultiDaysCheck.isSelected());

        // The outdoors tab is rebuilt with the saved settings before any download begins.
        ControllerRegistry.getInstance().getToolController().setupOutdoorsTab();

        // Only the first newly enabled programme is started here; the others follow through the
        // success handlers. A failed download therefore stops the rest of the chain.
        if (!initialPota && potaCheck.isSelected()) {
            onPotaGetAction();
        } else if (!initialSota && sotaCheck.isSelected()) {
            onSotaGetAction();
        } else if (!initialWwff && wwffCheck.isSelected()) {
            onWwffGetAction();
        }
        return null;
    }

    /**
     * Shows the QOTA options only while the QOTA check box is selected.
     */
    public void onQotaAction() {
        qotaBox.setVisible(qotaCheck.isSelected());
    }
}
