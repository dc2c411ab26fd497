package uk.co.ralsavik.picondo.model.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dao.DbTestData;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * The API server as the program starts it: ApiController on 127.0.0.1:7373 with the stored key.
 */
class ApiControllerTest {

    /**
     * The port is fixed, not chosen for each run.
     */
    private static final String BASE = "http://127.0.0.1:7373/api/";
    /**
     * Callsign of the one QSO logged in logAQso.
     */
    private static final String CALL = DbTestData.call("K1");
    /**
     * One client shared by all tests; it carries no key of its own, and each call sets the header.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String key;

    private ApiController controller;

    @BeforeAll
    static void logAQso() throws Exception {
        DbTestData.setUpDatabase();
        // Generated and stored before any controller starts, so every controller finds the same
        // key.
        key = ApiConfiguration.generateApiKey();
        PreferUtils.put("API_KEY", key);
        // The QSO is logged into logbook 1.
        Access.getQSOAccess().create(DbTestData.qso(CALL).build(), 1L);
    }

    @BeforeEach
    void start() {
        // A new server for each test; stop shuts it down so the next test can bind the same port.
        controller = new ApiController();
        controller.initialize();
    }

    @AfterEach
    void stop() {
        controller.shutdown();
    }

    @Test
    void healthIsOpenAndQsosNeedTheKey() throws Exception {
        assertEquals(200, get("health", null).statusCode());

        // The lowercase path checks that the callsign lookup ignores case.
        HttpResponse<String> found = get("qsos/callsign/" + CALL.toLowerCase(), key);
        assertEquals(200, found.statusCode());
        // The body carries a count, which must be exactly 1 here.
        assertTrue(found.body().contains("\"count\":1"), found.body());
        assertTrue(found.body().contains(CALL), found.body());
        String day = DbTestData.day().toString();
        // The start and end date are the same day, the day of the test QSO, and the range must
        // still include it.
        HttpResponse<String> onBand = get("qsos/band/20m?startDate=" + day + "&endDate=" + day, key);
        assertTrue(onBand.body().contains(CALL), onBand.body());

        // The same route without the header is refused.
        assertEquals(401, get("qsos/callsign/" + CALL, null).statusCode());
    }

    @Test
    void pastTheRateLimitTheServerAsksToRetryLater() throws Exception {
        // The first 100 requests from this address must all pass.
        for (int i = 0; i < 100; i++) {
            assertEquals(200, get("health", null).statusCode());
        }
        // The next one is refused with 429.
        HttpResponse<String> limited = get("health", null);
        assertEquals(429, limited.statusCode());
        // Retry-After must hold whole seconds between 1 and 60.
        long retryAfter = Long.parseLong(limited.headers().firstValue("Retry-After").orElseThrow());
        assertTrue(retryAfter > 0 && retryAfter <= 60, "Retry-After " + retryAfter);
    }

    @Test
    void anAddressIsBlockedAfterFiveWrongKeys() throws Exception {
        // Five wrong keys in a row are each refused with 401.
        for (int i = 0; i < 5; i++) {
            assertEquals(401, get("qsos/callsign/" + CALL, "wrong").statusCode());
        }
        // After those, even the right key gets 403: the block follows the address, not the key.
        assertEquals(403, get("qsos/callsign/" + CALL, key).statusCode());
    }

    @Test
    void aLoggedQsoReachesAWebSocketClient() throws Exception {
        CompletableFuture<String> received = new CompletableFuture<>();
        // The listener completes the future with the first text frame; later frames leave it
        // unchanged, because complete only succeeds once.
        WebSocket socket = CLIENT.newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:7373/api/events?apiKey=" + key), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        received.complete(data.toString());
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        try {
            // the server registers the client just after the handshake, so log until it arrives
            for (int i = 0; i < 50 && !received.isDone(); i++) {
                controller.onQSOLogged(DbTestData.qso(CALL).build());
                Thread.sleep(100);
            }
            // By this point the future is usually complete; the short wait only covers an event
            // still in flight.
            String event = received.get(1, TimeUnit.SECONDS);
            assertTrue(event.contains(CALL), event);
        } finally {
            // Closed in finally, so a failing assertion still ends the socket.
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(5, TimeUnit.SECONDS);
        }
    }

    /**
     * A null apiKey sends no X-API-Key header at all.
     */
    private static HttpResponse<String> get(String path, String apiKey) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE + path));
        if (apiKey != null) {
            request.header("X-API-Key", apiKey);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
