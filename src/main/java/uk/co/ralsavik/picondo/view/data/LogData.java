/*
 * Holds the editable fields of the QSO entry form as JavaFX properties that controls can bind to,
 * plus plain fields for the operator callsign, the profile and a reference id. The text setters
 * trim their input before storing it, but a control bound straight to a property writes its text
 * untrimmed. The three RST mode methods change rstDefault and reset both reports, and clear()
 * later refills the reports from that same default, so the mode chosen last decides what a cleared
 * form shows. copyFrom() copies another entry's contact fields into this one, and toString() gives
 * a short summary with the personal fields masked.
 */
package uk.co.ralsavik.picondo.view.data;

import java.text.MessageFormat;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uk.co.ralsavik.picondo.model.util.PreferUtils;

public class LogData {
    /**
     * Declared above sent and received because field initializers run in textual order; placed
     * below them, both reports would start as null. clear() also reads it to refill the reports.
     */
    private String rstDefault = "59";
    public static final int GENERAL_PROFILE = 0;
    public static final int CONTEST_PROFILE = 1;
    public static final int POTA_PROFILE = 2;
    public static final int SOTA_PROFILE = 3;
    public static final int WWFF_PROFILE = 4;
    public static final int QOTA_PROFILE = 5;

    private final StringProperty callsign = new SimpleStringProperty(this, "callsign", "");
    private final StringProperty sent = new SimpleStringProperty(this, "sent", rstDefault);
    private final StringProperty received = new SimpleStringProperty(this, "received", rstDefault);
    private final StringProperty name = new SimpleStringProperty(this, "name", "");

    /**
     * Serial numbers start at 1; clear() leaves stx and srx unchanged, so a serial survives
     * clearing the form.
     */
    private final IntegerProperty stx = new SimpleIntegerProperty(this, "stx", 1);
    public IntegerProperty stxProperty() {
        return stx;
    }
    private final IntegerProperty srx = new SimpleIntegerProperty(this, "srx", 1);
    public IntegerProperty srxProperty() {
        return srx;
    }

    /**
     * Text forms of the serial exchange; clear() empties srxString but keeps stxString, and
     * copyFrom copies neither.
     */
    private final StringProperty stxString = new SimpleStringProperty(this, "stxString", "");
    private final StringProperty srxString = new SimpleStringProperty(this, "srxString", "");

    /**
     * A plain int rather than a property, so no control can observe it; it starts at 0.
     */
    private int xotaId;
    private final StringProperty myXotaRef = new SimpleStringProperty(this, "myXotaRef", "");
    private final StringProperty xotaRef = new SimpleStringProperty(this, "xotaRef", "");
    private final StringProperty gridsquare = new SimpleStringProperty(this, "gridsquare", "");
    private final StringProperty qth = new SimpleStringProperty(this, "qth", "");
    private final StringProperty country = new SimpleStringProperty(this, "country", "");
    private final StringProperty frequency = new SimpleStringProperty(this, "frequency", "");
    private final StringProperty band = new SimpleStringProperty(this, "band", "");
    private final StringProperty vfo = new SimpleStringProperty(this, "vfo", "");
    private final StringProperty mode = new SimpleStringProperty(this, "mode", "");
    private final StringProperty txPower = new SimpleStringProperty(this, "txPower", "");
    private final StringProperty comment = new SimpleStringProperty(this, "comment", "");

    public ObjectProperty<Integer> stxObjectProperty() {
        return stxObject;
    }

    /**
     * asObject() returns an ObjectProperty<Integer> kept in sync both ways with stx, for controls
     * that need a boxed Integer property; holding it in a field means every call returns the same
     * synchronised instance.
     */
    private final ObjectProperty<Integer> stxObject = stx.asObject();

    public ObjectProperty<Integer> srxObjectProperty() {
        return srxObject;
    }

    private final ObjectProperty<Integer> srxObject = srx.asObject();

