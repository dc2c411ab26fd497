/*
 * Carries a reference with its name and a latitude and longitude pair as a read-only value, set
 * once by the constructor with no checks.
 */
package uk.co.ralsavik.picondo.model.pojo;

public class XotaInfo {

    private String reference;

    private String name;
    private double lat;
    private double lon;

    public XotaInfo(String reference, String name, double lat, double lon) {
        this.reference = reference;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
    }

    public String getReference() {
        return reference;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
