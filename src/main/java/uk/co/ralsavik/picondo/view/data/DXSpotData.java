/*
 * Mirrors a DXSpot as JavaFX properties so that table columns can bind to each value, and adds
 * derived band, mode and display-time values. fromDXSpot passes a spot through the full
 * constructor, which replaces null text with empty strings and works out the band and mode from
 * the frequency and the HH:mm string from the timestamp. toDXSpot goes back using only the seven
 * source values. The frequency and timestamp setters refresh their derived properties, and the
 * derived properties have no setters here, so the two stay in step as long as callers change
 * source values through these setters rather than through the property objects.
 */
package uk.co.ralsavik.picondo.view.data;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uk.co.ralsavik.picondo.model.dxcluster.DXSpot;
import uk.co.ralsavik.picondo.model.util.ModeUtils;

/**
 * JavaFX-friendly data object for DX cluster spots.
 * 
 * This class holds the data of a DXSpot in JavaFX properties.
 */
public class DXSpotData {
    
    private final StringProperty dxCallsign;
    private final DoubleProperty frequency;
    private final StringProperty mode;
    private final StringProperty spotter;
    private final StringProperty comment;
    private final ObjectProperty<LocalDateTime> timestamp;
    private final StringProperty country;
    private final StringProperty grid;
    private final StringProperty band;
    private final StringProperty formattedTime;
    /**
     * A plain field rather than a property, so bound cells are not notified when it changes; it is
     * also left out of equals, hashCode and the DXSpot conversion.
     */
    private boolean alert = false;

    /**
     * Hour and minute only, on a 24-hour clock: 14:05:33 is formatted as "14:05".
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");
    
    /**
     * Default constructor with empty values.
     */
    public DXSpotData() {
        this.dxCallsign = new SimpleStringProperty("");
        this.frequency = new SimpleDoubleProperty(0.0);
        this.mode = new SimpleStringProperty("");
        this.spotter = new SimpleStringProperty("");
        this.comment = new SimpleStringProperty("");
        this.timestamp = new SimpleObjectProperty<>(LocalDateTime.now());
        this.country = new SimpleStringProperty("");
        this.grid = new SimpleStringProperty("");
        this.band = new SimpleStringProperty("");
        this.formattedTime = new SimpleStringProperty("");
    }
    
    /**
     * Constructor with all spot data.
     * 
     * @param dxCallsign The DX callsign
     * @param frequency The frequency in kHz
     * @param spotter The spotter callsign
     * @param comment The spot comment
     * @param timestamp The spot timestamp
     * @param country The country name
     * @param grid The grid square
     */
    public DXSpotData(String dxCallsign, double frequency, String spotter, String comment, 
                     LocalDateTime timestamp, String country, String grid) {
        // Null text arguments become empty strings, so bound cells and getters never receive null.
        this.dxCallsign = new SimpleStringProperty(dxCallsign != null ? dxCallsign : "");
        this.frequency = new SimpleDoubleProperty(frequency);
        // The mode is worked out from the frequency alone; the comment text plays no part.
        this.mode = new SimpleStringProperty(ModeUtils.detectMode(frequency).name());
        this.spotter = new SimpleStringProperty(spotter != null ? spotter : "");
        this.comment = new SimpleStringProperty(comment != null ? comment : "");
        this.timestamp = new SimpleObjectProperty<>(timestamp != null ? timestamp : LocalDateTime.now());
        this.country = new SimpleStringProperty(country != null ? country : "");
        this.grid = new SimpleStringProperty(grid != null ? grid : "");
        this.band = new SimpleStringProperty(calculateBand(frequency));
        this.formattedTime = new SimpleStringProperty(formatTime(timestamp));
    }
    
    /**
     * Calculate band from frequency.
     * 
     * @param frequency The frequency in kHz
     * @return The band name
     */
    private String calculateBand(double frequency) {
        try {
            String band = DXSpot.getBand(frequency);
            return band != null ? band : "Unknown";
        } catch (Exception e) {
            return "Unknown";
        }
    }
    
