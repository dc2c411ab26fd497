/*
 * Shows a map of contacts in a WebView, and can swap a help browser into the same BorderPane
 * centre. At startup the map page is built from classpath resources: Leaflet's CSS and scripts are
 * inlined, an offline tile location is injected, and the result is written to map-runtime.html in
 * the application directory and loaded from there. Once the engine reports SUCCEEDED, MapViewUtils
 * gets the engine, then the station marker and recent QSOs are drawn and the map is revealed. A
 * refresh thread from MapViewUtils is kept so stopMapUpdates can interrupt it and wait for it.
 */
package uk.co.ralsavik.picondo.view.control;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.util.DbPathUtils;
import uk.co.ralsavik.picondo.model.util.MapViewUtils;
import uk.co.ralsavik.picondo.model.util.NetworkUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

public class MapController implements Initializable {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Engine of the FXML map view; it is set in initialize and passed to MapViewUtils once the
     * page has loaded.
     */
    private WebEngine mapEngine;
    private WebEngine helpEngine;
    /**
     * Created in code, not from FXML, and only placed in the border pane when help is shown.
     */
    private WebView helpWebView;
    /**
     * Track which view is in the centre, so repeated help or map actions do not replace the centre
     * again or reload the help page.
     */
    private boolean mapVisible = true;
    private boolean helpVisible = false;
    private Thread mapUpdateThread;

    @FXML
    private WebView mapWebView;
    @FXML
    private BorderPane mapBorderPane;

