/*
 * Fetches notices from a remote endpoint, stores new ones as announcements and acts on stored
 * ones. The static getNotices(String) starts a background task that checks reachability and builds
 * an instance. That instance signs the request with a time-based HMAC passkey, posts it and parses
 * the JSON reply into ServerNotice objects. New notices are saved, and the full list goes to the
 * app controller on the JavaFX thread. Stored PREFER announcements are written into preferences by
 * applyNextPrefer, SHOW ones are gated by canIShow, and each action is recorded through
 * updateActionedStatus.
 */
package uk.co.ralsavik.picondo.model.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javafx.concurrent.Task;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.country.CountryLookup;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Announcement;
import uk.co.ralsavik.picondo.model.entity.Country;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.pojo.ServerNotice;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;

public class NoticeUtils {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Used only by the instance getNotices; the static methods don't read these.
     */
    private final String endpointUrl;
    private final String callsign;

    /**
     * Condition names that canIShow recognises in a notice's comma-separated name list.
     */
    public enum Name { UNTIL, COUNTRY_CODE }
    /**
     * PREFER notices change preferences through applyNextPrefer; SHOW notices are displayed
     * subject to canIShow.
     */
    public enum Context { SHOW, PREFER}
    public enum Severity { LOW, NORMAL, HIGH }
    /**
     * Status names recorded against an announcement once it has been handled.
     */
    public enum Status { SHOWN, APPLIED, OMITTED }
    /**
     * Value types applyNextPrefer can convert; an announcement of any other type stores nothing.
     */
    public enum Type { STRING, BOOLEAN, INTEGER, LONG }

    public NoticeUtils(String endpointUrl, String callsign) {
        this.endpointUrl = endpointUrl;
        this.callsign = callsign;
    }

