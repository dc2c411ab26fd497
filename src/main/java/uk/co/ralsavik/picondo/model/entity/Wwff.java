package uk.co.ralsavik.picondo.model.entity;

import java.util.Objects;

/**
 * Data class for World Wide Flora & Fauna (WWFF) reference data
 * Represents reference information
 */
public class Wwff {
    
    // Core identification fields
    private String reference;           // WWFF reference code
    private String status;              // Activation status
    private String name;                // Reference site  
    private String program;             // Reference program code
    private String dxcc;                // DXCC country code
    private String state;               // State / province code
    private String county;              // County code
    private String continent;           // Continent code
    private String iota;                // IOTA designation
    private String iaruLocator;         // IARU locator
    
    // Location fields
    private double latitude;            // Latitude
    /**
     * The default constructor leaves latitude and longitude at 0.0, which is indistinguishable
     * from a real position at 0,0.
     */
    private double longitude;           // Longitude
    private String iucnCat;             // Protected area category
    
    // Validity and status fields
    private String validFrom;           // Valid-from date
    private String validTo;             // Valid-to date
    private String notes;               // Notes
    private String lastMod;             // Date of last modification
    private String changeLog;           // Record of changes
    /**
     * Only the value 1 means a review is needed. needsReview treats any other number, including 2
     * or -1, as no review.
     */
    private int reviewFlag;             // 1 if a review of the reference is needed
    private String specialFlags;        // Special flags
    private String website;             // Web link for more information
    
    // Further fields
    private String country;             // Country name
    private String region;              // Region name
    /**
     * Boxed, so null means no value is held. This is distinct from any real number.
     */
    private Integer dxccEnum;           // Numeric DXCC enum value
    /**
     * Boxed so an unknown count can be null, separate from a known count of 0.
     */
    private Integer qsoCount;           // QSO count (if available)
    private String lastAct;             // Last activation date
    
    /**
     * Default constructor
     */
    public Wwff() {
    }
    
    /**
     * Full constructor with all fields
     */
    public Wwff(String reference, String status, String name, String program, String dxcc, 
                String state, String county, String continent, String iota, String iaruLocator,
                double latitude, double longitude, String iucnCat, String validFrom, String validTo,
                String notes, String lastMod, String changeLog, int reviewFlag, String specialFlags,
                String website, String country, String region, Integer dxccEnum, Integer qsoCount, String lastAct) {
        // All arguments are stored as given. reviewFlag is taken raw and may hold values other
        // than 0 or 1.
        this.reference = reference;
        this.status = status;
        this.name = name;
        this.program = program;
        this.dxcc = dxcc;
        this.state = state;
        this.county = county;
        this.continent = continent;
        this.iota = iota;
        this.iaruLocator = iaruLocator;
        this.latitude = latitude;
        this.longitude = longitude;
        this.iucnCat = iucnCat;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.notes = notes;
        this.lastMod = lastMod;
        this.changeLog = changeLog;
        this.reviewFlag = reviewFlag;
        this.specialFlags = specialFlags;
        this.website = website;
        this.country = country;
        this.region = region;
        this.dxccEnum = dxccEnum;
        this.qsoCount = qsoCount;
        this.lastAct = lastAct;
    }
    
    // Getters and setters
    public String getReference() {
        return reference;
    }
    
    public void setReference(String reference) {
        this.reference = reference;
    }
    
    public String getStatus() {
        return status;
    }
    
    public void setStatus(String status) {
        this.status = status;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getProgram() {
        return program;
    }
    
    public void setProgram(String program) {
        this.program = program;
    }
    
    public String getDxcc() {
        return dxcc;
    }
    
    public void setDxcc(String dxcc) {
        this.dxcc = dxcc;
    }
    
    public String getState() {
        return state;
    }
    
    public void setState(String state) {
        this.state = state;
    }
    
    public String getCounty() {
        return county;
    }
    
    public void setCounty(String county) {
        this.county = county;
    }
    
    public String getContinent() {
        return continent;
    }
    
    public void setContinent(String continent) {
        this.continent = continent;
    }
    
    public String getIota() {
        return iota;
    }
    
    public void setIota(String iota) {
        this.iota = iota;
    }
    
    public String getIaruLocator() {
        return iaruLocator;
    }
    
    public void setIaruLocator(String iaruLocator) {
        this.iaruLocator = iaruLocator;
    }
    
    public double getLatitude() {
        return latitude;
    }
    
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    
    public double getLongitude() {
        return longitude;
    }
    
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    
    public String getIucnCat() {
        return iucnCat;
    }
    
    public void setIucnCat(String iucnCat) {
        this.iucnCat = iucnCat;
    }
    
    public String getValidFrom() {
        return validFrom;
    }
    
    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }
    
