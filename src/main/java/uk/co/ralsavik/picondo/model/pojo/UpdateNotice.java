/*
 * Holds a release's version, links, notes and release date, and builds an instance from JSON
 * through JsonUtils. The date is kept as text and is parsed only when toReleaseDate is called.
 */
package uk.co.ralsavik.picondo.model.pojo;

import java.time.LocalDate;

import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.JsonUtils;

public class UpdateNotice {

    private String version;
    private String releaseUrl;
    private String downloadUrlWindows;
    private String downloadUrlLinux;
    private String releaseNotes;
    private String releaseDate; // yyyy-MM-dd

    /**
     * Leaves every field null. The six-argument constructor below sets all the fields at once.
     */
    public UpdateNotice() {

    }

    public UpdateNotice(
        String version,
        String releaseUrl,
        String downloadUrlWindows,
        String downloadUrlLinux,
        String releaseNotes,
        String releaseDate) {

        this.version = version;
        this.releaseUrl = releaseUrl;
        this.downloadUrlWindows = downloadUrlWindows;
        this.downloadUrlLinux = downloadUrlLinux;
        this.releaseNotes = releaseNotes;
        this.releaseDate = releaseDate;

    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getReleaseUrl() {
        return releaseUrl;
    }

    public void setReleaseUrl(String url) {
        this.releaseUrl = url;
    }

    public String getDownloadUrlWindows() {
        return downloadUrlWindows;
    }

    public void setDownloadUrlWindows(String downloadUrlWindows) {
        this.downloadUrlWindows = downloadUrlWindows;
    }

    public String getDownloadUrlLinux() {
        return downloadUrlLinux;
    }

    public void setDownloadUrlLinux(String downloadUrlLinux) {
        this.downloadUrlLinux = downloadUrlLinux;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    /**
     * Parses with the ISO yyyy-MM-dd layout on every call. A null value, or one with an unpadded
     * month or day, therefore throws here rather than when it was set.
     */
    public LocalDate toReleaseDate() {
        return LocalDate.parse(releaseDate);
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    /**
     * Any parse failure is wrapped in AppException. This method declares no throws clause, so
     * AppException must be unchecked, and callers are not forced to catch it.
     */
    public static UpdateNotice fromJson(String json) {

        try {

            return JsonUtils.fromJson(json, UpdateNotice.class);

        } catch (Exception ex) {

            throw new AppException(ex);

        }

    }

}
