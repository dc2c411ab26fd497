package uk.co.ralsavik.picondo.view.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.util.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.country.CountryLookup;
import uk.co.ralsavik.picondo.model.country.CountryLookupService;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dxcluster.Band;
import uk.co.ralsavik.picondo.model.dxcluster.DXClusterClient;
import uk.co.ralsavik.picondo.model.dxcluster.DXSpot;
import uk.co.ralsavik.picondo.model.dxcluster.FrequencyRangeFilter;
import uk.co.ralsavik.picondo.model.entity.Country;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.control.BandmapController;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.control.SettingsController;
import uk.co.ralsavik.picondo.view.data.DXSpotData;

/**
 * Service for polling DX cluster spots.
 * <p>
 * This service handles all DX cluster spot fetching logic, including:
 * <ul>
 *   <li>Periodic polling of DX cluster servers</li>
 *   <li>Duplicate spot filtering</li>
 *   <li>DXCC alert detection and notification</li>
 *   <li>Automatic retry on failure</li>
 * </ul>
 */
public class DXClusterUtils extends ScheduledService<List<DXSpotData>> {

    private static final int MAX_SPOTS = 50;
    private static final int POLLING_INTERVAL_SECONDS = 10;
    private static final int MAX_FAILURE_COUNT = 3;
    private static final DateTimeFormatter DX_TIME_FORMAT = DateTimeFormatter
            .ofPattern("HHmm'Z'")
            .withZone(ZoneOffset.UTC);

    private final DXClusterClient dxClient;
    private final BandmapController bandmapController = ControllerRegistry.getInstance().getBandmapController();
    private final CountryLookupService countryLookup = new CountryLookup();
    private final ObservableList<DXSpotData> spotDataList;
    /**
     * Volatile because the polling task reads it on a worker thread while the FX thread sets it.
     */
    private volatile boolean isShutdown = false;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Creates a new DX cluster service.
     *
     * @param spotDataList Observable list to add spots to
     * @param hostname     DX cluster hostname
     * @param port         DX cluster port
     * @param bands        Array of bands to target (e.g., "10m", "15m", "20m")
     * @throws AppException if spotDataList, hostname, or bands are null/empty
     */
    public DXClusterUtils(ObservableList<DXSpotData> spotDataList, String hostname, int port, String[] bands)
            throws AppException {
        if (spotDataList == null) throw new AppException("spotDataList cannot be null");
        if (hostname == null || hostname.isEmpty()) throw new AppException("hostname cannot be null or empty");
        if (bands == null || bands.length == 0) throw new AppException("bands array cannot be null or empty");

        this.spotDataList = spotDataList;

        // Initialize DX cluster client
        String callsign = PreferUtils.get("STATION_CALLSIGN", "N0CALL");
        // The client must exist before targetBandsModes, which configures filters on it; the
        // filters are in place before connecting.
        this.dxClient = new DXClusterClient(hostname, port, callsign);

        targetBandsModes(bands);

        // Connect to DX cluster
        try {
            dxClient.connect();
        } catch (IOException e) {
            throw new AppException("Failed to connect to DX cluster: " + e.getMessage(), e);
        }

        // Configure service
        setPeriod(Duration.seconds(POLLING_INTERVAL_SECONDS));
        // A failed poll is retried, but after MAX_FAILURE_COUNT (3) consecutive failures the
        // service stops rescheduling.
        setRestartOnFailure(true);
        setMaximumFailureCount(MAX_FAILURE_COUNT);

        // Set up event handlers
        setOnSucceeded(event -> handleSuccess());
        setOnFailed(event -> handleFailure());
        // Cancelling the service also drops the cluster connection, so stopPolling only needs to
        // cancel while running.
        setOnCancelled(event -> {
            LOGGER.info("DX Cluster polling cancelled");
            disconnectClient();
        });
    }

