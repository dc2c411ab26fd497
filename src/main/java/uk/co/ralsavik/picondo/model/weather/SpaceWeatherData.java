/*
 * Immutable holder for one space weather reading: the constructor sets every field and getters
 * only read them. NoaaSpaceWeatherParser fills it from one bulletin, passing -1 for a solar flux,
 * A-index or K-index it could not read.
 */
package uk.co.ralsavik.picondo.model.weather;

import java.time.LocalDateTime;

/**
 * Container class to hold NOAA space weather data.
 */
public class SpaceWeatherData {
    /**
     * Stays -1 when no solar flux line was matched.
     */
    private final int solarFlux;
    private final int planetaryAIndex;
    private final double planetaryKIndex;
    /**
     * Highest S level, 1 to 5, in the next-24-hours section, or 0 when none is predicted.
     */
    private final int sLevel;
    private final int rLevel;
    /**
     * Issue time from the bulletin header; it is UTC, though LocalDateTime stores no zone.
     */
    private final LocalDateTime utcDateTime;

    public SpaceWeatherData( int solarFlux
                           , int planetaryAIndex
                           , double planetaryKIndex
                           , int sLevel
                           , int rLevel
                           , LocalDateTime utcDateTime ) 
    {
        this.solarFlux = solarFlux;
        this.planetaryAIndex = planetaryAIndex;
        this.planetaryKIndex = planetaryKIndex;
        this.sLevel = sLevel;
        this.rLevel = rLevel;
        this.utcDateTime = utcDateTime;
    }

    public int getSolarFlux() {
        return solarFlux;
    }

    public int getPlanetaryAIndex() {
        return planetaryAIndex;
    }

    public double getPlanetaryKIndex() {
        return planetaryKIndex;
    }

    public int getSLevel() {
        return sLevel;
    }

    public int getRLevel() {
        return rLevel;
    }

    public LocalDateTime getUtcDateTime() {
        return utcDateTime;
    }

    @Override
    public String toString() {
        // The K-index prints to two decimals, so 2.333 shows as 2.33.
        return String.format("SpaceWeatherData{" +
                "solarFlux=%d, " +
                "planetaryAIndex=%d, " +
                "planetaryKIndex=%.2f, " +
                "sLevel=%d, " +
                "rLevel=%d, " +
                "utcDateTime=%s" +
                "}", 
                solarFlux, 
                planetaryAIndex, 
                planetaryKIndex, 
                sLevel, 
                rLevel, 
                utcDateTime);
    }
}
