/*
 * Talks to the QRZ XML lookup service and the QRZ logbook API over HTTP: it gets a session key,
 * looks up callsign and DXCC records, and uploads single QSOs as ADIF. authenticate first checks
 * an in-memory cache keyed by username and password, and calls makeRequest only when there is no
 * entry or the entry is more than two hours old. Lookups send the returned key as the s parameter.
 * Every XML-service call goes through makeRequest, which holds one lock per instance, so these
 * requests run one at a time. Responses are read by plain substring search for tags. submitQSO
 * opens its own POST connection and does not take that lock.
 */
package uk.co.ralsavik.picondo.model.qrz;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.adif.ADIFWriter;
import uk.co.ralsavik.picondo.model.adif.ADIFWriterService;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.CryptoUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.TimeUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.data.QSOData;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * QRZService - Java XML Access to QRZ Callsign XML Database
 * <p>
 * Uses QRZ XML access to authenticate and process via QRZ API.
 *
 */
public class QRZServiceManager implements QRZService {

    /**
     * Default endpoints, each passed to PreferUtils.get as the second argument next to a
     * preference key, so a stored preference can replace the address.
     */
    private static final String BASE_URL = "https://xmldata.qrz.com/xml/current/";
    private static final String QRZ_LOGBOOK_URL = "https://logbook.qrz.com/api";

    /**
     * Millisecond limits set only on the connections that makeRequest opens.
     */
    private static final int CONNECT_TIMEOUT = 10000; // 10 seconds
    private static final int READ_TIMEOUT = 15000;    // 15 seconds

    private static final Logger LOGGER = LogManager.getLogger();

    // Caching: Store both session key and timestamp
    private final ConcurrentHashMap<String, CachedSession> sessionCache = new ConcurrentHashMap<>();

    // Serialises network requests
    private final ReentrantLock networkLock = new ReentrantLock();


    /**
     * Cached session with expiration tracking
     */
    private static class CachedSession {
        /**
         * The key and the time it was cached; both are final, so an entry is refreshed by
         * replacing it, never by changing it.
         */
        final String sessionKey;
        final long timestamp;

        /**
         * The age is counted from when the key was stored here, not from when the server issued
         * it.
         */
        CachedSession(String sessionKey) {
            this.sessionKey = sessionKey;
            this.timestamp = System.currentTimeMillis();
        }

        /**
         * The comparison is strict: an entry cached at t is still valid at t + 7,200,000 ms and
         * has expired at t + 7,200,001 ms.
         */
        boolean isExpired() {
            // Refresh cached sessions after 2 hours
            return System.currentTimeMillis() - timestamp > TimeUnit.HOURS.toMillis(2);
        }
    }

    /**
     * Invalidate cached session for a user
     */
    public void invalidateSession(String username, String password) {
        // Must build the key exactly as authenticate does, or the remove finds nothing and the old
        // key keeps being served until it expires.
        String cacheKey = username + ":" + password;
        sessionCache.remove(cacheKey);
        LOGGER.debug("Invalidated cached session for user: {}", username);
    }

    /**
     * Authenticate with QRZ and get session
     */
    @Override
    public Session authenticate(String username, String password, String agent)
            throws QRZException, IOException {

        // Check cache first
        String cacheKey = username + ":" + password;
        // A hit returns a Session that holds only the key; count, subExp, gmTime and message are
        // null. isValid is still true, because error is null.
        CachedSession cached = sessionCache.get(cacheKey);
        if (cached != null && !cached.isExpired()) {
            return new Session(cached.sessionKey, null, null, null, null, null);
        }

        // Build authentication URL
        StringBuilder params = new StringBuilder();
        // The XML service takes parameters separated by ";" rather than "&". Each value is
        // encoded, so a ";" inside a password arrives as "%3B" and cannot split the query.
        params.append("username=").append(urlEncode(username));
        params.append(";password=").append(urlEncode(password));

        // The agent parameter is optional; a null or blank agent is left out instead of being sent
        // empty.
        if (agent != null && !agent.trim().isEmpty()) {
            params.append(";agent=").append(urlEncode(agent));
        }

        // makeRequest throws on a non-200 status, and parseSessionResponse throws when the body
        // has an error tag. A response with no Key tag still comes back as a Session with a null
        // key, and that Session fails isValid.
        String response = makeRequest(params.toString());
        Session session = parseSessionResponse(response);

        // Cache successful authentication
        if (session != null && session.getSessionKey() != null) {
            // Only a response that carries a key is cached; put replaces any expired entry under
            // the same key.
            sessionCache.put(cacheKey, new CachedSession(session.getSessionKey()));
            LOGGER.info("QRZ session authenticated successfully for user: {}", username);
        }

        return session;
    }

