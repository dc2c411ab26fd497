package uk.co.ralsavik.picondo.model.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class NetworkUtils {

    public enum Remote {
        LOTW("https://lotw.arrl.org"),
        QRZ_LOG("https://logbook.qrz.com/api"),
        QRZ_XML("https://xmldata.qrz.com"),
        CLUBLOG("https://clublog.org"),
        NOAA_3DAY("https://services.swpc.noaa.gov/text/3-day-forecast.txt"),
        NOAA_WWV("https://services.swpc.noaa.gov/text/wwv.txt"),
        RALSAVIK("https://www.notice-host.example/test.txt");

        private String url;

        Remote(String url) { this.url = url; }
        public String getUrl() { return this.url; }
    }

    public static boolean isReachable(Remote rmt) {
        return isReachable(rmt.getUrl());
    }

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