    @Override
    public void initialize(final URL url, final ResourceBundle resourceBundle) {
        this.mapEngine = mapWebView.getEngine();
        this.helpWebView = new WebView();
        this.helpEngine = helpWebView.getEngine();
        loadHelp();

        // Check for WebView errors
        mapEngine.setOnError(event -> {
            LOGGER.error("WebView error: {}", event.getMessage());
        });

        mapEngine.setOnStatusChanged(event -> {
            LOGGER.debug("WebView status: {}", event);
        });

        mapEngine.getLoadWorker().exceptionProperty().addListener((obs, oldEx, newEx) -> {
            if (newEx != null) {
                LOGGER.error("WebEngine exception", newEx);
            }
        });

        // Initialize MapViewUtils once map is loaded, then add initial data
        mapEngine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            LOGGER.debug("MapController: WebEngine state changed from {} to {}", oldState, newState);
            if (newState == Worker.State.SUCCEEDED) {
                LOGGER.debug("MapController: Map loaded successfully, initializing MapViewUtils");
                MapViewUtils.initialise(mapEngine);
                // Add initial markers after map is ready
                Platform.runLater(() -> {
                    try {
                        LOGGER.debug("MapController: Adding initial markers");
                        MapViewUtils.addMyStationMarker();
                        ControllerRegistry.getInstance().getListController().drawRecentQSOs();
                        // Show map once markers have been added
                        MapViewUtils.showMap();
                    } catch (Exception e) {
                        LOGGER.error("Error adding initial markers", e);
                    }
                });
            } else if (newState == Worker.State.FAILED) {
                LOGGER.error("MapController: Map failed to load: {}", mapEngine.getLoadWorker().getException().getMessage());
            }
        });

        try {
            // Load map HTML with inlined resources
            String htmlContent = loadMapWithInlinedResources();
            if (htmlContent != null) {
                LOGGER.debug("Map HTML with inlined resources loaded, size: {} bytes", htmlContent.length());

                // Write to temporary file
                try {
                    // The page is written to a real file and loaded by its file URI, with no
                    // inline content; if writing fails, nothing is loaded and the error is only
                    // logged.
                    Path tempHtml = Path.of(DbPathUtils.getApplicationPathName(), "map-runtime.html");
                    Files.createDirectories(tempHtml.getParent());
                    Files.writeString(tempHtml, htmlContent, StandardCharsets.UTF_8);

                    LOGGER.debug("Loading map HTML from {}", tempHtml);
                    mapEngine.load(tempHtml.toUri().toASCIIString());
                } catch (IOException e) {
                    LOGGER.error("Failed to write map HTML", e);
                }
            } else {
                LOGGER.error("Failed to load map HTML content");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to load map.html", e);
        }

        // Start refresher thread
        this.mapUpdateThread = MapViewUtils.refreshMap();
    }

    public WebView getMapWebView() {
        return mapWebView;
    }

    /**
     * Example: with DARK_THEME on and no HELP_URL set, the page loaded is the default host plus
     * "/app/doc/en/index.html?theme=dark". A page already on the docs host is left as it is, so
     * going back to help keeps the page the user had open. If the remote is unreachable, a short
     * offline notice is loaded instead.
     */
    public void loadHelp() {
        String theme = PreferUtils.getBool("DARK_THEME") ? "dark" : "light";
        String lang = "en";
        String docsHost = PreferUtils.get("HELP_URL", "https://www.docs-host.example");
        String finalUrl = String.format("%s/%s/index.html?theme=%s", docsHost + "/app/doc", lang, theme);

        if (NetworkUtils.isReachable(NetworkUtils.Remote.RALSAVIK)) {
            if ((helpEngine.getLocation() == null)
                    || !helpEngine.getLocation().startsWith(docsHost)) {
                helpEngine.load(finalUrl);
            }
        } else {
            helpEngine.loadContent("<html><body style=\"background-color: #121212\";><p style=\"color: #eaeaea;\">Offline</p></body></html>");
        }
    }

    /**
     * Interrupts the refresh thread and waits at most 2000 ms; if it is still alive, only a
     * warning is logged. The field is cleared either way, so a second call does nothing. An
     * interrupt while waiting is re-asserted on the calling thread.
     */
    public void stopMapUpdates() {
        // Stop map update thread
        if (mapUpdateThread != null) {
            mapUpdateThread.interrupt();
            try {
                // Wait for thread to finish (with timeout)
                mapUpdateThread.join(2000);

                if (mapUpdateThread.isAlive()) {
                    LOGGER.warn("Map update thread did not stop gracefully");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOGGER.warn("Interrupted while waiting for map thread to stop");
            }
            mapUpdateThread = null;
        }
    }

    public void onHelpAction() {
        if (!helpVisible) {
            this.mapBorderPane.setCenter(helpWebView);
            this.mapVisible = false;
            this.helpVisible = true;
            loadHelp();
        }
    }

    public void onMapAction() {
        if (!mapVisible) {
            this.mapBorderPane.setCenter(mapWebView);
            this.mapVisible = true;
            this.helpVisible = false;
        }
    }

    /**
     * The host is lowercased but allowedDomain is not, so allowedDomain must be given in lower
     * case. A dot is needed before a subdomain match: with allowedDomain "example.org",
     * "tiles.example.org" passes and "badexample.org" fails.
     */
    private boolean isAllowedDomain(final String url, final String allowedDomain) {
        try {
            URI uri = URI.create(url);

            String host = uri.getHost();

            if (host == null) {
                return false; // No host (e.g., about:blank, data:, file:)
            }

            host = host.toLowerCase();
            return host.equals(allowedDomain) || host.endsWith("." + allowedDomain);
        } catch (Exception e) {
            return false; // Invalid or unrecognized scheme
        }
    }

    /**
     * Load map.html from JAR and inline all local resources (css/js)
     */
    private String loadMapWithInlinedResources() {
        try {
            // Load main HTML file
            try (InputStream stream = getClass().getResourceAsStream("/map/map.html")) {
                if (stream == null) {
                    LOGGER.error("Could not find map.html");
                    return null;
                }

                String html = new String(stream.readAllBytes(), StandardCharsets.UTF_8);

                // Replace CSS link with inline style
                html = inlineResource(html, "leaflet.css", "/map/leaflet.css", true);

                // Replace JS script tags with inline scripts
                html = inlineResource(html, "leaflet.js", "/map/leaflet.js", false);
                html = inlineResource(html, "leaflet.geodesic.js", "/map/leaflet.geodesic.js", false);
                html = inlineResource(html, "L.Terminator.js", "/map/L.Terminator.js", false);

                // Check for offline tile map under <java.home>/lib/map
                Path offlineMapPath = Path.of(System.getProperty("java.home"), "lib", "map");
                if (!Files.isRegularFile(offlineMapPath.resolve("0/0/0.png"))) {
                    // Fall back to user home
                    offlineMapPath = Path.of(System.getProperty("user.home"), ".picondo", "map");
                }
                boolean offlineMapAvailable = Files.isRegularFile(offlineMapPath.resolve("0/0/0.png"));
                // Apostrophes are escaped so the URL cannot end the JS string literal
                String offlineMapUrl = offlineMapAvailable ? offlineMapPath.toUri().toASCIIString().replace("'", "%27") : "";
                LOGGER.info("Offline map available: {} at {}", offlineMapAvailable, offlineMapPath);

                // Inject offline map URL before the Leaflet initialisation block
                html = html.replace("// Initialize map",
                        "window.PICONDO_OFFLINE_MAP_URL = '" + offlineMapUrl + "';\n    // Initialize map");

                return html;
            }
        } catch (Exception e) {
            LOGGER.error("Error loading map with inlined resources", e);
            return null;
        }
    }

    /**
     * Inline a resource into HTML by replacing the reference with inline content
     */
    private String inlineResource(String html, String filename, String resourcePath, boolean isCSS) {
        try {
            try (InputStream stream = getClass().getResourceAsStream(resourcePath)) {
                if (stream == null) {
                    LOGGER.warn("Could not find resource: {}", resourcePath);
                    return html;
                }

                String content = new String(stream.readAllBytes(), StandardCharsets.UTF_8);

                if (isCSS) {
                    // Replace <link rel="stylesheet" href="filename">
                    String pattern = "<link[^>]*href=\"" + Pattern.quote(filename) + "\"[^>]*>";
                    String replacement = "<style>\n" + content + "\n</style>";
                    html = html.replaceFirst(pattern, Matcher.quoteReplacement(replacement));
                    LOGGER.debug("Inlined CSS: {}", filename);
                } else {
                    // Replace <script src="filename"></script>
                    String pattern = "<script[^>]*src=\"" + Pattern.quote(filename) + "\"[^>]*></script>";
                    String replacement = "<script>\n" + content + "\n</script>";
                    html = html.replaceFirst(pattern, Matcher.quoteReplacement(replacement));
                    LOGGER.debug("Inlined JS: {}", filename);
                }

                return html;
            }
        } catch (Exception e) {
            LOGGER.error("Error inlining resource: " + resourcePath, e);
            return html;
        }
    }
}