    /**
     * Submit QSO to QRZ
     *
     * @param qso
     * @param qsoData
     * @throws QRZException
     * @throws IOException
     * @throws AppException
     */
    public void submitQSO(QSO qso, QSOData qsoData) throws QRZException, IOException, AppException {
        // When ValidUtils.getIfPresent yields null for the stored API key, the method returns
        // quietly: nothing is uploaded and nothing is thrown.
        String qrzEncodedData = PreferUtils.get("QRZ_API_KEY");
        if (ValidUtils.getIfPresent(qrzEncodedData) == null) {
            return;
        }

        // Generate ADIF record
        ADIFWriterService adifWriter = new ADIFWriter();
        // The writer takes a list, so the single QSO is wrapped in a one-element list.
        List<QSO> qsos = new ArrayList<>();
        qsos.add(qso);
        String adif = adifWriter.writeToString(qsos);

        CryptoUtils cryptoUtils = new CryptoUtils();
        String apiKey;
        try {
            // The stored key is decrypted with the APP_HASHCODE preference. Any failure is
            // rethrown as AppException, which keeps the message and the cause.
            apiKey = cryptoUtils.decrypt(qrzEncodedData, PreferUtils.get("APP_HASHCODE"));
        } catch (Exception e) {
            throw new AppException(e.getMessage(), e);
        }

        // Prepare POST data
        Map<String, String> postData = new HashMap<>();
        // A HashMap is used, so the order of the three pairs in the body follows hash iteration,
        // not the order in which they are put here.
        postData.put("KEY", apiKey);
        postData.put("ACTION", "INSERT");
        postData.put("ADIF", adif);

        // Build POST parameters
        StringBuilder postDataStr = new StringBuilder();
        // Builds an application/x-www-form-urlencoded body: pairs joined by "&", and keys and
        // values encoded as UTF-8. This differs from the ";" form used by makeRequest.
        for (Map.Entry<String, String> entry : postData.entrySet()) {
            if (!postDataStr.isEmpty()) {
                postDataStr.append("&");
            }
            postDataStr.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
            postDataStr.append("=");
            postDataStr.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
        }

        // Create connection
        URL url = URI.create(PreferUtils.get("QRZ_LOGBOOK_URL", QRZ_LOGBOOK_URL)).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("User-Agent", "QRZQSOUploader/1.0");
        // HttpURLConnection lets getOutputStream be called only after doOutput is set to true;
        // otherwise the call throws.
        conn.setDoOutput(true);

        // Send POST data
        try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
            // writeBytes keeps only the low byte of each char. Nothing is lost, because URL
            // encoding has already turned the body into ASCII.
            wr.writeBytes(postDataStr.toString());
            wr.flush();
        }

        // Read response
        StringBuilder response = new StringBuilder();
        // Reads with the platform default charset and joins lines with no separator. An HTTP error
        // status makes getInputStream throw IOException, so such failures never reach the RESULT
        // check.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }

