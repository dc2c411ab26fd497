/*
 * Mutable bean for one park, filled through the no-argument constructor and its setters. Numeric
 * fields start at 0 and text fields at null until set.
 */
package uk.co.ralsavik.picondo.model.entity;

/**
 * Data class for Parks on the Air (POTA) data, one row of the park list
 */
public class Pota {

    private String reference;       // Park reference, e.g. K-0001
    private String name;            // Park name
    /**
     * An int flag rather than a boolean, so the setter stores whatever number it is given.
     */
    private int active;             // 1 when the park is active
    private int entityId;           // DXCC entity number
    private String locationDesc;    // Location, e.g. US-ME
    /**
     * Latitude and longitude start at 0.0, which cannot be told apart from a real position on the
     * equator or prime meridian.
     */
    private double latitude;
    private double longitude;
    private String grid;            // Maidenhead locator

    /**
     * Default constructor
     */
    public Pota() {
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getLocationDesc() {
        return locationDesc;
    }

    public void setLocationDesc(String locationDesc) {
        this.locationDesc = locationDesc;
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

    public String getGrid() {
        return grid;
    }

    public void setGrid(String grid) {
        this.grid = grid;
    }
}
