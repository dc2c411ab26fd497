/*
 * Fetches a JSON update notice in the background and, when it describes a release dated after this
 * build, reports it through the log controller's status line with a download link. checkForUpdate
 * does the fetch and the decision; updateUser shows the notice and stores the offered version and
 * a reminder date in preferences. Later checks read those two preferences, so the same version is
 * announced again only once its reminder date has come. Any failure inside the background task is
 * logged and dropped.
 */
package uk.co.ralsavik.picondo.model.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.pojo.OS;
import uk.co.ralsavik.picondo.model.pojo.UpdateNotice;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class UpdateNoticeUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Default endpoint, passed as the fallback to PreferUtils.get so that an UPDATE_URL preference
     * can point the check elsewhere.
     */
    private static final String UPDATE_NOTICE_URL = "https://www.updates.example/picondo/update.json";

    public static void checkForUpdate() {
        // The reachability test runs on the calling thread before any task is scheduled; when it
        // fails, nothing is fetched and no preference changes.
        if (NetworkUtils.isReachable(NetworkUtils.Remote.RALSAVIK)) {
            // runAsync without an executor runs on CompletableFuture's default async executor, so
            // the fetch and any updateUser call happen off the caller's thread.
            CompletableFuture.runAsync(() -> {
                try {
                    URI uri = new URI(PreferUtils.get("UPDATE_URL", UPDATE_NOTICE_URL));
                    URL url = uri.toURL();
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000); // 5 seconds timeout

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    // An empty body ends the check without reading or writing any preference.
                    if (response.isEmpty()) {
                        return;
                    }

                    UpdateNotice updateNotice = UpdateNotice.fromJson(response.toString());
                    // Newness is decided by release date against App.APP_DATE, not by comparing
                    // version strings, so a notice dated the same day as this build is ignored.
                    if (updateNotice.toReleaseDate().isAfter(LocalDate.parse(App.APP_DATE, TimeUtils.customDateFormatter))) {
                        String updateAvail = PreferUtils.get("UPDATE_AVAILABLE");
                        // A version not yet recorded is shown at once. The recorded version is
                        // shown again only when the stored reminder date equals or precedes
                        // today's UTC date. With no stored reminder, it is not repeated.
                        if (updateAvail == null || !updateAvail.equals(updateNotice.getVersion())) {
                            updateUser(updateNotice);
                        } else {
                            String remind = PreferUtils.get("UPDATE_REMIND_DATE", null);
                            if (remind != null) {
                                LocalDate remindDate = LocalDate.parse(remind);
                                if (remindDate.isEqual(LocalDate.now(ZoneOffset.UTC)) || remindDate.isBefore(LocalDate.now(ZoneOffset.UTC))) {
                                    updateUser(updateNotice);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Error checking for updates", e);
                }
            });
        }
    }

    /**
     * Picks the link by OS: the Windows or Linux download URL, or the release page for any other
     * OS. It then records the version and a reminder three days after today's local date, which
     * the next check compares against.
     */
    private static void updateUser(UpdateNotice updateNotice) {
        ControllerRegistry.getInstance().getLogController().updateStatus(
                String.format(I18NUtils.get("log.new_version"), updateNotice.getVersion()));
        OS os = OS.getOS();
        final String linkUrl;
        if (os == OS.WINDOWS) {
            linkUrl = updateNotice.getDownloadUrlWindows();
        } else if (os == OS.LINUX) {
            linkUrl = updateNotice.getDownloadUrlLinux();
        } else {
            linkUrl = updateNotice.getReleaseUrl();
        }
        ControllerRegistry.getInstance().getLogController().updateStatusLink("Download Now", linkUrl);

        PreferUtils.put("UPDATE_AVAILABLE", updateNotice.getVersion());
        LocalDate remindDate = LocalDate.now().plusDays(3);
        PreferUtils.put("UPDATE_REMIND_DATE", TimeUtils.dateFormatter.format(remindDate));
    }

    /**
     * Compares dot-separated parts as integers from the left, and the first differing part
     * decides, so 1.10 is newer than 1.9. If all shared parts match, the longer string wins:
     * current 1.2 and latest 1.2.1 give true, while equal strings give false. A part that is not a
     * number throws NumberFormatException.
     */
    private static boolean isNewerVersion(String current, String latest) {
        String[] currentParts = current.split("\\.");
        String[] latestParts = latest.split("\\.");

        for (int i = 0; i < Math.min(currentParts.length, latestParts.length); i++) {
            int currentNum = Integer.parseInt(currentParts[i]);
            int latestNum = Integer.parseInt(latestParts[i]);
            if (latestNum > currentNum) {
                return true;
            }
            if (latestNum < currentNum) {
                return false;
            }
        }
        return latestParts.length > currentParts.length;
    }

}
