/*
 * Country is an immutable record of one country's name, code, continent, ITU region and zone, CQ
 * zone and DXCC number. Its identity rests on the DXCC number alone.
 */
package uk.co.ralsavik.picondo.model.entity;

import java.util.Objects;

public class Country {

    private int id;
    private String name;
    private String code;
    private String continent;
    private int ituRegion;
    private int ituZone;
    private int cqZone;
    private int dxcc;

    public Country(int id, String name, String code, String continent, int ituRegion, int ituZone, int cqZone, int dxcc) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.continent = continent;
        this.ituRegion = ituRegion;
        this.ituZone = ituZone;
        this.cqZone = cqZone;
        this.dxcc = dxcc;
    }

    public int getItuRegion() {
        return ituRegion;
    }

    public int getItuZone() {
        return ituZone;
    }

    public int getCqZone() {
        return cqZone;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getContinent() {
        return continent;
    }

    public int getDxcc() {
        return dxcc;
    }

    /**
     * Returns only the name.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Two countries are equal when their DXCC numbers match, even if the id, name or any other
     * field differs. An instance of a subclass never equals a plain Country.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        Country country = (Country) o;
        return dxcc == country.dxcc;
    }

    /**
     * Hashes the boxed DXCC number, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(dxcc);
    }

}