    /**
     * Format timestamp for display.
     * 
     * @param timestamp The timestamp to format
     * @return Formatted time string
     */
    private String formatTime(LocalDateTime timestamp) {
        if (timestamp == null) {
            return "";
        }
        try {
            return timestamp.format(TIME_FORMATTER);
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isAlert() {
        return alert;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }

    // Property getters
    public StringProperty dxCallsignProperty() { return dxCallsign; }
    public DoubleProperty frequencyProperty() { return frequency; }
    public StringProperty modeProperty() { return mode; }
    public StringProperty spotterProperty() { return spotter; }
    public StringProperty commentProperty() { return comment; }
    public ObjectProperty<LocalDateTime> timestampProperty() { return timestamp; }
    public StringProperty countryProperty() { return country; }
    public StringProperty gridProperty() { return grid; }
    public StringProperty bandProperty() { return band; }
    public StringProperty formattedTimeProperty() { return formattedTime; }
    
    // Standard getters
    public String getDxCallsign() { return dxCallsign.get(); }
    public double getFrequency() { return frequency.get(); }
    public String getMode() { return mode.get(); }
    public String getSpotter() { return spotter.get(); }
    public String getComment() { return comment.get(); }
    public LocalDateTime getTimestamp() { return timestamp.get(); }
    public String getCountry() { return country.get(); }
    public String getGrid() { return grid.get(); }
    public String getBand() { return band.get(); }
    public String getFormattedTime() { return formattedTime.get(); }

    
    // Standard setters
    public void setDxCallsign(String dxCallsign) { 
        this.dxCallsign.set(dxCallsign != null ? dxCallsign : ""); 
    }
    /**
     * Band and mode are recomputed here because both are derived from the frequency and have no
     * setters of their own.
     */
    public void setFrequency(double frequency) { 
        this.frequency.set(frequency);
        // Update band when frequency changes
        this.band.set(calculateBand(frequency));
        this.mode.set(ModeUtils.detectMode(frequency).name());
    }
    public void setSpotter(String spotter) { 
        this.spotter.set(spotter != null ? spotter : ""); 
    }
    public void setComment(String comment) { 
        this.comment.set(comment != null ? comment : ""); 
    }
    /**
     * A null timestamp is replaced by the current time before both the stored value and the HH:mm
     * text are updated, so the two agree after this call.
     */
    public void setTimestamp(LocalDateTime timestamp) { 
        LocalDateTime ts = timestamp != null ? timestamp : LocalDateTime.now();
        this.timestamp.set(ts);
        // Update formatted time when timestamp changes
        this.formattedTime.set(formatTime(ts));
    }
    public void setCountry(String country) { 
        this.country.set(country != null ? country : ""); 
    }
    public void setGrid(String grid) { 
        this.grid.set(grid != null ? grid : ""); 
    }

    /**
     * Returns null for a null spot instead of throwing. Otherwise the values pass through the
     * seven-argument constructor, so band, mode and time text are derived again from scratch.
     */
    public static DXSpotData fromDXSpot(DXSpot dxSpot){
        if(dxSpot == null)
            return null;

        return new DXSpotData(
                dxSpot.getDxCallsign(),
                dxSpot.getFrequency(),
                dxSpot.getSpotter(),
                dxSpot.getComment(),
                dxSpot.getTimestamp(),
                dxSpot.getCountry(),
                dxSpot.getGrid()
        );
    }

    /**
     * Only the seven source values are passed on; alert and the derived band, mode and time text
     * are not carried into the DXSpot.
     */
    public DXSpot toDXSpot() {
        return new DXSpot(
                getDxCallsign(),
                getFrequency(),
                getSpotter(),
                getComment(),
                getTimestamp(),
                getCountry(),
                getGrid()
        );
    }

    // Callsigns are masked in the text form
    @Override
    public String toString() {
        // The frequency is held in kHz and shown in MHz to one decimal place, so 14074.0 becomes
        // "14.1 MHz".
        return String.format("%s on %.1f MHz spotted by %s at %s - %s",
                "***",
                getFrequency() / 1000.0, "***",
                getFormattedTime(), getComment());
    }


    /**
     * Two spots count as the same when frequency, timestamp, DX callsign and spotter all match;
     * comment, country, grid, the derived values and alert are ignored. Double.compare treats 0.0
     * and -0.0 as different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DXSpotData that = (DXSpotData) o;
        return  Double.compare(that.getFrequency(), getFrequency()) == 0 &&
                Objects.equals(getTimestamp(), that.getTimestamp()) &&
                Objects.equals(getDxCallsign(), that.getDxCallsign()) &&
                Objects.equals(getSpotter(), that.getSpotter());
    }

    /**
     * Hashes the same four values that equals compares, so equal spots produce equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(getTimestamp(), getDxCallsign(), getFrequency(), getSpotter());
    }
}
