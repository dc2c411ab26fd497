/*
 * Holds one read-only DXCC entity record of eleven values, set all at once by a positional
 * constructor and read back through getters, with toString summarising three of them.
 */
package uk.co.ralsavik.picondo.model.qrz;

public class DXCC {

    private final Integer dxcc;
    private final String cc;
    private final String ccc;
    private final String name;
    private final String continent;
    private final Integer ituzone;
    private final Integer cqzone;
    private final String timezone;
    private final Double lat;
    private final Double lon;
    private final String notes;

    /**
     * Arguments are positional and several share a type, so swapping ituzone with cqzone or lat
     * with lon compiles and silently stores them crossed; none is checked for null.
     */
    public DXCC(Integer dxcc, String cc, String ccc, String name, String continent, Integer ituzone, Integer cqzone, String timezone, Double lat, Double lon, String notes) {
        this.dxcc = dxcc;
        this.cc = cc;
        this.ccc = ccc;
        this.name = name;
        this.continent = continent;
        this.ituzone = ituzone;
        this.cqzone = cqzone;
        this.timezone = timezone;
        this.lat = lat;
        this.lon = lon;
        this.notes = notes; 
    }

    public Integer getDxcc() {
        return dxcc;
    }

    public String getCc() {
        return cc;
    }

    public String getCcc() {
        return ccc;
    }

    public String getName() {
        return name;
    }

    public String getContinent() {
        return continent;
    }

    public Integer getItuzone() {
        return ituzone;
    }

    public Integer getCqzone() {
        return cqzone;
    }

    public String getTimezone() {
        return timezone;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLon() {
        return lon;
    }

    public String getNotes() {
        return notes;
    }

    @Override
    public String toString() {
        // The %d conversion accepts a null Integer and prints null, and the cc value is labelled
        // country; for example, output shows code=null when dxcc was not given.
        return String.format("DXCC{code=%d, name='%s', country='%s'}", dxcc, name, cc);
    }

}