    /**
     * Rebuilds every client filter from the current preferences, so calling it again replaces the
     * previous band and mode setup rather than adding to it.
     */
    public void targetBandsModes(String... bands) {
        if (bands == null || bands.length == 0) {
            LOGGER.warn("No bands specified for filtering");
            return;
        }

        // Clearing first prevents frequency filters from earlier calls piling up.
        dxClient.removeAllFilters();

        // Configure mode filter
        targetModes();

        // Add band and frequency filters
        dxClient.setBandFilter(new DXClusterClient.BandFilter(bands));
        for (String band : bands) {
            addFrequencyFilterForBand(band);
        }

        LOGGER.info("Configured filters for bands: {}", String.join(", ", bands));
    }

    /**
     * Returns the first band in Band.values() order whose range contains the frequency, or null if
     * none does. Each call rebuilds every range, and the 40m and 80m ranges each look up the
     * station's ITU region.
     */
    public static String getBandForMHzFrequencyRange(double mhzFreq) {
        // Check against all supported bands
        for (Band band : Band.values()) {
            FrequencyRangeFilter filter = getFrequencyRangeForBand(band.meters());
            if (filter != null && filter.isInMHzRange(mhzFreq)) {
                return band.meters();
            }
        }
        return null;
    }

    public static String getBandForKHzFrequencyRange(double khzFreq) {
        // Check against all supported bands
        for (Band band : Band.values()) {
            FrequencyRangeFilter filter = getFrequencyRangeForBand(band.meters());
            if (filter != null && filter.isInKHzRange(khzFreq)) {
                return band.meters();
            }
        }
        return null;
    }

    /**
     * Limits are in kHz, e.g. "20m" covers 14000 to 14350 kHz. Unknown band names give null, and a
     * null band throws from the switch.
     */
    public static FrequencyRangeFilter getFrequencyRangeForBand(String band) {
        return switch (band) {
            case "6m" -> new FrequencyRangeFilter(50000, 52000, band);       // 50-52 MHz
            case "10m" -> new FrequencyRangeFilter(28000, 29700, band);      // 28.0-29.7 MHz
            case "12m" -> new FrequencyRangeFilter(24890, 24990, band);      // 24.89-24.99 MHz
            case "15m" -> new FrequencyRangeFilter(21000, 21450, band);      // 21.0-21.45 MHz
            case "17m" -> new FrequencyRangeFilter(18068, 18168, band);      // 18.068-18.168 MHz
            case "20m" -> new FrequencyRangeFilter(14000, 14350, band);      // 14.0-14.35 MHz
            case "30m" -> new FrequencyRangeFilter(10100, 10150, band);      // 10.1-10.15 MHz
            case "40m" -> get40mFrequencyRange();                           // 7.0-7.3 MHz (ITU dependent)
            case "60m" -> new FrequencyRangeFilter(5060, 5450, band);        // 5.06-5.45 MHz
            case "80m" -> get80mFrequencyRange();                           // 3.5-4.0 MHz (ITU dependent)
            case "160m" -> new FrequencyRangeFilter(1800, 2000, band);       // 1.8-2.0 MHz
            case "2m" -> new FrequencyRangeFilter(144000, 146000, band);    // 144-146 MHz
            case "70cm" -> new FrequencyRangeFilter(430000, 440000, band);  // 430-440 MHz
            default -> null;
        };
    }

    private void addFrequencyFilterForBand(String band) {
        dxClient.addFilter(getFrequencyRangeForBand(band));
    }

    /**
     * An unticked mode preference leaves that mode out of the filter's allowed list.
     */
    private void targetModes() {
        // Build list of allowed modes based on preferences
        List<String> allowedModes = new ArrayList<>();
        if (PreferUtils.getBool("DX_CLUSTER_PHONE_MODE")) allowedModes.add("Phone");
        if (PreferUtils.getBool("DX_CLUSTER_FT8_MODE")) allowedModes.add("FT8");
        if (PreferUtils.getBool("DX_CLUSTER_DIGI_MODE")) allowedModes.add("Digital");
        if (PreferUtils.getBool("DX_CLUSTER_CW_MODE")) allowedModes.add("CW");

        dxClient.setModeFilter(new DXClusterClient.ModeFilter(allowedModes));

        LOGGER.debug("Configured mode filters: {}", allowedModes);
    }