    /**
     * Rethrows a SQLException as an unchecked AppException, so callers need no throws clause.
     */
    public static void updateActionedStatus(long id, Integer actioned, String status) {
        try {
            Access.getAnnouncementAccess().updateActionedStatus(id, actioned, status);
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    /**
     * Counts actions starting from one: null (never actioned) gives 1, and 3 gives 4.
     */
    public static int getNextActionedValue(Integer actioned) {
        if(actioned == null) { return 1; }
        return actioned + 1;
    }

    /**
     * Writes each pending PREFER announcement's name and value into preferences, converted by its
     * type. A BOOLEAN value other than "true" (ignoring case) stores false. An INTEGER or LONG
     * value that doesn't parse throws NumberFormatException, which stops the loop and leaves later
     * announcements unmarked.
     */
    public static void applyNextPrefer() {
        List<Announcement> announces = findAllNextByContext(Context.PREFER.name());

        for(Announcement announcement : announces) {
            String name = announcement.getServerNotice().getName();
            String value = announcement.getServerNotice().getValue();
            String type = announcement.getServerNotice().getType();

            if(type.equals(Type.STRING.name())) {
                PreferUtils.put(name, value);
            } else if(type.equals(Type.BOOLEAN.name())) {
                PreferUtils.put(name, Boolean.valueOf(value));
            } else if(type.equals(Type.INTEGER.name())) {
                PreferUtils.put(name, Integer.valueOf(value));
            } else if(type.equals(Type.LONG.name())) {
                PreferUtils.put(name, Long.valueOf(value));
            }

            // Runs for every announcement, so one with an unrecognised type is still marked
            // APPLIED and counted even though nothing was stored.
            updateActionedStatus(announcement.getId(), NoticeUtils.getNextActionedValue(announcement.getActioned()), NoticeUtils.Status.APPLIED.name());
        }
    }

    /**
     * Decides whether a notice may be shown. Only SHOW notices with a non-blank name are tested;
     * everything else returns true. The name and value fields are parallel comma lists matched by
     * position, so names "UNTIL,COUNTRY_CODE" need values of an ISO date followed by a country
     * code. The first failing condition returns false.
     */
    public static boolean canIShow(ServerNotice notice) {
        if(notice.getContext().equals(Context.SHOW.name())) {
            if(notice.getName() != null && !notice.getName().isBlank()) {
                String[] names = notice.getName().split(",");
                String[] values = notice.getValue().split(",");

                int count = 0;

                for(String n: names) {
                    if(n.equals(Name.UNTIL.name())) {
                        // The notice stays visible through the given UTC date and is hidden from
                        // the next day on.
                        if(LocalDate.now(ZoneOffset.UTC).isAfter(LocalDate.parse(values[count]))) {
                            return false;
                        }
                    } else if(n.equals(Name.COUNTRY_CODE.name())) {
                        // Looks up the country of the STATION_CALLSIGN preference; an unknown
                        // country or a different code hides the notice.
                        CountryLookup countryLookup = new CountryLookup();
                        Country country = countryLookup.lookupCountry(PreferUtils.get("STATION_CALLSIGN"));

                        if(country == null || !country.getCode().equals(values[count])) {
                            return false;
                        }
                    }

                    // The position advances for unrecognised names too, so each name keeps its own
                    // value. A value list shorter than the name list throws
                    // ArrayIndexOutOfBoundsException when a recognised name past its end is
                    // reached.
                    count++;
                }
            }
        }

        return true;
    }

    /**
     * Returns the next announcement for a context as chosen by the announcement access layer,
     * wrapping a SQLException in AppException.
     */
    public static Announcement findNextByContext(String context) {
        try {
            return Access.getAnnouncementAccess().findNextByContext(context);
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    /**
     * List form of findNextByContext, with the same SQLException wrapping.
     */
    public static List<Announcement> findAllNextByContext(String context) {
        try {
            return Access.getAnnouncementAccess().findAllNextByContext(context);
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    /**
     * Generate passkey with HMAC-SHA256 using rotating secret key
     */
    private String generatePasskey() {
        try {
            // The passkey is the Unix time in seconds, an underscore, and the HMAC-SHA256 of that
            // decimal timestamp keyed with the current rotating key. The same key and second
            // always give the same passkey.
            String secretKey = RotatingKeyUtils.getCurrentSecretKey();
            long timestamp = System.currentTimeMillis() / 1000L;

            // Create HMAC-SHA256
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKeySpec = new SecretKeySpec(
                    secretKey.getBytes(StandardCharsets.UTF_8),
                    "HmacSHA256"
            );
            mac.init(secretKeySpec);

            // Generate HMAC of timestamp
            byte[] hashBytes = mac.doFinal(String.valueOf(timestamp).getBytes(StandardCharsets.UTF_8));

            // Convert to hex string (this is the hash portion)
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Masking with 0xff turns the signed byte into 0 to 255, and the zero pad keeps
                // two digits per byte: 0x0A becomes "0a". A 32-byte digest therefore gives 64 hex
                // characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }

            // Format: timestamp_hash
            return timestamp + "_" + hexString;

        } catch (Exception e) {
            LOGGER.error("Error generating passkey: {}", e.getMessage());
            // Any failure, such as a missing algorithm or an unusable key, is logged and rethrown
            // unchecked, so getNotices fails before any request is sent.
            throw new RuntimeException("Error generating passkey: " + e.getMessage(), e);
        }
    }

    /**
     * Sends a POST request to API bearing JSON request body and returns list of server notices.
     *
     * @return List of server notices
     * @throws Exception if request fails
     */
    public List<ServerNotice> getNotices() throws Exception {
        // A fresh passkey is made on every call, so it always carries the current timestamp.
        String passkey = generatePasskey();

        // Build JSON request body
        String jsonPayload = String.format("""
            {
                "callsign": "%s",
                "passkey": "%s",
                "version": "%s"
            }
            """,
                this.callsign,
                passkey,
                App.APP_VERSION_PART
        );

        LOGGER.debug("Requesting notices from: {}", this.endpointUrl);

        // Try-with-resources closes the client. Connections get 10 seconds to open, and each
        // request 30 seconds to complete.
        try (HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build()) {

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(this.endpointUrl))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("Accept", "application/json")
                    .header("User-Agent", "Picondo/" + App.APP_VERSION_PART)
                    .POST(HttpRequest.BodyPublishers.ofString(jsonPayload,
                            StandardCharsets.UTF_8))
                    .timeout(Duration.ofSeconds(30))
                    .build();

            HttpResponse<String> response = client.send(request,
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

            LOGGER.debug("Response Status: {}", response.statusCode());
            LOGGER.debug("Response Body: {}", response.body());

            // Handle response based on status code
            if (response.statusCode() == 401) {
                // A 401 gets its own message, and any other status besides 200 is reported with
                // its code; only a 200 reaches parsing.
                throw new AppException("Unauthorized: Invalid or expired passkey. This usually indicates a system clock sync issue.");
            } else if (response.statusCode() != 200) {
                throw new AppException("Server returned error status: " + response.statusCode());
            }

            return parseNoticesResponse(response.body());
        }
    }

    /**
     * Parses JSON response and returns list of server notices.
     * Expects a "success" flag, an optional "error" message and a "notices" array.
     */
    private List<ServerNotice> parseNoticesResponse(String jsonResponse)
            throws AppException {
        // Returns an empty list when "notices" is missing or isn't an array.
        List<ServerNotice> notices = new ArrayList<>();

        try {
            JsonNode root = OBJECT_MAPPER.readTree(jsonResponse);

            // Check if response indicates success
            if (!root.has("success") || !root.get("success").asBoolean()) {
                String error = root.has("error")
                        ? root.get("error").asText()
                        : "Unknown error";
                // The catch below wraps this exception, so callers see an AppException whose
                // message begins "Failed to parse server response: Server returned error:".
                throw new Exception("Server returned error: " + error);
            }

            // Get notices array
            if (root.has("notices")) {
                JsonNode noticesArray = root.get("notices");

                if (noticesArray.isArray()) {
                    for (JsonNode noticeNode : noticesArray) {
                        // Each element is written back to JSON text because ServerNotice.load
                        // takes a string.
                        String noticeJson = OBJECT_MAPPER.writeValueAsString(noticeNode);
                        ServerNotice notice = ServerNotice.load(noticeJson);
                        notices.add(notice);
                    }
                }
            }

            LOGGER.info("Retrieved {} notices from server", notices.size());

        } catch (Exception e) {
            LOGGER.error("Error parsing notices response", e);
            throw new AppException("Failed to parse server response: " + e.getMessage(), e);
        }

        return notices;
    }

    /**
     * Runs the cleanup on a virtual thread and returns at once. A SQLException ends that thread
     * with an AppException the caller never sees.
     */
    public static void deleteIfManyOldExist() {
        Thread.startVirtualThread(() -> {
            try {
                Access.getAnnouncementAccess().deleteIfManyOldExist();
            } catch (SQLException e) {
                throw new AppException(e);
            }
        });
    }

    /**
     * Fetches notices in the background and hands them to the app controller. The reachability
     * check targets the TEST_URL remote, not the notice endpoint itself. If that check fails, the
     * task returns null and setNotices receives null.
     */
    public static void getNotices(String callsign) {
        String endpoint = PreferUtils.get("NOTICE_URL", "https://www.notice-host.example/picondo/get_notices.php");

        Task<List<ServerNotice>> task = new Task<>() {
            @Override
            protected List<ServerNotice> call() throws Exception {
                List<ServerNotice> notices = null;

                if (NetworkUtils.isReachable(NetworkUtils.Remote.RALSAVIK)) {
                    NoticeUtils client = new NoticeUtils(endpoint, callsign);
                    notices = client.getNotices();

                    // A notice whose identifier already exists is not stored again, but every
                    // notice received is still returned to the controller.
                    for(ServerNotice n : notices){
                        Announcement a = new Announcement(n);
                        boolean exists = Access.getAnnouncementAccess().existsByIdentifier(a.getIdentifier());

                        if(!exists) {
                            Access.getAnnouncementAccess().create(a);
                        }
                    }
                }

                return notices;
            }
        };

        // Set up completion handler (called on JavaFX thread)
        task.setOnSucceeded(event -> {
            try {
                // This handler runs only after the task has succeeded, so get returns the result
                // without blocking. If call threw, the task ends in a failed state and this
                // handler doesn't run.
                List<ServerNotice> notices = task.get();
                ControllerRegistry.getInstance().getAppController().setNotices(notices);
            } catch (InterruptedException | ExecutionException e) {
                throw new AppException(e);
            }
        });

        // Start background thread
        new Thread(task, "Picondo Notice Thread").start();
    }
}
