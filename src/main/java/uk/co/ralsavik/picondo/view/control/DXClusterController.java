package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.dxcluster.Band;
import uk.co.ralsavik.picondo.model.dxcluster.DXSpot;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.data.DXSpotData;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.DXClusterUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * Controller for the DX Cluster panel that displays live DX spots.
 * This controller manages the DX Cluster connection lifecycle and provides
 * a GUI interface for viewing incoming DX spots with automatic memory management.
 */
public class DXClusterController implements Initializable {
    
    /**
     * Trimming starts once the list passes this size. With TRIM_TO_SIZE at 400, a list that
     * reaches 501 drops its first 101 entries. The gap between the two limits keeps a trim from
     * running on every new spot.
     */
    private static final int MAX_SPOTS_IN_TABLE = 500;
    private static final int TRIM_TO_SIZE = 400;
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");
    
    private final ObservableList<DXSpotData> spotList = FXCollections.observableArrayList();
    private DXClusterUtils dxClusterUtils;
    private Task<Void> connectionTask;
    /**
     * This field is volatile because the connection thread and queued FX callbacks read it while
     * cleanup may set it from another thread.
     */
    private volatile boolean isCleanedUp = false;
    private static final Logger LOGGER = LogManager.getLogger();
    
    @FXML private TableColumn<DXSpotData, LocalDateTime> timeColumn;
    @FXML private TableColumn<DXSpotData, String> callsignColumn;
    @FXML private TableColumn<DXSpotData, String> modeColumn;
    @FXML private TableColumn<DXSpotData, String> bandColumn;
    @FXML private TableColumn<DXSpotData, Double> freqColumn;
    @FXML private TableColumn<DXSpotData, String> spotterColumn;
    @FXML private TableColumn<DXSpotData, String> commentColumn;
    @FXML private TableColumn<DXSpotData, String> countryColumn;
    @FXML private TableView<DXSpotData> spotsTable;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        setupTableColumns();
        setupTableBehavior();
        setupListSizeManagement();
    }
    
    /**
     * Configures all table columns with their cell value factories and cell factories.
     * This method sets up the data binding for each column and implements custom
     * rendering for specific columns.
     */
    private void setupTableColumns() {
        // Set cell value factories
        timeColumn.setCellValueFactory(new PropertyValueFactory<>("timestamp"));
        countryColumn.setCellValueFactory(new PropertyValueFactory<>("country"));
        callsignColumn.setCellValueFactory(new PropertyValueFactory<>("dxCallsign"));
        freqColumn.setCellValueFactory(new PropertyValueFactory<>("frequency"));
        bandColumn.setCellValueFactory(new PropertyValueFactory<>("band"));
        modeColumn.setCellValueFactory(new PropertyValueFactory<>("mode"));
        spotterColumn.setCellValueFactory(new PropertyValueFactory<>("spotter"));
        commentColumn.setCellValueFactory(new PropertyValueFactory<>("comment"));
        
        // Configure table behavior
        spotsTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        // The table shares this list with DXClusterUtils, so spots the poller adds appear directly
        // in the table.
        spotsTable.setItems(spotList);
        
        // Setup country column with alert image
        countryColumn.setCellFactory(column -> new TableCell<DXSpotData, String>() {
            private ImageView alertImage;
            
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // During cell reuse the row item can be null, so no alert icon is shown until
                    // the row is bound.
                    DXSpotData spotRow = getTableRow().getItem();
                    setText(item);
                    
                    if (spotRow != null && spotRow.isAlert()) {
                        // The icon is created once per cell and reused when the cell is recycled
                        // for other rows.
                        if (alertImage == null) {
                            alertImage = new ImageView();
                            alertImage.setImage(FXUtils.getSmallImage("triangle-alert"));
                        }
                        setGraphic(alertImage);
                    } else {
                        setGraphic(null);
                    }
                }
            }
        });
        
        // Setup callsign column with station highlighting
        callsignColumn.setCellFactory(column -> new TableCell<DXSpotData, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    // This is an exact, case-sensitive match against the station callsign
                    // preference. The preference is read on every cell update, so a change appears
                    // as rows are redrawn.
                    if (!PreferUtils.get("STATION_CALLSIGN").equals(item)) {
                        setGraphic(null);
                    } else {
                        ImageView arrowImage = new ImageView();
                        arrowImage.setImage(FXUtils.getSmallImage("arrow-right"));
                        setGraphic(arrowImage);
                    }
                }
            }
        });
        
        // Setup spotter column with station highlighting
        spotterColumn.setCellFactory(column -> new TableCell<DXSpotData, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    if (!PreferUtils.get("STATION_CALLSIGN").equals(item)) {
                        setGraphic(null);
                    } else {
                        ImageView arrowImage = new ImageView();
                        arrowImage.setImage(FXUtils.getSmallImage("arrow-right"));
                        setGraphic(arrowImage);
                    }
                }
            }
        });
        
        // Setup time column formatting
        timeColumn.setCellFactory(column -> new TableCell<DXSpotData, LocalDateTime>() {
            @Override
            protected void updateItem(LocalDateTime item, boolean empty) {
                super.updateItem(item, empty);
                
                if (empty || item == null) {
                    setText(null);
                } else {
                    // Only the 24-hour time of day is shown. The date part is not displayed.
                    setText(item.format(TIME_FORMATTER));
                }
            }
        });
        
        // Setup frequency column formatting
        freqColumn.setCellFactory(column -> new TableCell<DXSpotData, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                
                if (empty || item == null) {
                    setText(null);
                } else {
                    // The stored value is divided by 1000 and shown to four decimals, so 14074.0
                    // becomes "14.0740". The decimal separator follows the default locale.
                    setText(String.format("%.4f", item / 1000));
                }
            }
        });
    }
    
    /**
     * Displays a DX spot in the log entry form.
     * This method finds the spot data that matches the given DXSpot and
     * displays it in the log controller.
     * 
     * @param dxSpot the DX spot to display
     */
    public void displaySpot(DXSpot dxSpot) {
        // Every entry whose DXSpot equals the argument is shown, so duplicates are displayed more
        // than once. With no match, nothing happens.
        for (DXSpotData spotData : spotList) {
            if (spotData.toDXSpot().equals(dxSpot)) {
                // Display the spot in the log controller
                try {
                    ControllerRegistry.getInstance().getLogController().displaySpot(spotData);
                } catch (Exception e) {
                    LOGGER.error("Error displaying spot", e);
                }
            }
        }
    }
    
    /**
     * Configures table behavior including row factory for double-click handling.
     * This method sets up event handlers for user interactions with the table,
     * such as double-clicking to display spots.
     */
    private void setupTableBehavior() {
        // Setup row factory for double-click handling
        spotsTable.setRowFactory(tv -> {
            TableRow<DXSpotData> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // Double-clicks on empty filler rows are ignored. The spot is read from the
                // selection, which the first click of the pair sets.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    DXSpotData selectedSpot = spotsTable.getSelectionModel().getSelectedItem();
                    if (selectedSpot != null) {
                        // Display the selected spot in the log controller
                        try {
                            ControllerRegistry.getInstance().getLogController().displaySpot(selectedSpot);
                        } catch (Exception e) {
                            LOGGER.error("Error displaying spot", e);
                        }
                    }
                }
            });
            return row;
        });
    }
    
    /**
     * Sets up list size management to automatically trim the spot list when it gets too large.
     * This prevents memory issues from accumulating too many DX spots over time.
     */
    private void setupListSizeManagement() {
        spotList.addListener((ListChangeListener.Change<? extends DXSpotData> c) -> {
            while (c.next()) {
                if (c.wasAdded() && spotList.size() > MAX_SPOTS_IN_TABLE) {
                    // Changing the list while its own change notification is being delivered is
                    // not allowed, so the trim is deferred to a later FX pulse. One batch can
                    // queue several trims, which is why trimSpotList checks the size again.
                    Platform.runLater(this::trimSpotList);
                }
            }
        });
    }
    
    /**
     * Trims the spot list to prevent memory issues and improve performance.
     * Removes older spots when the list grows too large, keeping only the most recent spots.
     */
    private void trimSpotList() {
        // A trim queued earlier may already have shrunk the list, so any later queued trims do
        // nothing.
        if (spotList.size() > MAX_SPOTS_IN_TABLE) {
            int itemsToRemove = spotList.size() - TRIM_TO_SIZE;
            // This is always positive while MAX_SPOTS_IN_TABLE is greater than TRIM_TO_SIZE. It
            // only matters if the constants are changed.
            if (itemsToRemove > 0) {
                // This removes from the front of the list, so it assumes new spots are appended at
                // the end.
                spotList.remove(0, itemsToRemove);
                LOGGER.debug("Trimmed {} old spots from table", itemsToRemove);
            }
        }
    }
    
    /**
     * Handles connection updates from preferences changes.
     * Restarts polling with the current settings if a connection task is running.
     */
    public void updateConnection() {
        // A restart only happens while the connection task is still executing. With no task, or a
        // finished one, this does nothing.
        if (connectionTask != null && connectionTask.isRunning()) {
            startPolling();
        }
    }
    
    /**
     * Handles DX Cluster target updates from preferences changes.
     * Updates the target bands and modes with the current settings.
     */
    public void updateDXClusterTargets() {

        // Before the first connection creates dxClusterUtils, or after cleanup, filter changes are
        // ignored.
        if (isCleanedUp || dxClusterUtils == null) {
            return;
        }

        LOGGER.info("Updating DX Cluster filters");
        String bandsText = PreferUtils.get("DX_CLUSTER_BANDS", Band.TWENTY.meters());

        if (dxClusterUtils != null && bandsText != null && !bandsText.isEmpty()) {
            try {
                // Bands are split on commas only, so the surrounding spaces stay in each entry.
                dxClusterUtils.targetBandsModes(bandsText.split(","));
            } catch (Exception e) {
                LOGGER.error("Error updating DX cluster targets", e);
            }
        } else {
            LOGGER.warn("Cannot update DX cluster targets - dxClusterUtils is null or bands text is null/empty");
        }

    }
    
    /**
     * Starts the DX Cluster connection and begins polling for spots.
     * Any existing polling is stopped first, then a new connection task
     * is started on a daemon thread.
     */
    public void startPolling() {

        if (isCleanedUp) {
            LOGGER.warn("Cannot start polling - controller is cleaned up");
            return;
        }
        
        // Stop any existing polling first
        stopPolling();
         
        String host = PreferUtils.get("DX_CLUSTER_HOST", "dxspots.com");
        int port = PreferUtils.getInt("DX_CLUSTER_PORT", 7300);
        String bandsText = PreferUtils.get("DX_CLUSTER_BANDS", Band.TWENTY.meters());
        
        // An unset port reads back as INTEGER_DEFAULT. Incomplete settings also clear the DX
        // cluster selection in the app controller instead of attempting a connection.
        if (host == null || host.isEmpty() || port == PreferUtils.INTEGER_DEFAULT || 
            bandsText == null || bandsText.isEmpty()) {
            LOGGER.warn("DX Cluster configuration incomplete");
            ControllerRegistry.getInstance().getAppController().selectDxCluster(false);
            return;
        }
        
        connectionTask = new Task<Void>() {
            @Override
            protected Void call() {
                try {
                    LOGGER.info("Connecting to DX Cluster: {}:{}", host, port);
                    dxClusterUtils = new DXClusterUtils(
                        spotList, 
                        host, 
                        port, 
                        bandsText.split(",")
                    );
                    
                    // Start polling if not cancelled and not cleaned up
                    if (!isCancelled() && !isCleanedUp) {
                        dxClusterUtils.startPolling();
                    }
                    
                } catch (AppException e) {
                    LOGGER.error("Failed to create DX Cluster connection", e);
                    Platform.runLater(() -> {
                        // This runs later on the FX thread, so cleanup may have happened since the
                        // error was raised. Checking again keeps an alert from appearing for a
                        // closed panel.
                        if (!isCleanedUp) {
                            AlertUtils.showError(new DXClusterUtils.DXLinkCallback(), I18NUtils.get("dxcluster.dx_link"), 
                                               I18NUtils.get("app.cannot_connect"),
                                               I18NUtils.get("dxcluster.no_dx_info"));
                            ControllerRegistry.getInstance().getAppController().selectDxCluster(false);
                        }
                    });
                    
                }

                return null;
                
            }
        };
        
        // Set up task completion handlers
        connectionTask.setOnSucceeded(event -> {
            if (!isCleanedUp) {
                LOGGER.info("DX Cluster connection established successfully");
            }
        });
        
        connectionTask.setOnFailed(event -> {
            // AppException is caught inside call(), so this handler only sees other exceptions
            // that escape the task.
            Throwable exception = connectionTask.getException();
            LOGGER.error("DX Cluster connection task failed", exception);
        });
        
        connectionTask.setOnCancelled(event -> {
            LOGGER.info("DX Cluster connection task cancelled");
        });

        // Start the connection task in a separate daemon thread
        Thread thread = new Thread(connectionTask, "Picondo-DXCluster-Connection");
        // As a daemon thread, an unfinished connection attempt does not keep the JVM running at
        // exit.
        thread.setDaemon(true);
        thread.start();

    }
    
    /**
     * Stops the DX Cluster polling and disconnects from the cluster.
     * This method safely cancels any running connection task and
     * stops polling on the DX cluster connection.
     */
    public void stopPolling() {
        
        // After cleanup this is a no-op, because cleanup() shuts dxClusterUtils down itself.
        if (isCleanedUp) {
            return;
        }
        
        // Cancel the connection task if it's running
        if (connectionTask != null && connectionTask.isRunning()) {
            LOGGER.info("Stopping DX Cluster polling");
            // The reference is cleared only for a running task. A finished task stays referenced
            // until it is replaced.
            connectionTask.cancel();
            connectionTask = null;
        }
        
        // Stop the DX cluster utils
        if (dxClusterUtils != null && !dxClusterUtils.isShutdown()) {
            try {
                dxClusterUtils.stopPolling();
            } catch (Exception e) {
                LOGGER.error("Error stopping DX cluster polling", e);
            }
        }

    }
    
    /**
     * Cleans up all resources used by this controller.
     * 
     * The cleanup process:
     * - Marks the controller as cleaned up to prevent new operations
     * - Cancels any running connection tasks
     * - Shuts down the DX cluster connection
     * - Clears all spots from the list
     * - Removes the items from the table
     */
    public void cleanup() {
        
        if (isCleanedUp) {
            return;
        }
        
        LOGGER.info("Cleaning up DX Cluster Controller");
        
        // Mark as cleaned up to prevent new operations
        isCleanedUp = true;
        
        // Cancel and cleanup connection task
        if (connectionTask != null) {
            if (connectionTask.isRunning()) {
                connectionTask.cancel();
            }
            connectionTask = null;
        }
        
        // Cleanup DX cluster utils
        if (dxClusterUtils != null) {
            try {
                dxClusterUtils.shutdown();
            } catch (Exception e) {
                LOGGER.error("Error shutting down DX cluster utils", e);
            }
            dxClusterUtils = null;
        }
        
        // Clear all data to free memory
        Platform.runLater(() -> {
            try {
                spotList.clear();
            } catch (Exception e) {
                LOGGER.error("Error clearing spot list", e);
            }
        });
        
        // Clear table items
        Platform.runLater(() -> {
            try {
                if (spotsTable != null) {
                    spotsTable.setItems(null);
                }
            } catch (Exception e) {
                LOGGER.error("Error clearing table items", e);
            }
        });

    }
    
    /**
     * Gets the observable list of spots for external access.
     *
     * @return an unmodifiable view of the observable list of DX spots
     */
    public ObservableList<DXSpotData> getSpotList() {
        // This is a read-only view that follows the live list, so callers see new spots and trims
        // but cannot change the list themselves.
        return FXCollections.unmodifiableObservableList(spotList);
    }
    
    /**
     * Checks if this controller has been cleaned up.
     * 
     * @return true if the controller has been cleaned up, false otherwise
     */
    public boolean isCleanedUp() {
        return isCleanedUp;
    }
    
}
