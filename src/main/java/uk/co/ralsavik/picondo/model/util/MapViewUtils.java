package uk.co.ralsavik.picondo.model.util;

import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebErrorEvent;
import javafx.scene.web.WebEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class MapViewUtils {
	private static final Logger LOGGER = LogManager.getLogger();
	private static WebEngine engine;
	private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Maps marker key to generated marker id; lines below uses the same keys for line ids.
	 */
	private static final ConcurrentHashMap<String, String> markers = new ConcurrentHashMap<>();
	private static final ConcurrentHashMap<String, String> lines = new ConcurrentHashMap<>();
	private static boolean initialized = false;
	private static final String myMarkerColor = "#FFFF00";
	private static final String notFoundColor = "#CCCCCC";
	private static final String lineColor = "#333333";
	private static final String targetColor = "#C5A939";
	private static final String[] analogueColors = {"#237914", "#209a0b", "#3ebb00", "#71d65c", "#a3f283"};
	private static final String[] digitalColors = {"#011f4b", "#03396c", "#005b96", "#6497b1", "#b3cde0"};
	private static final String[] fmColors = {"#4b006e", "#6a1b9a", "#8e44ad", "#b784c4", "#e1bee7"};
	private static final String[] cwColors = {"#8c730c", "#b59410", "#c5a939", "#decc84", "#e6d8a0"};
	/**
	 * Volatile because it is written on the FX thread and read from any caller thread.
	 */
	private static volatile boolean mapReady = false;
	private static final ConcurrentLinkedQueue<Runnable> pendingOperations = new ConcurrentLinkedQueue<>();

	/**
	 * Callers skip the whole add, including bookkeeping, when this is false: own gridsquare empty,
	 * or station gridsquare null or empty.
	 */
	private static boolean proceed(String gridsquare) {
		// Validate that both my gridsquare and the station's gridsquare exist and are not empty
		String myGridsquare = PreferUtils.getMyGridsquare();
		if (myGridsquare.isEmpty()) {
			return false;
		}

		return gridsquare != null && !gridsquare.isEmpty();
	}

	/**
	 * Escapes a string for safe insertion into HTML context.
	 * Prevents HTML injection by escaping special HTML characters.
	 */
	private static String escapeHtml(String input) {
		if (input == null) {
			return "";
		}
		// The ampersand goes first so entities added by later replacements are not escaped again;
		// "<" must become "&lt;", not "&amp;lt;".
		return input.replace("&", "&amp;")
				   .replace("<", "&lt;")
				   .replace(">", "&gt;")
				   .replace("\"", "&quot;")
				   .replace("'", "&#x27;");
	}

	/**
	 * Shows the map.
	 */
	public static void showMap() {
		// Execute the JavaScript function
		executeJavaScript("showMap();", "Show map");
	}

	/**
	 * Initializes the WebEngine and ensures the web content is fully loaded.
	 */
	public static void initialise(WebEngine inputWebEngine) {
		// Prevent multiple initialization
		if (initialized && engine == inputWebEngine) {
			LOGGER.debug("MapViewUtils already initialized with this engine");
			return;
		}
		
		initialized = true;
		engine = inputWebEngine;
		// A different engine resets readiness, so later calls queue until its page has loaded.
		mapReady = false; // Reset ready state
		
		LOGGER.debug("Initializing MapViewUtils, current state: {}", engine.getLoadWorker().getState());
		
		// Get the station's gridsquare if available
		String myGridsquare = PreferUtils.getMyGridsquare();
		double[] centerCoord = null;
		if (myGridsquare != null && !myGridsquare.isEmpty()) {
			// The centre is computed once here; changing the own gridsquare later does not
			// re-centre the map.
			centerCoord = GeoUtils.maidenheadToLatLon(myGridsquare);
		}

		final double[] finalCenterCoord = centerCoord;

		engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
			LOGGER.debug("WebEngine state changed from {} to {}", oldState, newState);
			
			if (newState == Worker.State.SUCCEEDED) {
				// Run on JavaFX thread to ensure JavaScript context is ready
				Platform.runLater(() -> {
					try {
						initializeMapContext(finalCenterCoord);
					} catch (Exception e) {
						LOGGER.error("JavaScript context not ready yet, will retry", e);
						// Retry after a short delay
						new Thread(() -> {
							try {
								Thread.sleep(500);
								Platform.runLater(() -> {
									try {
										initializeMapContext(finalCenterCoord);
									} catch (Exception ex) {
										LOGGER.error("Failed to initialize map after retry", ex);
									}
								});
							} catch (InterruptedException ie) {
								Thread.currentThread().interrupt();
							}
						}).start();
					}
				});
			} else if (newState == Worker.State.FAILED) {
				LOGGER.error("WebEngine failed to load: {}", engine.getLoadWorker().getException());
			}
		});
		
		// Check if already loaded
		if (engine.getLoadWorker().getState() == Worker.State.SUCCEEDED) {
			LOGGER.debug("WebEngine already in SUCCEEDED state");
			Platform.runLater(() -> {
				try {
					initializeMapContext(finalCenterCoord);
				} catch (Exception e) {
					LOGGER.warn("JavaScript context not ready despite SUCCEEDED state", e);
				}
			});
		}
		
		// Add error handling
		engine.setOnError((WebErrorEvent event) -> {
			LOGGER.error("WebEngine error: {}", event.getMessage());
		});
		
		engine.setOnAlert((WebEvent<String> event) -> {
			LOGGER.debug("JavaScript alert: {}", event.getData());
		});
	}

	/**
	 * Checks the JavaScript context, centers the map on the station if its location is known,
	 * marks the map as ready and runs any queued operations.
	 */
	private static void initializeMapContext(final double[] finalCenterCoord) {
		try {
			// First check that the JavaScript context is ready
			engine.executeScript("typeof window");
			if (finalCenterCoord != null) {
				// Locale.ROOT keeps '.' as the decimal separator; in a locale using ',' the script
				// would read "[51,500000, ...]" and break the JavaScript array.
				String centerScript = String.format(Locale.ROOT, "map.setView([%f, %f], 4);", finalCenterCoord[0], finalCenterCoord[1]);
				engine.executeScript(centerScript);
				LOGGER.debug("Map centered on station location (retry): {}, {}", finalCenterCoord[0], finalCenterCoord[1]);
			}

			// Mark map as ready and process pending operations
			mapReady = true;
			LOGGER.info("Map WebEngine is now ready for operations (retry)");
			processPendingOperations();

		} catch (Exception ex) {
			LOGGER.error("Failed to initialize map after retry", ex);
			throw ex;
		}
	}
	
	/**
	 * Process any pending map operations that were queued before the map was ready
	 */
	private static void processPendingOperations() {
		int count = 0;
		Runnable operation;
		// Drains until empty; a failing operation is logged and does not stop the rest, and count
		// includes only operations that ran without error.
		while ((operation = pendingOperations.poll()) != null) {
			try {
				operation.run();
				count++;
			} catch (Exception e) {
				LOGGER.warn("Failed to execute pending operation", e);
			}
		}
		if (count > 0) {
			LOGGER.debug("Processed {} pending map operations", count);
		}
	}

	/**
	 * Removes all station markers from the map.
	 */
	public static void removeStationMarkers() {
		removeAllMarkers();
	}

	/**
	 * Removes a single station marker from the map.
	 *
	 * @param callsign The callsign of the station to be removed.
	 * @param qsoDate  The QSO date and time of the station.
	 */
	public static void removeStationMarker(final String callsign, final LocalDateTime qsoDate) {
		// The entry is removed before the script runs; an unknown key sends no script at all.
		final String markerId = markers.remove(getMarkerKey(callsign, qsoDate));
		if (markerId != null) {
			removeMarker(markerId);
		}
	}

	/**
	 * Deselects a single station marker on the map.
	 *
	 * @param callsign The callsign of the station to be deselected.
	 * @param qsoDate  The QSO date and time of the station.
	 */
	public static void deselectStationMarker(final String callsign, final LocalDateTime qsoDate) {
		final String markerId = markers.get(getMarkerKey(callsign, qsoDate));
		if (markerId != null) {
			deselectMarker(markerId);
		}
	}

	/**
	 * Selects a single station marker to be displayed on the map.
	 *
	 * @param callsign The callsign of the station to be selected.
	 * @param qsoDate  The QSO date and time of the station.
	 */
	public static void selectStationMarker(final String callsign, final LocalDateTime qsoDate) {
		final String markerId = markers.get(getMarkerKey(callsign, qsoDate));
		if (markerId != null) {
			selectMarker(markerId);
		}
	}

	/**
	 * Adds a marker for my station to the map using the station's callsign, name, and Maidenhead grid square.
	 */
	public static void addMyStationMarker() {
		String gridsquare = PreferUtils.getMyGridsquare();
		String callsign = PreferUtils.get("STATION_CALLSIGN");
		String name = PreferUtils.get("OPERATOR_NAME");

		// Check that callsign and gridsquare are valid
		if (gridsquare == null || callsign == null) {
			return;
		}

		final String markerId = generateMarkerId();
		// Own station is keyed by callsign alone, not by getMarkerKey, so the per-contact remove,
		// select and deselect methods never find it; only removeAllMarkers clears it.
		markers.put(callsign, markerId);
		addStationMarker(markerId, callsign, name, gridsquare, null, null, myMarkerColor, null);
	}

	/**
	 * Generates a key for the marker map using the callsign and QSO date.
	 *
	 * @param callsign The callsign of the station.
	 * @param qsoDate  The QSO date and time of the station.
	 * @return A unique key for the station marker.
	 */
	public static String getMarkerKey(String callsign, LocalDateTime qsoDate) {
		// Key is the callsign, a space and the date as yyyy-MM-dd HH:mm:ss; two contacts with the
		// same callsign in the same second share a key, and the later put replaces the earlier id.
		return String.format("%s %s", callsign, formatter.format(qsoDate));
	}

	/**
	 * Adds a marker for another station to the map using the station's callsign, name, and Maidenhead grid square.
	 *
	 * @param callsign  The callsign of the station.
	 * @param name      The name of the station operator.
	 * @param gridsquare The Maidenhead grid square of the station.
	 * @param qsoDate   The QSO date and time of the station.
	 * @param rstRcvd   The received signal report (RST).
	 * @param image     The image associated with the station.
	 * @param mode      The mode of communication (e.g., FT8, CW).
	 */
	public static void addOtherStationMarker(final String callsign, final String name, final String gridsquare,
																					 final LocalDateTime qsoDate, final String rstRcvd, final String image,
																					 final String mode) {
		if (!proceed(gridsquare)) {
			return;
		}

		// Contacts without a received report are drawn grey.
		String color = ValidUtils.getIfPresent(rstRcvd) != null ? calculateMarkerColor(rstRcvd, mode) : notFoundColor;

		final String markerId = generateMarkerId();
		// The id is recorded before the marker is drawn, so an entry exists even if the gridsquare
		// is empty or the script later fails.
		markers.put(getMarkerKey(callsign, qsoDate), markerId);
		addStationMarker(markerId, callsign, name, gridsquare, qsoDate, rstRcvd, color, image);
	}

	/**
	 * Adds a line between my station and another station on the map.
	 *
	 * @param callsign   The callsign of the other station.
	 * @param qsoDate    The QSO date and time of the station.
	 * @param gridsquare The Maidenhead grid square of the other station.
	 */
	public static void addLine(final String callsign, final LocalDateTime qsoDate, final String gridsquare) {
		if (!proceed(gridsquare)) {
			return;
		}
		String myGridsquare = PreferUtils.getMyGridsquare();

		final String lineId = generateMarkerId();
		// The line id is recorded under the same key scheme as markers, before any script runs.
		lines.put(getMarkerKey(callsign, qsoDate), lineId);
		if (!myGridsquare.isEmpty()) {
			double[] coord1 = GeoUtils.maidenheadToLatLon(myGridsquare);
			double[] coord2 = GeoUtils.maidenheadToLatLon(gridsquare);
			addLine(coord1[0], coord1[1], coord2[0], coord2[1], lineId);
		}
	}

	/**
	 * Calculates the color of the marker based on the received RST and mode.
	 *
	 * @param rstRcvd The received RST signal report.
	 * @param mode    The communication mode used.
	 * @return A hexadecimal color string representing the marker's color.
	 */
	private static String calculateMarkerColor(final String rstRcvd, final String mode) {
		String color = "#cccccc";
		String sign = rstRcvd.substring(0, 1);
		// By Java precedence this reads as (mode is FT8 or FT4) or (report is a sign plus an
		// integer), so a signed report such as "-12" uses the digital palette in any mode.
		if (ValidUtils.getIfPresent(mode) != null && (mode.equals("FT8") || mode.equals("FT4")) || (ValidUtils.isInteger(
				rstRcvd.substring(1)) && (rstRcvd.startsWith("+") || rstRcvd.startsWith("-")))) {
			// Worked bands for signed reports: "+10" gives shade 0, "+05" shade 1, "-07" shade 2,
			// "-15" shade 3, "-20" shade 4; a report whose first character is neither sign also
			// lands on shade 4.
			int db = Integer.parseInt(rstRcvd.substring(1));
			if (sign.equals("+") && db > 8) {
				color = digitalColors[0];
			} else if (sign.equals("+") && db >= 0) {
				color = digitalColors[1];
			} else if (sign.equals("-") && db < 8) {
				color = digitalColors[2];
			} else if (sign.equals("-") && db < 16) {
				color = digitalColors[3];
			} else {
				color = digitalColors[4];
			}
		} else if (ValidUtils.getIfPresent(mode) != null && mode.contains("CW")) {
			// First digit is read as readability, second as strength: "59" gives shade 0, "57"
			// shade 1, "53" shade 2, "47" shade 3, "33" shade 4; fewer than two leading digits
			// keeps the grey default.
			if (rstRcvd.length() >= 2 && ValidUtils.isInteger(rstRcvd.substring(0, 2))) {
				int one = Integer.parseInt(rstRcvd.substring(0, 1));
				int two = Integer.parseInt(rstRcvd.substring(1, 2));
				if (one == 5 && two >= 8) {
					color = cwColors[0];
				} else if (one == 5 && two > 4) {
					color = cwColors[1];
				} else if (one == 5 && two >= 0) {
					color = cwColors[2];
				} else if (one == 4 && two > 4) {
					color = cwColors[3];
				} else {
					color = cwColors[4];
				}
			}
		} else if (ValidUtils.getIfPresent(mode) != null && mode.equals("FM")) {
			if (rstRcvd.length() >= 2 && ValidUtils.isInteger(rstRcvd.substring(0, 2))) {
				int one = Integer.parseInt(rstRcvd.substring(0, 1));
				int two = Integer.parseInt(rstRcvd.substring(1, 2));
				if (one == 5 && two >= 8) {
					color = fmColors[0];
				} else if (one == 5 && two > 4) {
					color = fmColors[1];
				} else if (one == 5 && two >= 0) {
					color = fmColors[2];
				} else if (one == 4 && two > 4) {
					color = fmColors[3];
				} else {
					color = fmColors[4];
				}
			}
		} else {
			if (rstRcvd.length() >= 2 && ValidUtils.isInteger(rstRcvd.substring(0, 2))) {
				int one = Integer.parseInt(rstRcvd.substring(0, 1));
				int two = Integer.parseInt(rstRcvd.substring(1, 2));
				if (one == 5 && two >= 8) {
					color = analogueColors[0];
				} else if (one == 5 && two > 4) {
					color = analogueColors[1];
				} else if (one == 5 && two >= 0) {
					color = analogueColors[2];
				} else if (one == 4 && two > 4) {
					color = analogueColors[3];
				} else {
					color = analogueColors[4];
				}
			}
		}

		return color;
	}

	/**
	 * Refreshes the map every 3 minutes.
	 * 
	 * <p>This method starts a daemon thread that periodically executes JavaScript 
	 * to refresh the map content.</p>
	 * 
	 * @return The Thread object managing the refresh cycle for lifecycle management
	 */
	public static Thread refreshMap() {
		// Runs until interrupted; the caller owns the returned thread and stops it by interrupting
		// it.
		Thread thread = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					// Sleep for 3 minutes
					Thread.sleep(180000);
					// Execute the JavaScript function to refresh the map
					Platform.runLater(() -> executeJavaScript("refreshMap();", "Refresh the map"));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					LOGGER.debug("Map refresh thread interrupted, exiting");
					break;
				}
			}
			LOGGER.debug("Map refresh thread stopped");
		});
		// Set as daemon thread so it doesn't prevent JVM shutdown
		thread.setDaemon(true);
		thread.setName("MapRefreshThread");
		thread.start();
		return thread;
	}

	/**
	 * Removes a line between my station and another station.
	 *
	 * @param callsign The callsign of the other station.
	 * @param qsoDate  The QSO date and time of the station.
	 */
	public static void removeLine(final String callsign, final LocalDateTime qsoDate) {
		final String lineId = lines.remove(getMarkerKey(callsign, qsoDate));
		if (lineId != null) {
			executeJavaScript(String.format("removeLine('%s');", escapeJavaScript(lineId)),
												"Remove line for " + getMarkerKey(callsign, qsoDate));
		}
	}

	/**
	 * Removes all lines from the map.
	 */
	public static void removeAllLines() {
		lines.clear();
		executeJavaScript("removeAllLines();", "Remove all lines");
	}

	/**
	 * Adds a line between two markers on the map.
	 *
	 * @param markerId1 The ID of the first marker.
	 * @param markerId2 The ID of the second marker.
	 * @param color     The color of the line.
	 * @param lineId    The ID of the line.
	 */
	private static void addLine(final String markerId1, final String markerId2, final String color, final String lineId) {
		// Properly escape all strings for JavaScript
		String script = String.format("connectMarkers('%s', '%s', '%s', '%s');", 
			escapeJavaScript(markerId1), 
			escapeJavaScript(markerId2), 
			escapeJavaScript(color), 
			escapeJavaScript(lineId));
		executeJavaScript(script, "Connect markers");
	}

	/**
	 * Adds a line between two geographic points on the map.
	 *
	 * @param lat1     Latitude of the first point.
	 * @param lon1     Longitude of the first point.
	 * @param lat2     Latitude of the second point.
	 * @param lon2     Longitude of the second point.
	 * @param lineId   The ID of the line.
	 */
	private static void addLine(final double lat1, final double lon1, final double lat2, final double lon2,
															final String lineId) {
		// Properly escape all strings for JavaScript
		String script = String.format(Locale.ROOT, "addLine(%f, %f, %f, %f, '%s', '%s');", lat1, lon1, lat2, lon2,
			escapeJavaScript(lineColor), escapeJavaScript(lineId));
		executeJavaScript(script, "Add line");
	}

	private static String getFontStyle() {
		try {
			// Each label reads and base64-encodes the whole font again; a missing resource or read
			// error falls back to a sans-serif style.
			try (final InputStream stream = MapViewUtils.class.getResourceAsStream("/font/Ubuntu-Regular.ttf")) {
				if (stream == null) {
					LOGGER.warn("Could not find Ubuntu font, using fallback");
					return "<style>.ubuntu-text { font-family: sans-serif; }</style>";
				}

				final byte[] fontBytes = stream.readAllBytes();
				final String base64Font = Base64.getEncoder().encodeToString(fontBytes);

				return String.format("<style>\n" + "@font-face {\n" + "    font-family: 'Ubuntu';\n" +
														 "    src: url(data:font/ttf;base64,%s) format('truetype');\n" + "    font-weight: normal;\n" +
														 "    font-style: normal;\n" + "}\n" + ".ubuntu-text {\n" + "    font-family: 'Ubuntu', sans-serif;\n" +
														 "}\n" + "</style>\n", base64Font);
			}
		} catch (Exception e) {
			LOGGER.error("Error loading Ubuntu font", e);
			return "<style>.ubuntu-text { font-family: sans-serif; }</style>";
		}
	}

	private static void addStationMarker(final String markerId, final String callsign, final String name,
																			 final String gridsquare, final LocalDateTime qsoDate, final String received,
																			 final String color, final String image) {

		final StringBuilder labelBuilder = new StringBuilder();
		labelBuilder.append(getFontStyle());
		labelBuilder.append("<div class=\"ubuntu-text\">");
		labelBuilder.append("<h2>").append(escapeHtml(callsign)).append("</h2>");
		
		if (name != null && !name.isBlank()) {
			labelBuilder.append("<h3>").append(escapeHtml(name.toUpperCase())).append("</h3>");
		}

		if (image != null) {
			labelBuilder.append("<img src=\"").append(escapeHtml(image)).append("\" width=\"305px\" />");
		}

		if (qsoDate != null) {
			labelBuilder.append("<br />").append(TimeUtils.getFormattedRecentDates(qsoDate));
		}

		if (ValidUtils.getIfPresent(received) != null) {
			labelBuilder.append("<br />").append(I18NUtils.get("log.received")).append(" ").append(escapeHtml(received));
		}

		labelBuilder.append("</div>");

		// Sanity check
		if (!gridsquare.isEmpty()) {
			double[] coord = GeoUtils.maidenheadToLatLon(gridsquare);
			addMarker(coord[0], coord[1], labelBuilder.toString(), color, markerId);
		}
	}

	public static void addXotaMarker(final String ref, final String name, final double lat, final double lon) {
		final StringBuilder labelBuilder = new StringBuilder();
		labelBuilder.append(getFontStyle());
		labelBuilder.append("<div class=\"ubuntu-text\">");
		labelBuilder.append("<h2>").append(escapeHtml(ref)).append("</h2>");

		if (name != null && !name.isBlank()) {
			labelBuilder.append("<h3>").append(escapeHtml(name.toUpperCase())).append("</h3>");
		}

		labelBuilder.append("</div>");

		// The marker id is the reference itself and is not recorded in markers, so removal and
		// selection must pass the same reference.
		addMarker(lat, lon, labelBuilder.toString(), "#5C0905", ref);
	}

	public static void removeXotaMarker(final String markerId) {
		// Sanity check
		if (markerId != null) {
			removeMarker(markerId);
		}
	}

	public static void deselectXotaMarker(final String markerId) {
		// Sanity check
		if (markerId != null) {
			deselectMarker(markerId);
		}
	}

	public static void selectXotaMarker(final String markerId) {
		// Sanity check
		if (markerId != null) {
			selectMarker(markerId);
		}
	}

	/**
	 * Adds a target station's marker to the map.
	 *
	 * @param callsign   The callsign of the target station.
	 * @param gridsquare The Maidenhead grid square of the target station.
	 * @param name       The name of the target station operator.
	 * @param image      The image associated with the target station.
	 */
	public static void addTargetMarker(final String callsign, final String gridsquare, final String name, final String image) {
		final StringBuilder labelBuilder = new StringBuilder();
		labelBuilder.append(getFontStyle());
		labelBuilder.append("<div class=\"ubuntu-text\">");
		labelBuilder.append("<h2>").append(escapeHtml(callsign)).append("</h2>");

		if (name != null && !name.isBlank()) {
			labelBuilder.append("<h3>").append(escapeHtml(name.toUpperCase())).append("</h3>");
		}

		if (image != null) {
			labelBuilder.append("<img src=\"").append(escapeHtml(image)).append("\" width=\"305px\" />");
		}

		// Sanity check
		if (!gridsquare.isEmpty()) {
			final double[] coord = GeoUtils.maidenheadToLatLon(gridsquare);
			// The target marker's id is its callsign and is not recorded in markers.
			addMarker(coord[0], coord[1], labelBuilder.toString(), targetColor, callsign);
		}
	}

	/**
	 * Deselects a marker from the map.
	 *
	 * @param markerId The ID of the marker to be deselected.
	 */
	public static void deselectMarker(final String markerId) {
		// Properly escape the markerId for JavaScript
		String script = String.format("deselectMarker('%s');", escapeJavaScript(markerId));
		executeJavaScript(script, "Deselect marker");
	}

	/**
	 * Selects a marker to be displayed on the map.
	 *
	 * @param markerId The ID of the marker to be selected.
	 */
	public static void selectMarker(final String markerId) {
		// Properly escape the markerId for JavaScript
		String script = String.format("selectMarker('%s');", escapeJavaScript(markerId));
		executeJavaScript(script, "Select marker");
	}

	/**
	 * Removes all markers from the map.
	 */
	public static void removeAllMarkers() {
		// The Java map is cleared at once, even if the script itself is still queued.
		markers.clear();
		executeJavaScript("removeAllMarkers();", "Remove all markers");
	}

	/**
	 * Removes a single marker from the map.
	 *
	 * @param markerId The ID of the marker to be removed.
	 */
	public static void removeMarker(final String markerId) {
		// Properly escape the markerId for JavaScript
		String script = String.format("removeMarker('%s');", escapeJavaScript(markerId));
		executeJavaScript(script, "Remove marker");
	}

	/**
	 * Adds a marker to the map.
	 *
	 * @param latitude  The latitude of the marker.
	 * @param longitude The longitude of the marker.
	 * @param popupText The text to display in the marker's popup.
	 * @param color     The color of the marker.
	 * @param markerId  The ID of the marker.
	 */
	private static void addMarker(final double latitude, final double longitude, final String popupText,
																final String color, final String markerId) {
		// Properly escape all strings for JavaScript
		String script = String.format(Locale.ROOT, "addMarker(%f, %f, '%s', '%s', '%s');", latitude, longitude,
			escapeJavaScript(popupText), escapeJavaScript(color), escapeJavaScript(markerId));
		executeJavaScript(script, "Add marker");
	}

	/**
	 * Executes JavaScript in the WebEngine on the JavaFX Application Thread.
	 * Queues operations if map is not ready yet.
	 *
	 * @param script The JavaScript code to execute.
	 * @param operation The description of the operation for logging.
	 */
	private static void executeJavaScript(final String script, final String operation) {
		if (engine == null) {
			LOGGER.error("WebEngine is null for operation: {}", operation);
			return;
		}

		// If map is not ready, queue the operation
		if (!mapReady) {
			LOGGER.debug("Queueing operation until map is ready {}", operation);
			pendingOperations.offer(() -> executeJavaScriptDirect(script, operation));
			return;
		}

		// Execute directly if we're on JavaFX thread, otherwise schedule it
		if (Platform.isFxApplicationThread()) {
			executeJavaScriptDirect(script, operation);
		} else {
			Platform.runLater(() -> executeJavaScriptDirect(script, operation));
		}
	}

	/**
	 * Direct JavaScript execution without queueing - called from JavaFX thread
	 */
	private static void executeJavaScriptDirect(final String script, final String operation) {
		try {
			// Double-check we're on JavaFX thread
			if (!Platform.isFxApplicationThread()) {
				LOGGER.error("executeJavaScriptDirect called from wrong thread for operation: " + operation);
				return;
			}

			// Verify engine state again
			if (engine.getLoadWorker().getState() != Worker.State.SUCCEEDED) {
				LOGGER.error("WebEngine not in SUCCEEDED state for operation: {}", operation);
				return;
			}

			// Add timing for debugging
			long startTime = System.currentTimeMillis();
			engine.executeScript(script);
			long duration = System.currentTimeMillis() - startTime;

			LOGGER.debug("Successfully executed " + operation + " in " + duration + "ms");

			// Log if script took too long (might indicate performance issue)
			if (duration > 1000) {
				LOGGER.warn("Slow JavaScript operation detected: " + operation + " took " + duration + "ms");
			}

		} catch (Exception e) {
			// Failures are logged with the full script and never rethrown, so callers cannot tell
			// whether the map changed.
			LOGGER.warn("JavaScript execution failed for operation: " + operation +
				", Script: " + script, e);
		}
	}

	/**
	 * Escapes a string for safe insertion into JavaScript string literals.
	 * Prevents JavaScript injection by escaping backslashes, quotes, newlines, carriage returns and tabs.
	 * 
	 * @param input The string to escape.
	 * @return The escaped string safe for JavaScript insertion.
	 */
	private static String escapeJavaScript(String input) {
		if (input == null) {
			return "";
		}
		
		// Backslashes must be doubled before any other replacement; done later, the backslash
		// added for a quote would itself be doubled, so "it's" would become "it\\'s" and end the
		// literal early.
		return input
			.replace("\\", "\\\\") // Escape backslashes first
			.replace("'", "\\'")   // Escape single quotes
			.replace("\"", "\\\"") // Escape double quotes
			.replace("\n", "\\n")  // Escape newlines
			.replace("\r", "\\r")  // Escape carriage returns
			.replace("\t", "\\t"); // Escape tabs
	}

	/**
	 * Generates a unique identifier for a marker or line on the map.
	 *
	 * @return A unique string identifier generated using a UUID.
	 */
	private static String generateMarkerId() {
		// A random UUID holds only hex digits and hyphens, so JavaScript escaping leaves it
		// unchanged.
		return UUID.randomUUID().toString();
	}
}