    /**
     * Region 2 and unknown regions get the widest range, 7000 to 7300 kHz. Every call re-reads the
     * callsign preference and the database.
     */
    private static FrequencyRangeFilter get40mFrequencyRange() {
        int ituRegion = getStationItuRegion();
        return switch (ituRegion) {
            case 1 -> new FrequencyRangeFilter(7000, 7200, "40m");   // Europe, Africa, Middle East
            case 2 -> new FrequencyRangeFilter(7000, 7300, "40m");   // Americas
            case 3 -> new FrequencyRangeFilter(7000, 7200, "40m");   // Asia-Pacific
            default -> new FrequencyRangeFilter(7000, 7300, "40m"); // Default to widest range
        };
    }

    /**
     * Same pattern as 40m: region 2 and unknown regions get 3500 to 4000 kHz, the widest of the
     * three.
     */
    private static FrequencyRangeFilter get80mFrequencyRange() {
        int ituRegion = getStationItuRegion();
        return switch (ituRegion) {
            case 1 -> new FrequencyRangeFilter(3500, 3800, "80m");   // Europe, Africa, Middle East
            case 2 -> new FrequencyRangeFilter(3500, 4000, "80m");   // Americas
            case 3 -> new FrequencyRangeFilter(3500, 3900, "80m");   // Asia-Pacific
            default -> new FrequencyRangeFilter(3500, 4000, "80m"); // Default to widest range
        };
    }

    /**
     * Gets the ITU region for the current operator's station callsign.
     *
     * @return ITU region (1, 2, or 3), or 2 if undetermined (safe default covering widest range)
     */
    private static int getStationItuRegion() {
        try {
            String callsign = PreferUtils.get("STATION_CALLSIGN");
            if (callsign == null || callsign.isEmpty()) {
                LOGGER.warn("No station callsign configured, defaulting to ITU Region 2");
                return 2;
            }

            // Look up country by callsign prefix
            Country country = CallsignUtils.lookupCountry(callsign);
            if (country == null) {
                LOGGER.warn("Could not determine country for callsign {}, defaulting to ITU Region 2", callsign);
                return 2;
            }

            // Get ITU region from country entity
            Country dbCountry = Access.getCountryAccess().getCountryByName(country.getName());
            if (dbCountry == null) {
                LOGGER.warn("Country not found in database: {}, defaulting to ITU Region 2", country.getName());
                return 2;
            }

            return dbCountry.getItuRegion();
        } catch (Exception e) {
            LOGGER.error("Error determining ITU region, defaulting to Region 2", e);
            return 2; // Safe default with widest frequency range
        }
    }

    private void disconnectClient() {
        try {
            // Also while the line is down, so that the client stops dialling the node again.
            if (dxClient != null) {
                LOGGER.info("Disconnecting from DX cluster");
                dxClient.disconnect();
            }
        } catch (Exception e) {
            LOGGER.warn("Error disconnecting DX client", e);
        }
    }