    /**
     * Read once from preferences when the object is built; later preference changes reach this
     * object only through setOperatorCallsign.
     */
    private String operatorCallsign = PreferUtils.get("OPERATOR_CALLSIGN");
    /**
     * Starts at 0, which equals GENERAL_PROFILE; setProfile accepts any int and does not check it
     * against the constants above.
     */
    private int profile;

    public int getProfile() {
        return profile;
    }

    public void setProfile(int profile) {
        this.profile = profile;
    }

    /**
     * Each of the three RST methods sets the new default first and then overwrites both current
     * reports, so the live form and any later clear() both use that mode's format; for example,
     * after setMorseRSTReport a clear() refills sent and received with 599.
     */
    public void setGeneralRSTReport() {
        rstDefault = "59";
        this.setSent(rstDefault);
        this.setReceived(rstDefault);
    }

    public void setMorseRSTReport() {
        rstDefault = "599";
        this.setSent(rstDefault);
        this.setReceived(rstDefault);
    }

    public void setDigitalRSTReport() {
        rstDefault = "+00";
        this.setSent(rstDefault);
        this.setReceived(rstDefault);
    }

    public String getOperatorCallsign() {
        return operatorCallsign;
    }

    /**
     * Trims the value, so a null argument throws NullPointerException from trim(); the same
     * applies to every trimming setter below.
     */
    public void setOperatorCallsign(String operatorCallsign) {
        this.operatorCallsign = operatorCallsign.trim();
    }

    public StringProperty callsignProperty() {
        return callsign;
    }

    public String getCallsign() {
        return callsign.get();
    }

    public void setCallsign(String callsign) {
        this.callsign.set(callsign.trim());
    }

    public StringProperty sentProperty() {
        return sent;
    }

    public String getSent() {
        return sent.get();
    }

    public void setSent(String sent) {
        this.sent.set(sent.trim());
    }

    public StringProperty receivedProperty() {
        return received;
    }

    public String getReceived() {
        return received.get();
    }

    public void setReceived(String received) {
        this.received.set(received.trim());
    }