        // Parse response
        String responseStr = response.toString().toUpperCase();
        if (responseStr.contains("RESULT=OK")) {
            // The date in the message comes from qsoData, not from the uploaded QSO.
            LOGGER.debug("[QRZ] QSO with {} on {} - Successful upload", qso.getCall(), TimeUtils.getFormattedRecentDates(qsoData.getDateTime()));
        } else {
            LOGGER.error("[QRZ] QSO with {} on {} - Failed upload: {}", qso.getCall(), TimeUtils.getFormattedRecentDates(qsoData.getDateTime()), responseStr);
            throw new QRZException(MessageFormat.format("[QRZ] QSO with {0} on {1} - Failed upload: {2}", qso.getCall(), TimeUtils.getFormattedRecentDates(qsoData.getDateTime()), responseStr));
        }
    }

    /**
     * Lookup callsign information
     */
    @Override
    public Callsign lookupCallsign(String sessionKey, String callsign)
            throws QRZException, IOException {

        // Both values are URL-encoded, and the pair is separated by ";" as authenticate does.
        String params = "s=" + urlEncode(sessionKey) + ";callsign=" + urlEncode(callsign);
        String response = makeRequest(params);

        // Check for session timeout error
        if (isSessionTimeout(response)) {
            LOGGER.warn("QRZ session has expired for callsign lookup: {}", callsign);
            throw new QRZSessionTimeoutException("Session timeout - please re-authenticate");
        }

        return parseCallsignResponse(response);
    }

    /**
     * Lookup DXCC information
     */
    @Override
    public DXCC lookupDXCC(String sessionKey, String dxccCode)
            throws QRZException, IOException {

        // Same query shape as lookupCallsign, with a dxcc parameter instead of callsign.
        String params = "s=" + urlEncode(sessionKey) + ";dxcc=" + urlEncode(dxccCode);
        String response = makeRequest(params);

        // Check for session timeout error
        if (isSessionTimeout(response)) {
            LOGGER.warn("QRZ session has expired for DXCC lookup: {}", dxccCode);
            throw new QRZSessionTimeoutException("Session timeout - please re-authenticate");
        }

        return parseDXCCResponse(response);
    }

    /**
     * Custom exception for session timeout
     */
    public static class QRZSessionTimeoutException extends QRZException {
        /**
         * Extends QRZException, so handlers that catch QRZException also catch a timeout.
         */
        public QRZSessionTimeoutException(String message) {
            super(message);
        }
    }

    /**
     * Check if response indicates session timeout
     */
    private boolean isSessionTimeout(String xml) {
        // A null body counts as no timeout. For any other body, the whole text is searched without
        // regard to case, so "<Error>Session Timeout</Error>" matches. Other error texts are left
        // to the parsers.
        if (xml == null) {
            return false;
        }
        String lower = xml.toLowerCase();
        return lower.contains("session timeout") ||
                lower.contains("invalid session key") ||
                lower.contains("session key expired") ||
                lower.contains("session timed out");
    }

    /**
     * HTTP GET request to the QRZ XML service
     */
    protected String makeRequest(String params) throws IOException, QRZException {


        // Use lock to prevent multiple concurrent requests that might overwhelm the server
        networkLock.lock();


        // The try starts right after the lock is taken, so the finally releases it on every exit,
        // including a timeout or an HTTP error.
        try {
            // The parameters are appended after "?" as they are. URI.create throws
            // IllegalArgumentException on characters that are not allowed, which is why callers
            // encode every value.
            URL url = URI.create(PreferUtils.get("QRZ_XML_URL", BASE_URL) + "?" + params).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            // Configure connection
            conn.setRequestMethod("GET");
            // When either limit is reached, SocketTimeoutException propagates as an IOException to
            // the caller.
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestProperty("User-Agent", "QRZ-Java-Client/1.0");
            conn.setRequestProperty("Accept", "application/xml");
            conn.setUseCaches(false); // Disable caching for real-time data

            // Check response code
            int responseCode = conn.getResponseCode();
            // A status other than 200, such as 503, becomes QRZException("HTTP error: 503 " plus
            // the server's reason phrase) before any body is read.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new QRZException("HTTP error: " + responseCode + " " +
                        conn.getResponseMessage());
            }

            // Read response
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {

                StringBuilder response = new StringBuilder(4096); // Pre-allocate buffer
                String line;

                while ((line = reader.readLine()) != null) {
                    // The newline is added back after each line, so a tag split across lines stays
                    // in the text; extractTextBetween trims the extra whitespace.
                    response.append(line).append('\n');
                }

                return response.toString();

            }
        } finally {
            // Always runs, so a failed request never leaves later requests blocked on the lock.
            networkLock.unlock();
        }
    }

    /**
     * Parse session authentication response
     */
    private Session parseSessionResponse(String xml) throws QRZException {
        // Either "<Error>" or "<e>" marks a failure. The Error pair is tried first, then the e
        // pair. If no closing tag is found, the message says "Unknown error".
        if (xml.contains("<Error>") || xml.contains("<e>")) {
            String error = extractTextBetween(xml, "<Error>", "</Error>");
            if (error == null) {
                error = extractTextBetween(xml, "<e>", "</e>");
            }
            throw new QRZException("QRZ Error when parsing session: " + (error != null ? error : "Unknown error"));
        }

        // Each field is an independent search for the first occurrence. A missing tag gives null,
        // not an exception.
        String sessionKey = extractTextBetween(xml, "<Key>", "</Key>");
        String count = extractTextBetween(xml, "<Count>", "</Count>");
        String subExp = extractTextBetween(xml, "<SubExp>", "</SubExp>");
        String gmTime = extractTextBetween(xml, "<GMTime>", "</GMTime>");
        String message = extractTextBetween(xml, "<Message>", "</Message>");
        String error = extractTextBetween(xml, "<Error>", "</Error>");

        return new Session(sessionKey, count, subExp, gmTime, message, error);
    }

    /**
     * Parse callsign information response
     */
    private Callsign parseCallsignResponse(String xml) throws QRZException {
        // Unlike the session and DXCC parsers, this one does not throw on an error body. It logs,
        // posts a status update and returns null, so callers must handle null.
        if (xml.contains("<Error>") || xml.contains("<e>")) {
            String error = extractTextBetween(xml, "<Error>", "</Error>");
            if (error == null) {
                error = extractTextBetween(xml, "<e>", "</e>");
            }
            // Held in an effectively final variable so the lambda below can capture it.
            String txtError = error != null ? error : "Unknown issue";
            LOGGER.error("QRZ response: {}", txtError);
            // The update is queued with Platform.runLater, so the controller is changed on the
            // JavaFX application thread rather than on the network thread.
            Platform.runLater(() -> {
                // Texts that contain "not found" in any case but do not start with exactly "Not
                // found:" show no status at all.
                if (!txtError.toLowerCase().contains("not found")) {
                    ControllerRegistry.getInstance().getLogController()
                            .updateErrorStatus(String.format(I18NUtils.get("log.qrz.error"), ValidUtils.truncatedStatusMessage(txtError)));
                } else if (txtError.startsWith("Not found:")) { // QRZ Callsign not found
                    // Splits on whitespace and takes the last token, so "Not found: TEST1" shows
                    // "TEST1".
                    String[] qrzNotFound = txtError.split("\\s+");
                    ControllerRegistry.getInstance().getLogController()
                            .updateErrorStatus(String.format(I18NUtils.get("log.qrz.not_found"), qrzNotFound[qrzNotFound.length - 1]));
                }
            });

            return null;
        }

        Callsign.Builder builder = new Callsign.Builder();

        // indexOf is case-sensitive and matches the whole tag text, so "<call>" does not match
        // "<Callsign>" and "<name>" does not match "<name_fmt>". Numbers go through parseInteger
        // or parseDouble, so a malformed number becomes null instead of an exception.
        builder.call(extractTextBetween(xml, "<call>", "</call>"))
                .xref(extractTextBetween(xml, "<xref>", "</xref>"))
                .aliases(extractTextBetween(xml, "<aliases>", "</aliases>"))
                .dxcc(parseInteger(extractTextBetween(xml, "<dxcc>", "</dxcc>")))
                .fname(extractTextBetween(xml, "<fname>", "</fname>"))
                .name(extractTextBetween(xml, "<name>", "</name>"))
                .addr1(extractTextBetween(xml, "<addr1>", "</addr1>"))
                .addr2(extractTextBetween(xml, "<addr2>", "</addr2>"))
                .state(extractTextBetween(xml, "<state>", "</state>"))
                .zip(extractTextBetween(xml, "<zip>", "</zip>"))
                .country(extractTextBetween(xml, "<country>", "</country>"))
                .ccode(parseInteger(extractTextBetween(xml, "<ccode>", "</ccode>")))
                .lat(parseDouble(extractTextBetween(xml, "<lat>", "</lat>")))
                .lon(parseDouble(extractTextBetween(xml, "<lon>", "</lon>")))
                .grid(extractTextBetween(xml, "<grid>", "</grid>"))
                .county(extractTextBetween(xml, "<county>", "</county>"))
                .fips(extractTextBetween(xml, "<fips>", "</fips>"))
                .land(extractTextBetween(xml, "<land>", "</land>"))
                .efdate(extractTextBetween(xml, "<efdate>", "</efdate>"))
                .expdate(extractTextBetween(xml, "<expdate>", "</expdate>"))
                .pCall(extractTextBetween(xml, "<p_call>", "</p_call>"))
                .licenseClass(extractTextBetween(xml, "<class>", "</class>"))
                .codes(extractTextBetween(xml, "<codes>", "</codes>"))
                .qslmgr(extractTextBetween(xml, "<qslmgr>", "</qslmgr>"))
                .email(extractTextBetween(xml, "<email>", "</email>"))
                .url(extractTextBetween(xml, "<url>", "</url>"))
                .uViews(parseInteger(extractTextBetween(xml, "<u_views>", "</u_views>")))
                .bio(extractTextBetween(xml, "<bio>", "</bio>"))
                .biodate(extractTextBetween(xml, "<biodate>", "</biodate>"))
                .image(extractTextBetween(xml, "<image>", "</image>"))
                .imageinfo(extractTextBetween(xml, "<imageinfo>", "</imageinfo>"))
                .serial(parseInteger(extractTextBetween(xml, "<serial>", "</serial>")))
                .moddate(extractTextBetween(xml, "<moddate>", "</moddate>"))
                .msa(extractTextBetween(xml, "<MSA>", "</MSA>"))
                .areaCode(extractTextBetween(xml, "<AreaCode>", "</AreaCode>"))
                .timeZone(extractTextBetween(xml, "<TimeZone>", "</TimeZone>"))
                .gmtOffset(parseInteger(extractTextBetween(xml, "<GMTOffset>", "</GMTOffset>")))
                .dst(extractTextBetween(xml, "<DST>", "</DST>"))
                .eqsl(extractTextBetween(xml, "<eqsl>", "</eqsl>"))
                .mqsl(extractTextBetween(xml, "<mqsl>", "</mqsl>"))
                .cqzone(parseInteger(extractTextBetween(xml, "<cqzone>", "</cqzone>")))
                .ituzone(parseInteger(extractTextBetween(xml, "<ituzone>", "</ituzone>")))
                .born(parseInteger(extractTextBetween(xml, "<born>", "</born>")))
                .user(extractTextBetween(xml, "<user>", "</user>"))
                .lotw(extractTextBetween(xml, "<lotw>", "</lotw>"))
                .iota(extractTextBetween(xml, "<iota>", "</iota>"))
                .geoloc(extractTextBetween(xml, "<geoloc>", "</geoloc>"))
                .attn(extractTextBetween(xml, "<attn>", "</attn>"))
                .nickname(extractTextBetween(xml, "<nickname>", "</nickname>"))
                .nameFmt(extractTextBetween(xml, "<name_fmt>", "</name_fmt>"));


        return builder.build();
    }

    /**
     * Parse DXCC information response
     */
    private DXCC parseDXCCResponse(String xml) throws QRZException {
        // Here an error body throws, in contrast to parseCallsignResponse.
        if (xml.contains("<Error>") || xml.contains("<e>")) {
            String error = extractTextBetween(xml, "<Error>", "</Error>");
            if (error == null) {
                error = extractTextBetween(xml, "<e>", "</e>");
            }
            throw new QRZException("QRZ Error when parsing DXCC response: " + (error != null ? error : "Unknown error"));
        }

        // The arguments are positional. dxcc, ituzone and cqzone are parsed as Integer, lat and
        // lon as Double, and the rest stay as raw trimmed text.
        return new DXCC(
                parseInteger(extractTextBetween(xml, "<dxcc>", "</dxcc>")),
                extractTextBetween(xml, "<cc>", "</cc>"),
                extractTextBetween(xml, "<ccc>", "</ccc>"),
                extractTextBetween(xml, "<name>", "</name>"),
                extractTextBetween(xml, "<continent>", "</continent>"),
                parseInteger(extractTextBetween(xml, "<ituzone>", "</ituzone>")),
                parseInteger(extractTextBetween(xml, "<cqzone>", "</cqzone>")),
                extractTextBetween(xml, "<timezone>", "</timezone>"),
                parseDouble(extractTextBetween(xml, "<lat>", "</lat>")),
                parseDouble(extractTextBetween(xml, "<lon>", "</lon>")),
                extractTextBetween(xml, "<notes>", "</notes>")
        );
    }


    /**
     * Extract trimmed text between a start tag and an end tag
     */
    private String extractTextBetween(String text, String startTag, String endTag) {
        // Only the first start tag counts, and the end tag is searched after it. For example, "<a>
        // x </a>" gives start 3 and end 6, so " x " is trimmed to "x". Entities such as "&amp;"
        // are returned undecoded.
        int start = text.indexOf(startTag);
        // A missing start tag or a missing end tag both give null. An empty element such as
        // "<a></a>" gives "", not null.
        if (start == -1) return null;
        start += startTag.length();
        int end = text.indexOf(endTag, start);
        if (end == -1) return null;
        return text.substring(start, end).trim();
    }

    /**
     * @param value INT Value
     * @return INT Value
     */
    private Integer parseInteger(String value) {
        // A null or blank value gives null. "12 " is trimmed to 12. "12.5", or "3000000000", which
        // overflows int, throws NumberFormatException; it is logged and null is returned.
        if (value == null || value.trim().isEmpty()) return null;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Double Conversion
     *
     * @param value Double Value
     * @return Double Value
     */
    private Double parseDouble(String value) {
        // "51.5" gives 51.5. Text that is not a number, such as "abc", is logged and gives null,
        // so one bad coordinate does not stop the parse.
        if (value == null || value.trim().isEmpty()) return null;
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            LOGGER.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Encode URL
     *
     * @param value String (To Encode)
     * @return String (UTF8 Output)
     */
    private String urlEncode(String value) {
        // Encodes as UTF-8: spaces become "+" and ";" becomes "%3B". A null value throws
        // NullPointerException from URLEncoder.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