    /**
     * Runs as the succeeded handler on the FX thread. This pass only enriches spots that are not
     * already listed; adding them happens later in the runLater block.
     */
    private void handleSuccess() {
        if (isShutdown) {
            return;
        }

        List<DXSpotData> newSpots = getValue();
        if (newSpots == null || newSpots.isEmpty()) {
            return;
        }

        // Lookup countries and check for alerts
        List<Country> alerts = countryLookup.readAlerts();
        StringBuilder alertBuilder = new StringBuilder();

        // Deduplicate spots and convert country codes to names
        for (DXSpotData spot : newSpots) {
            // Relies on DXSpotData equality; a spot equal to one already listed is neither
            // enriched nor alerted.
            if (spotDataList.contains(spot)) {
                continue; // Skip duplicate
            }

            // lookup country for the spot and set country name if found
            String callsign = spot.getDxCallsign();
            Country country = countryLookup.lookupCountry(callsign);
            spot.setCountry(country != null ? country.getName() : "Unknown");

            if (country != null) {
                if (alerts.contains(country)) {
                    if (!alertBuilder.toString().contains(String.format("%s,", country.getName()))) {
                        spot.setAlert(true);

                        // add country to alert list if not already present
                        if (!alertBuilder.isEmpty()) {
                            alertBuilder.append(", ");
                        }
                        alertBuilder.append(country.getName());
                    }
                }
            }
        }

        // Skips the update if shutdown happened before this block runs. The second contains()
        // check also drops spots that were added in the meantime.
        Platform.runLater(() -> {
            if (isShutdown) return;

            try {
                // Sort newest first
                newSpots.sort(Comparator.comparing(DXSpotData::getTimestamp).reversed());

                int addedCount = 0;
                for (DXSpotData newSpot : newSpots) {
                    // Double-check for duplicates (in case of race conditions)
                    if (!spotDataList.contains(newSpot)) {
                        // Inserting each spot at the front after sorting newest first leaves the
                        // oldest of the batch at the front of the list.
                        spotDataList.addFirst(newSpot);
                        bandmapController.getBandmap().addSpot(newSpot.toDXSpot());
                        addedCount++;
                    }
                }

                // Limit list size
                if (spotDataList.size() > MAX_SPOTS) {
                    // Removes everything from index MAX_SPOTS (50) onward, which keeps only the
                    // first 50 entries.
                    spotDataList.remove(MAX_SPOTS, spotDataList.size());
                }

                if (addedCount > 0) {
                    LOGGER.debug("Added {} new spots, total: {}", addedCount, spotDataList.size());
                }
            } catch (Exception e) {
                LOGGER.error("Error updating UI with new spots", e);
            }

            // Long alert lists are replaced by a generic message
            if (!alertBuilder.isEmpty()) {
                String alertText;
                // Country lists of up to 30 characters are shown by name; anything longer gets the
                // generic message.
                if (!(alertBuilder.length() > 30)) {
                    alertText = String.format("%s %s", I18NUtils.get("dxcluster.alert_some"), alertBuilder.toString());
                } else {
                    alertText = I18NUtils.get("dxcluster.alert_many");
                }
                try {
                    ControllerRegistry.getInstance().getLogController().updateAlert(alertText);
                } catch (Exception e) {
                    LOGGER.error("Error updating alert", e);
                }
            }
        });
    }

    private void handleFailure() {
        if (isShutdown) {
            return;
        }

        Throwable exception = getException();
        LOGGER.error("Failed to poll DX spots", exception);

        Platform.runLater(() -> {
            if (isShutdown) return;

        });
    }

    @Override
    protected Task<List<DXSpotData>> createTask() {
        // call() runs off the FX thread. Returning an empty list after shutdown makes
        // handleSuccess return early.
        return new Task<>() {
            @Override
            protected List<DXSpotData> call() throws Exception {
                if (isShutdown || isCancelled()) {
                    return new ArrayList<>();
                }

                LOGGER.debug("Polling for DX spots...");

                // Fetch recent spots
                List<DXSpot> spots = dxClient.getRecentSpots();
                List<DXSpotData> spotsList = new ArrayList<>();

                for (DXSpot dxSpot : spots) {
                    // On cancellation the spots converted so far are returned.
                    if (isCancelled()) {
                        break;
                    }

                    // Convert to UI model
                    DXSpotData spotData = DXSpotData.fromDXSpot(dxSpot);
                    // Spots that fromDXSpot cannot convert are dropped.
                    if (spotData != null) {
                        spotsList.add(spotData);
                    }
                }

                LOGGER.debug("Retrieved {} DX spots", spotsList.size());
                return spotsList;
            }
        };
    }

    /**
     * Starts polling for DX spots.
     */
    public void startPolling() {
        if (isShutdown) {
            LOGGER.warn("Cannot start polling - service is shutdown");
            return;
        }

        if (!isRunning()) {
            LOGGER.info("Starting DX cluster polling");
            // stopPolling leaves the client disconnected, and a cancelled or failed service only
            // starts again from READY, so the client connects again and the service is reset.
            dxClient.setAutoReconnect(true);
            try {
                dxClient.connect();
            } catch (IOException e) {
                throw new AppException("Failed to connect to DX cluster: " + e.getMessage(), e);
            }
            reset();
            start();
        } else {
            LOGGER.debug("DX cluster polling already running");
        }
    }