    public StringProperty nameProperty() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String name) {
        this.name.set(name.trim());
    }

    public int getStx() {
        return stx.get();
    }

    public void setStx(int stx) {
        this.stx.set(stx);
    }

    public int getSrx() {
        return srx.get();
    }

    public void setSrx(int srx) {
        this.srx.set(srx);
    }

    public String getStxString() {
        return stxString.get();
    }

    /**
     * Unlike most text setters here, stxString and srxString are stored without trimming, so null
     * is accepted.
     */
    public void setStxString(String stxString) {
        this.stxString.set(stxString);
    }

    public StringProperty stxStringProperty() {
        return stxString;
    }

    public String getSrxString() {
        return srxString.get();
    }

    public void setSrxString(String srxString) {
        this.srxString.set(srxString);
    }

    public StringProperty srxStringProperty() {
        return srxString;
    }

    public int getXotaId() {
        return xotaId;
    }

    public void setXotaId(int xotaId) {
        this.xotaId = xotaId;
    }

    public StringProperty myXotaRefProperty() {
        return myXotaRef;
    }

    public String getMyXotaRef() {
        return myXotaRef.get();
    }

    public void setMyXotaRef(String myXotaRef) {
        this.myXotaRef.set(myXotaRef.trim());
    }

    public StringProperty xotaRefProperty() {
        return xotaRef;
    }

    public String getXotaRef() {
        return xotaRef.get();
    }

    public void setXotaRef(String xotaRef) {
        this.xotaRef.set(xotaRef.trim());
    }

    public StringProperty gridsquareProperty() {
        return gridsquare;
    }

    public String getGridsquare() {
        return gridsquare.get();
    }

    public void setGridsquare(String gridsquare) {
        this.gridsquare.set(gridsquare.trim());
    }

    public StringProperty qthProperty() {
        return qth;
    }

    public String getQth() {
        return qth.get();
    }

    public void setQth(String qth) {
        this.qth.set(qth.trim());
    }

    public StringProperty countryProperty() {
        return country;
    }

    public String getCountry() {
        return country.get();
    }

    public void setCountry(String country) {
        this.country.set(country.trim());
    }

    public StringProperty frequencyProperty() {
        return frequency;
    }

    public String getFrequency() {
        return frequency.get();
    }

    public void setFrequency(String frequency) {
        this.frequency.set(frequency.trim());
    }

    public StringProperty bandProperty() {
        return band;
    }

    public String getBand() {
        return band.get();
    }

    public void setBand(String band) {
        this.band.set(band.trim());
    }

    public StringProperty vfoProperty() {
        return vfo;
    }

    public String getVfo() {
        return vfo.get();
    }

    public void setVfo(String vfo) {
        this.vfo.set(vfo.trim());
    }

    public StringProperty modeProperty() {
        return mode;
    }

    public String getMode() {
        return mode.get();
    }

    public void setMode(String mode) {
        this.mode.set(mode.trim());
    }

    public StringProperty txPowerProperty() {
        return txPower;
    }

    public String getTxPower() {
        return txPower.get();
    }

    public void setTxPower(String txPower) {
        this.txPower.set(txPower.trim());
    }

    public StringProperty commentProperty() {
        return comment;
    }

    public String getComment() {
        return comment.get();
    }

    public void setComment(String comment) {
        this.comment.set(comment.trim());
    }

    /**
     * Parses the stored power text with Integer.parseInt, so "100" gives 100, while an empty or
     * non-integer value such as "" or "5.5" throws NumberFormatException.
     */
    public int getTxPowerNumber() {
        return Integer.parseInt(txPower.get());
    }

    /**
     * Resets only the per-contact fields and refills both reports from the current rstDefault.
     * stx, srx, stxString, myXotaRef, xotaId, frequency, band, vfo, mode and txPower keep their
     * values for the next entry.
     */
    public void clear() {
        callsign.set("");
        sent.set(rstDefault);
        received.set(rstDefault);
        name.set("");
        xotaRef.set("");
        srxString.set("");
        gridsquare.set("");
        qth.set("");
        country.set("");
        comment.set("");
    }

    /**
     * Writes directly into the properties and skips the trimming setters, so the other object's
     * values are copied unchanged. profile, operatorCallsign, rstDefault, stxString and srxString
     * are not copied, and setting stx and srx also updates stxObject and srxObject through their
     * two-way link.
     */
    public void copyFrom(LogData other) {
        this.callsign.set(other.getCallsign());
        this.sent.set(other.getSent());
        this.received.set(other.getReceived());
        this.name.set(other.getName());
        this.stx.set(other.getStx());
        this.srx.set(other.getSrx());
        this.setXotaId(other.getXotaId());
        this.myXotaRef.set(other.getMyXotaRef());
        this.xotaRef.set(other.getXotaRef());
        this.gridsquare.set(other.getGridsquare());
        this.qth.set(other.getQth());
        this.country.set(other.getCountry());
        this.frequency.set(other.getFrequency());
        this.band.set(other.getBand());
        this.vfo.set(other.getVfo());
        this.mode.set(other.getMode());
        this.txPower.set(other.getTxPower());
        this.comment.set(other.getComment());
    }

    @Override
    public String toString() {
        // Callsign and name are printed as *** instead of their values, and the quoted '{' and '}'
        // print literal braces. The integer serials go through MessageFormat's number formatting,
        // so in an English locale an stx of 1234 appears as 1,234.
        return MessageFormat.format("LogData'{'callsign={0}, sent={1}, received={2}, name={3}, stx={4}, srx={5}, " +
                "frequency={6}, mode={7}'}'", "***", sent.get(), received.get(), "***", stx.get(), srx.get(),
                frequency.get(), mode.get());
    }
}
