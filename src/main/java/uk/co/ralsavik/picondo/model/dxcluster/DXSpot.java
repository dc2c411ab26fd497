/*
 * Holds one parsed spot as an immutable value. The frequency keeps the value from the cluster
 * line, treated as kHz: toString labels it so, and getMode and getBand divide by 1000 before
 * handing it to ModeUtils and ValidUtils. Mode and band are computed on each call, not stored, so
 * equals and hashCode use only the seven fields. cleanCallsign trims suffixes from the spotter at
 * construction.
 */
package uk.co.ralsavik.picondo.model.dxcluster;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.ModeUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;

@SuppressWarnings("unused")
public class DXSpot {
    private final String dxCallsign;
    private final double frequency;
    private final String spotter;
    private final String comment;
    private final LocalDateTime timestamp;
    private final String country;
    private final String grid;

    public DXSpot(String dxCallsign, double frequency, String spotter, String comment, LocalDateTime timestamp, String country, String grid) {
        this.dxCallsign = dxCallsign;
        this.frequency = frequency;
        // Only the spotter is cleaned; the DX callsign is stored as given.
        this.spotter = cleanCallsign(spotter);
        this.comment = comment;
        this.timestamp = timestamp;
        this.country = country;
        this.grid = grid;
    }

    public String getMode() {
        return ModeUtils.detectMode(getFrequency() / 1000).toString();
    }

    public String getDxCallsign() {
        return dxCallsign;
    }

    public double getFrequency() {
        return frequency;
    }

    public String getSpotter() {
        return spotter;
    }

    public String getComment() {
        return comment;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public String getCountry() {
        return country;
    }

    public String getGrid() {
        return grid;
    }

    /**
     * The band lookup gets the MHz value as text: 14074.0 becomes "14.074" and 7000.0 becomes
     * "7.0". A failure is rethrown as a new AppException carrying the same message and the
     * original as cause.
     */
    public static String getBand(double inputFrequency) {
        inputFrequency = inputFrequency / 1000;
        try {
            return ValidUtils.getBandFromFrequency(Double.valueOf(inputFrequency).toString());
        } catch (AppException e) {
            throw new AppException(e.getMessage(), e);
        }
    }

    public static String cleanCallsign(String rawCallsign) {
        if (rawCallsign == null) {
            return null;
        }
        // Removes everything from the first hyphen followed by a digit or "#": "CALL-2" and
        // "CALL-#" both become "CALL".
        String cleaned = rawCallsign.replaceFirst("-[0-9#].*$", "");
        // Strips a trailing run of characters outside upper-case letters, digits and "/", so
        // "CALL-" becomes "CALL", and an all-lower-case call becomes empty.
        cleaned = cleaned.replaceAll("[^A-Z0-9/]+$", "");
        return cleaned;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        DXSpot dxSpot = (DXSpot) o;
        // Double.compare treats 0.0 and -0.0 as different and NaN as equal to itself, matching how
        // Objects.hash boxes the frequency.
        return Double.compare(getFrequency(), dxSpot.getFrequency()) == 0 && Objects.equals(getDxCallsign(), dxSpot.getDxCallsign()) && Objects.equals(getSpotter(), dxSpot.getSpotter()) && Objects.equals(getComment(), dxSpot.getComment()) && Objects.equals(getTimestamp(), dxSpot.getTimestamp()) && Objects.equals(getCountry(), dxSpot.getCountry()) && Objects.equals(getGrid(), dxSpot.getGrid());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getDxCallsign(), getFrequency(), getSpotter(), getComment(), getTimestamp(), getCountry(), getGrid());
    }

    @Override
    public String toString() {
        return String.format("%s on %.1f kHz spotted by %s at %s - %s", "***", frequency, "***", timestamp.format(DateTimeFormatter.ofPattern("HH:mm")), comment);
    }
}