    /**
     * Stops polling for DX spots and disconnects from the cluster.
     */
    public void stopPolling() {
        if (isShutdown) {
            return;
        }

        if (isRunning()) {
            LOGGER.info("Stopping DX cluster polling");
            // The cancelled handler disconnects the client, so both branches end disconnected.
            cancel();
        } else {
            // If service is not running, just disconnect
            disconnectClient();
        }
    }

    /**
     * Shuts down this service and releases all resources.
     * <p>
     * After calling this method, the service cannot be restarted.
     */
    public void shutdown() {
        if (isShutdown) {
            return;
        }

        LOGGER.info("Shutting down DX cluster service");
        // Set before cancelling so that handlers firing afterwards return early; the cancelled
        // handler still disconnects.
        isShutdown = true;

        // Stop the service
        if (isRunning()) {
            cancel();
        }

        // Shutdown DX client
        if (dxClient != null) {
            try {
                dxClient.shutdown();
            } catch (Exception e) {
                LOGGER.error("Error shutting down DX client", e);
            }
        }
    }

    /**
     * UTC hours and minutes with a Z suffix, e.g. 14:32 UTC gives "1432Z".
     */
    public static String getCurrentDxTime() {
        return DX_TIME_FORMAT.format(Instant.now());
    }

    public static String getSpotMessage(String mode, int db, int offset) {
        // The sign, then the magnitude in two places: -15 gives "-15", -5 "- 5" and 5 "+ 5".
        String dbStr = String.format("%s%2d", db < 0 ? "-" : "+", Math.abs(db));
        return String.format("%-4s %3s dB  %d Hz", mode.toUpperCase(), dbStr, offset);
    }

    /**
     * Opens a short-lived connection of its own rather than using the polling client. Connect and
     * read timeouts surface as IOException.
     */
    public static void submitSpot(String host, int port, String myCall,
                                  String dxCall, double freqKHz,
                                  String message) throws IOException {

        // Build spot: DX de CALL: FREQ DX_CALL MESSAGE UTC_TIME
        String timeUTC = LocalTime.now(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("HHmm'Z'"));

        // For example, with G0ABC, 14074.0 kHz and DL1XYZ the line starts "DX de G0ABC:
        // 14074.0  DL1XYZ". The call field is padded to 10 characters, the frequency to 8 with one
        // decimal, and the message to 35.
        String spotLine = String.format("DX de %-10s  %8.1f  %-10s  %-35s %s",
                myCall + ":", freqKHz, dxCall, message, timeUTC);

        try (Socket socket = new Socket()) {
            // Connect with timeout
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(10000);

            try (var in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                 var out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()))) {
                // Wait for login prompt
                String line;
                // Stops at the first line containing "login" in any case, or at end of stream; the
                // callsign is sent either way.
                while ((line = in.readLine()) != null) {
                    if (line.toLowerCase().contains("login")) break;
                }

                // Send callsign
                out.write(myCall);
                out.newLine();
                out.flush();

                // Wait for login confirmation
                Thread.sleep(500);

                // Send spot
                out.write(spotLine);
                out.newLine();
                out.flush();

                LOGGER.info("Spot submitted: {}", spotLine);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag so callers can still see it. The spot is not sent
                // when the pause is interrupted.
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isShutdown() {
        return isShutdown;
    }

    public static class DXLinkCallback implements AlertUtils.LinkCallback {

        @Override
        public void onLinkAction() {
            // Opens the DX cluster settings tab on the FX thread, since the link action may fire
            // from another thread.
            Platform.runLater(() -> ControllerRegistry.getInstance().getAppController().onTabSettingsAction(SettingsController.Fxml.dxclusters.name()));
        }
    }
}
