/*
 * Contest holds one contest entry's category settings, score, certificate choice and station
 * details, mostly as plain strings with matching getters and setters. Every construction path goes
 * through the two-argument constructor, which reads preferences to prefill the operators list and
 * the soapbox text, so preferences should be loaded before a Contest is built. A few accessors
 * translate values. The certificate flag is exposed both as an Integer and as Y/N text, and a
 * claimed score of zero or below reads back as null.
 */
package uk.co.ralsavik.picondo.model.entity;

import java.time.LocalDateTime;

import uk.co.ralsavik.picondo.model.pojo.ContestOptions;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

public class Contest {

    private Long id;
    private String contestTypeId;
    private String operator;
    private String band;
    private String power;
    private String mode;
    private String overlay;
    private String station;
    private String assisted;
    private String timeCategory;
    private String transmitter;
    private String operators;
    private String soapbox;
    /**
     * Options are held twice, as this string and as the contestOptions object. Nothing in this
     * class keeps the two in step.
     */
    private String options;
    private ContestOptions contestOptions;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private Integer certificate;
    private Integer claimedScore;
    private String club;
    private String createdBy;
    private String location;
    private String address;
    private String offtime;

    /**
     * Delegates so that the no-argument form gets the same preference-based defaults, with a null
     * id and contest type.
     */
    public Contest() {
        this(null, null);
    }

    public Contest(Long id, String contestTypeId) {
        super();
        this.id = id;
        this.contestTypeId = contestTypeId;
        // Prefilled from the station callsign preference; a later setOperators call replaces it.
        this.operators = PreferUtils.get("STATION_CALLSIGN");
        this.soapbox = getSoapText();
        // Starts with empty options, so getContestOptions is non-null unless a caller sets null.
        this.contestOptions = new ContestOptions();
    }

    /**
     * Builds default soapbox text from rig and antenna preferences, falling back to the fixed
     * greeting when either rig value is null. The antenna is added only when it is non-null and
     * not blank. Example: source home, model X1 and antenna dipole give "home X1, dipole". With
     * empty source and model, the " " joiner trims to an empty string, so the result is just
     * "dipole" with no leading comma.
     */
    public static String getSoapText() {
        String soapBox = "Thank you and 73";
        if (PreferUtils.get("RIG_SOURCE") != null && PreferUtils.get("RIG_MODEL") != null) {
            soapBox = PreferUtils.get("RIG_SOURCE") + " " + PreferUtils.get("RIG_MODEL");
            if (PreferUtils.get("MY_ANTENNA") != null && !PreferUtils.get("MY_ANTENNA").isBlank()) {
                if (!soapBox.trim().isEmpty())
                    soapBox += ", ";
                else
                    soapBox = soapBox.trim();
                soapBox += PreferUtils.get("MY_ANTENNA");
            }
        }
        return soapBox;
    }

    public Integer getCertificate() {
        return certificate;
    }

    public void setCertificate(Integer certificate) {
        this.certificate = certificate;
    }

    /**
     * Maps 1 to Y, any other stored number to N, and null to null.
     */
    public String getCertificateText() {
        return certificate != null ? certificate == 1 ? "Y" : "N" : null;
    }

    /**
     * Inverse of getCertificateText. "Y" gives 1, and any other non-empty text, including
     * lowercase y, gives 0. Null or empty text clears the value to null.
     */
    public void setCertificateText(String certificate) {
        this.certificate = certificate != null && !certificate.isEmpty() ? certificate.equals("Y") ? 1 : 0 : null;
    }

    /**
     * Zero and negative scores are reported as null, as if no score was claimed; the stored value
     * is unchanged.
     */
    public Integer getClaimedScore() {
        return claimedScore != null && claimedScore > 0 ? claimedScore : null;
    }

    public String getClaimedScoreText() {
        return claimedScore != null && claimedScore > 0 ? String.valueOf(claimedScore) : null;
    }

    public void setClaimedScore(Integer claimedScore) {
        this.claimedScore = claimedScore;
    }

    public String getClub() {
        return club;
    }

    public void setClub(String club) {
        this.club = club;
    }

    /**
     * Always returns the same fixed literal.
     */
    public String getCreatedBy() {
        return "Picondo";
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getOfftime() {
        return offtime;
    }

    public void setOfftime(String offtime) {
        this.offtime = offtime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOptions() {
        return options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public ContestOptions getContestOptions() {
        return contestOptions;
    }

    public void setContestOptions(ContestOptions contestOptions) {
        this.contestOptions = contestOptions;
    }

    public String getContestTypeId() {
        return contestTypeId;
    }

    public void setContestTypeId(String contestTypeId) {
        this.contestTypeId = contestTypeId;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getBand() {
        return band;
    }

    public void setBand(String band) {
        this.band = band;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getOverlay() {
        return overlay;
    }

    public void setOverlay(String overlay) {
        this.overlay = overlay;
    }

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        this.station = station;
    }

    public String getAssisted() {
        return assisted;
    }

    public void setAssisted(String assisted) {
        this.assisted = assisted;
    }

    public String getTimeCategory() {
        return timeCategory;
    }

    public void setTimeCategory(String timeCategory) {
        this.timeCategory = timeCategory;
    }

    public String getTransmitter() {
        return transmitter;
    }

    public void setTransmitter(String transmitter) {
        this.transmitter = transmitter;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getSoapbox() {
        return soapbox;
    }

    public void setSoapbox(String soapbox) {
        this.soapbox = soapbox;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * The operator is printed as asterisks so the output does not show it, and only a subset of
     * fields appears.
     */
    @Override
    public String toString() {
        return "Contest{" +
                "id='" + id + '\'' +
                ", contestTypeId='" + contestTypeId + '\'' +
                ", operator='" + "***" + '\'' +
                ", band='" + band + '\'' +
                ", power='" + power + '\'' +
                ", mode='" + mode + '\'' +
                ", createdAt=" + createdAt +
                '}';
    }

}
