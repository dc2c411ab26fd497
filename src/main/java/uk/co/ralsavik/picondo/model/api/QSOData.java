/*
 * Holds the details of one logged contact as a data object handed to QSOLoggedEvent for
 * broadcasting. Values are set once in the constructor and read back through getters.
 */
package uk.co.ralsavik.picondo.model.api;

import java.time.LocalDate;
import java.time.LocalTime;

public class QSOData {
    
    private final String callsign;
    /**
     * Date and time are kept as separate local values that carry no zone or offset.
     */
    private final LocalDate dateOn;
    private final LocalTime timeOn;
    /**
     * Frequency is a plain double with no unit attached in this class.
     */
    private final double frequency;
    private final String mode;
    private final String rstReceived;
    private final String rstSent;
    /**
     * srx and stx each have a numeric and a string form held side by side; the constructor sets
     * them independently and nothing here keeps the two forms consistent.
     */
    private int srx;
    private int stx;
    private String srxString;
    private String stxString;
    private String outdoorsRef;
    private String myOutdoorsRef;
    private String profile;

    /**
     * Arguments are positional and several neighbouring parameters are Strings, such as
     * rstReceived and rstSent, so swapping two of them compiles and silently stores values in the
     * wrong fields.
     */
    public QSOData(final String callsign, final LocalDate dateOn, final LocalTime timeOn, 
                   final double frequency, final String mode, final String rstReceived, 
                   final String rstSent, final int srx, final int stx, final String srxString, 
                   final String stxString, final String outdoorsRef, final String myOutdoorsRef, 
                   final String profile) {
        this.callsign = callsign;
        this.dateOn = dateOn;
        this.timeOn = timeOn;
        this.frequency = frequency;
        this.mode = mode;
        this.rstReceived = rstReceived;
        this.rstSent = rstSent;
        this.srx = srx;
        this.stx = stx;
        this.srxString = srxString;
        this.stxString = stxString;
        this.outdoorsRef = outdoorsRef;
        this.myOutdoorsRef = myOutdoorsRef;
        this.profile = profile;
    }

    public String getCallsign() {
        return callsign;
    }

    public LocalDate getDateOn() {
        return dateOn;
    }

    public LocalTime getTimeOn() {
        return timeOn;
    }

    public double getFrequency() {
        return frequency;
    }

    public String getMode() {
        return mode;
    }

    public String getRstReceived() {
        return rstReceived;
    }

    public String getRstSent() {
        return rstSent;
    }

   public int getSrx() {
        return srx;
    }

    public int getStx() {
        return stx;
    }

    public String getSrxString() {
        return srxString;
    }

    public String getStxString() {
        return stxString;
    }

    public String getOutdoorsRef() {
        return outdoorsRef;
    }

    public String getMyOutdoorsRef() {
        return myOutdoorsRef;
    }

    public String getProfile() {
        return profile;
    }
}