    public String getValidTo() {
        return validTo;
    }
    
    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }
    
    public String getNotes() {
        return notes;
    }
    
    public void setNotes(String notes) {
        this.notes = notes;
    }
    
    public String getLastMod() {
        return lastMod;
    }
    
    public void setLastMod(String lastMod) {
        this.lastMod = lastMod;
    }
    
    public String getChangeLog() {
        return changeLog;
    }
    
    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }
    
    public int getReviewFlag() {
        return reviewFlag;
    }
    
    /**
     * Accepts any int. setNeedsReview is the form that keeps the flag at 0 or 1.
     */
    public void setReviewFlag(int reviewFlag) {
        this.reviewFlag = reviewFlag;
    }
    
    public String getSpecialFlags() {
        return specialFlags;
    }
    
    public void setSpecialFlags(String specialFlags) {
        this.specialFlags = specialFlags;
    }
    
    public String getWebsite() {
        return website;
    }
    
    public void setWebsite(String website) {
        this.website = website;
    }
    
    public String getCountry() {
        return country;
    }
    
    public void setCountry(String country) {
        this.country = country;
    }
    
    public String getRegion() {
        return region;
    }
    
    public void setRegion(String region) {
        this.region = region;
    }
    
    public Integer getDxccEnum() {
        return dxccEnum;
    }
    
    public void setDxccEnum(Integer dxccEnum) {
        this.dxccEnum = dxccEnum;
    }
    
    public Integer getQsoCount() {
        return qsoCount;
    }
    
    public void setQsoCount(Integer qsoCount) {
        this.qsoCount = qsoCount;
    }
    
    public String getLastAct() {
        return lastAct;
    }
    
    public void setLastAct(String lastAct) {
        this.lastAct = lastAct;
    }
    
    /**
     * Utility method to check if reference needs review
     * 
     * @return true if review flag is set
     */
    public boolean needsReview() {
        // Exact match on 1, so a flag stored as 2 reports false.
        return reviewFlag == 1;
    }
    
    /**
     * Set the review flag
     * 
     * @param needsReview true if the reference needs review
     */
    public void setNeedsReview(boolean needsReview) {
        // Always writes 0 or 1, which round-trips through needsReview.
        this.reviewFlag = needsReview ? 1 : 0;
    }
    
    /**
     * Utility method to check if reference has QSO activity
     * 
     * @return true if qso count > 0
     */
    public boolean hasActivity() {
        // Checking null first avoids unboxing a null Integer, which would throw
        // NullPointerException. Null and 0 both report no activity.
        return qsoCount != null && qsoCount > 0;
    }
    
    /**
     * Utility method to check if website is available
     * 
     * @return true if website is not null and not empty
     */
    public boolean hasWebsite() {
        // Blank strings such as " " count as no website. The stored value is not trimmed.
        return website != null && !website.trim().isEmpty();
    }
    
    /**
     * Utility method to check if IOTA designation is available
     * 
     * @return true if IOTA is not null and not empty
     */
    public boolean hasIotaDesignation() {
        // Same rule as hasWebsite: null and whitespace-only both count as absent.
        return iota != null && !iota.trim().isEmpty();
    }
    
    /**
     * Utility method to check if special flags are present
     * 
     * @return true if special flags are not null and not empty
     */
    public boolean hasSpecialFlags() {
        // Same rule as hasWebsite: null and whitespace-only both count as absent.
        return specialFlags != null && !specialFlags.trim().isEmpty();
    }
    
    /**
     * Override equals method based on reference
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a Wwff, even when the
        // reference matches.
        if (o == null || getClass() != o.getClass()) return false;
        Wwff wwff = (Wwff) o;
        // Identity is the reference code alone, and all other fields may differ. Two instances
        // with null references are equal.
        return Objects.equals(reference, wwff.reference);
    }
    
    /**
     * Override hashCode method
     */
    @Override
    public int hashCode() {
        // Must stay on the same field as equals. reference has a setter, so changing it while the
        // object is held in a hash set or is a map key strands the entry.
        return Objects.hash(reference);
    }
    
    /**
     * Override toString method for debugging
     */
    @Override
    public String toString() {
        // String fields print null inside quotes, as name='null', while dxccEnum and qsoCount
        // print null unquoted.
        return "Wwff{" +
                "reference='" + reference + '\'' +
                ", status='" + status + '\'' +
                ", name='" + name + '\'' +
                ", program='" + program + '\'' +
                ", dxcc='" + dxcc + '\'' +
                ", state='" + state + '\'' +
                ", county='" + county + '\'' +
                ", continent='" + continent + '\'' +
                ", iota='" + iota + '\'' +
                ", iaruLocator='" + iaruLocator + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", iucnCat='" + iucnCat + '\'' +
                ", validFrom='" + validFrom + '\'' +
                ", validTo='" + validTo + '\'' +
                ", notes='" + notes + '\'' +
                ", lastMod='" + lastMod + '\'' +
                ", changeLog='" + changeLog + '\'' +
                ", reviewFlag=" + reviewFlag +
                ", specialFlags='" + specialFlags + '\'' +
                ", website='" + website + '\'' +
                ", country='" + country + '\'' +
                ", region='" + region + '\'' +
                ", dxccEnum=" + dxccEnum +
                ", qsoCount=" + qsoCount +
                ", lastAct='" + lastAct + '\'' +
                '}';
    }
}
