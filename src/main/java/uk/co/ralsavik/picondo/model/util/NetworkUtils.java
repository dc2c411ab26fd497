/*
 * Probes whether a remote HTTP service answers. The named endpoints have URLs that preferences can
 * override. isReachable(Remote) resolves the endpoint's URL and passes it to isReachable(String),
 * which sends a single HEAD request.
 */
package uk.co.ralsavik.picondo.model.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class NetworkUtils {

    /**
     * Each constant pairs a preference key with a default URL. getUrl reads the key on every call,
     * so a changed preference takes effect on the next probe.
     */
    public enum Remote {
        LOTW("LOTW_PROBE_URL", "https://lotw.arrl.org"),
        QRZ_LOG("QRZ_LOGBOOK_URL", "https://logbook.qrz.com/api"),
        QRZ_XML("QRZ_XML_PROBE_URL", "https://xmldata.qrz.com"),
        CLUBLOG("CLUBLOG_PROBE_URL", "https://clublog.org"),
        NOAA_3DAY("NOAA_KP_URL", "https://services.swpc.noaa.gov/text/3-day-forecast.txt"),
        NOAA_WWV("NOAA_WWV_URL", "https://services.swpc.noaa.gov/text/wwv.txt"),
        RALSAVIK("TEST_URL", "https://www.notice-host.example/test.txt");

        private String key;
        private String url;

        Remote(String key, String url) { this.key = key; this.url = url; }
        public String getUrl() { return PreferUtils.get(this.key, this.url); }
    }

    public static boolean isReachable(Remote rmt) {
        return isReachable(rmt.getUrl());
    }

    /**
     * Uses 3-second connect and read timeouts and treats any status from 200 to 499 as reachable,
     * so a 404 or 401 still counts. An IOException, whether from a malformed URL in toURL, a
     * timeout or a refused connection, gives false.
     */
    public static boolean isReachable(String urlString) {
        int timeoutMs = 3000;
        try {
            URI uri = URI.create(urlString);
            URL url = uri.toURL();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Accept anything less than 500 (500+ usually indicates server error)
            return (responseCode >= 200 && responseCode < 500);
        } catch (IOException e) {
            return false;
        }
    }
}
