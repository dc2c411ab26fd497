package uk.co.ralsavik.picondo.model.entity;

import java.util.Objects;

/**
 * Data class for Summits on the Air (SOTA) data
 * Represents summit information
 */
public class Sota {
    
    // Core identification fields
    private String summitCode;          // Full summit code
    private String associationName;     // Association name  
    private String regionName;          // Region name
    private String summitName;          // Summit name
    
    // Location and elevation fields
    private int altM;                   // Altitude in meters
    /**
     * Stored separately from altM and never derived from it; setting one leaves the other
     * unchanged, so callers keep the two in step.
     */
    private int altFt;                  // Altitude in feet
    private double gridRef1;            // Grid reference 1
    private double gridRef2;            // Grid reference 2
    private double longitude;           // Longitude coordinate
    /**
     * The default constructor leaves both coordinates at 0.0, which cannot be told apart from a
     * real position at 0,0.
     */
    private double latitude;            // Latitude coordinate
    
    // Scoring fields  
    private int points;                 // Base points for summit
    private int bonusPoints;            // Bonus points
    
    // Validity period fields
    private String validFrom;           // Valid from date
    private String validTo;             // Valid to date
    
    // Activation fields
    private int activationCount;        // Number of activations
    /**
     * May be null or blank. hasActivationData treats both cases as absent.
     */
    private String activationDate;      // Last activation date (can be empty)
    private String activationCall;      // Activator callsign (can be empty)
    
    /**
     * Default constructor
     */
    public Sota() {
    }
    
    /**
     * Full constructor with all fields
     */
    public Sota(String summitCode, String associationName, String regionName, String summitName,
                int altM, int altFt, double gridRef1, double gridRef2, double longitude, double latitude,
                int points, int bonusPoints, String validFrom, String validTo,
                int activationCount, String activationDate, String activationCall) {
        // Values are stored as given, with no null or range checks.
        this.summitCode = summitCode;
        this.associationName = associationName;
        this.regionName = regionName;
        this.summitName = summitName;
        this.altM = altM;
        this.altFt = altFt;
        this.gridRef1 = gridRef1;
        this.gridRef2 = gridRef2;
        this.longitude = longitude;
        this.latitude = latitude;
        this.points = points;
        this.bonusPoints = bonusPoints;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.activationCount = activationCount;
        this.activationDate = activationDate;
        this.activationCall = activationCall;
    }
    
    // Getters and setters
    public String getSummitCode() {
        return summitCode;
    }
    
    public void setSummitCode(String summitCode) {
        this.summitCode = summitCode;
    }
    
    public String getAssociationName() {
        return associationName;
    }
    
    public void setAssociationName(String associationName) {
        this.associationName = associationName;
    }
    
    public String getRegionName() {
        return regionName;
    }
    
    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }
    
    public String getSummitName() {
        return summitName;
    }
    
    public void setSummitName(String summitName) {
        this.summitName = summitName;
    }
    
    public int getAltM() {
        return altM;
    }
    
    public void setAltM(int altM) {
        this.altM = altM;
    }
    
    public int getAltFt() {
        return altFt;
    }
    
    public void setAltFt(int altFt) {
        this.altFt = altFt;
    }
    
    public double getGridRef1() {
        return gridRef1;
    }
    
    public void setGridRef1(double gridRef1) {
        this.gridRef1 = gridRef1;
    }
    
    public double getGridRef2() {
        return gridRef2;
    }
    
    public void setGridRef2(double gridRef2) {
        this.gridRef2 = gridRef2;
    }
    
    public double getLongitude() {
        return longitude;
    }
    
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    
    public double getLatitude() {
        return latitude;
    }
    
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    
    public int getPoints() {
        return points;
    }
    
    public void setPoints(int points) {
        this.points = points;
    }
    
    public int getBonusPoints() {
        return bonusPoints;
    }
    
    public void setBonusPoints(int bonusPoints) {
        this.bonusPoints = bonusPoints;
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
    
    public int getActivationCount() {
        return activationCount;
    }
    
    public void setActivationCount(int activationCount) {
        this.activationCount = activationCount;
    }
    
    public String getActivationDate() {
        return activationDate;
    }
    
    public void setActivationDate(String activationDate) {
        this.activationDate = activationDate;
    }
    
    public String getActivationCall() {
        return activationCall;
    }
    
    public void setActivationCall(String activationCall) {
        this.activationCall = activationCall;
    }
    
    /**
     * Utility method to get total points (points + bonus points)
     * 
     * @return The total points for this summit
     */
    public int getTotalPoints() {
        // Plain int addition with no overflow check. For example, 10 points and 3 bonus points
        // give 13.
        return points + bonusPoints;
    }
    
    /**
     * Utility method to check if summit has been activated
     * 
     * @return true if activation count > 0
     */
    public boolean hasBeenActivated() {
        // Zero and negative counts both read as not activated. This does not look at
        // activationDate, so it can disagree with hasActivationData.
        return activationCount > 0;
    }
    
    /**
     * Utility method to check if activation date is available
     * 
     * @return true if activation date is not empty
     */
    public boolean hasActivationData() {
        // Whitespace-only dates such as "  " count as missing, the same as null. The stored value
        // itself is not trimmed.
        return activationDate != null && !activationDate.trim().isEmpty();
    }
    
    /**
     * Override equals method based on summit code
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means a subclass instance never equals a Sota, even when the
        // summit code matches.
        if (o == null || getClass() != o.getClass()) return false;
        Sota sota = (Sota) o;
        // Identity is the summit code alone, and every other field may differ. Two instances with
        // null codes are equal.
        return Objects.equals(summitCode, sota.summitCode);
    }
    
    /**
     * Override hashCode method
     */
    @Override
    public int hashCode() {
        // Must stay on the same field as equals. summitCode has a setter, so changing it while the
        // object is in a hash set or is a map key strands the entry.
        return Objects.hash(summitCode);
    }
    
    /**
     * Override toString method for debugging
     */
    @Override
    public String toString() {
        // Null strings print inside the quotes, e.g. activationCall='null'.
        return "Sota{" +
                "summitCode='" + summitCode + '\'' +
                ", associationName='" + associationName + '\'' +
                ", regionName='" + regionName + '\'' +
                ", summitName='" + summitName + '\'' +
                ", altM=" + altM +
                ", altFt=" + altFt +
                ", gridRef1=" + gridRef1 +
                ", gridRef2=" + gridRef2 +
                ", longitude=" + longitude +
                ", latitude=" + latitude +
                ", points=" + points +
                ", bonusPoints=" + bonusPoints +
                ", validFrom='" + validFrom + '\'' +
                ", validTo='" + validTo + '\'' +
                ", activationCount=" + activationCount +
                ", activationDate='" + activationDate + '\'' +
                ", activationCall='" + activationCall + '\'' +
                '}';
    }
}
