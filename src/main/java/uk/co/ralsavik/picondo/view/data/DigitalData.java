/*
 * Records one exchange with a station in one of two forms: a contact entry built from a callsign
 * with sent and received texts and a time, or a decoded incoming line with a Step and a db string.
 * The time is fixed at construction and taken from System.currentTimeMillis() unless it is passed
 * in. The remaining fields can be filled in later through setters. Equality and hashing depend on
 * contactCallsign alone.
 */
package uk.co.ralsavik.picondo.view.data;

import java.util.Objects;

public class DigitalData {

    public enum Step{
        ZERO,
        ONE,
        TWO,
        UNK
    }

    private String incomingLine, contactCallsign;
    /**
     * Starts as true whichever constructor is used; only the setter can clear it.
     */
    private boolean initiatedByMe=true;
    private String gridsquare;
    private long freq;
    private Step step;
    private String db;
    private String sent;
    private String received;
    /**
     * Milliseconds since the epoch; it is final, so no setter can change it.
     */
    private final long time;

    public DigitalData(String contactCallsign, String sent, String received){
        this(contactCallsign, sent, received, System.currentTimeMillis());
    }

    public DigitalData(String contactCallsign, String sent, String received, long time){
        this.contactCallsign = contactCallsign;
        this.sent = sent;
        this.received = received;
        this.time = time;
    }

    /**
     * Leaves contactCallsign null, so any two instances made this way are equal under equals until
     * a callsign is set.
     */
    public DigitalData(String incomingLine, Step step, String db){
        this.incomingLine = incomingLine;
        this.step = step;
        this.db = db;
        this.time = System.currentTimeMillis();
    }

    public long getFreq() {
        return freq;
    }

    public void setFreq(long freq) {
        this.freq = freq;
    }

    public String getGridsquare() {
        return gridsquare;
    }

    public void setGridsquare(String gridsquare) {
        this.gridsquare = gridsquare;
    }

    public boolean isInitiatedByMe() {
        return initiatedByMe;
    }

    public void setInitiatedByMe(boolean initiatedByMe) {
        this.initiatedByMe = initiatedByMe;
    }

    public String getContactCallsign() {
        return contactCallsign;
    }

    public void setContactCallsign(String contactCallsign) {
        this.contactCallsign = contactCallsign;
    }

    public String getIncomingLine() {
        return incomingLine;
    }

    public void setIncomingLine(String incomingLine) {
        this.incomingLine = incomingLine;
    }

    public Step getStep() {
        return step;
    }

    public void setStep(Step step) {
        this.step = step;
    }

    public String getDb() {
        return db;
    }

    public void setDb(String db) {
        this.db = db;
    }

    public String getReceived() {
        return received;
    }

    public void setReceived(String received) {
        this.received = received;
    }

    public String getSent() {
        return sent;
    }

    public void setSent(String sent) {
        this.sent = sent;
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the contact callsign, so two entries for the same station with different
        // texts or times are equal; hashCode below uses the same single field.
        if (o == null || (getClass() != o.getClass())) return false;
        DigitalData that = (DigitalData) o;
        return Objects.equals(contactCallsign, that.contactCallsign);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(contactCallsign);
    }

    /**
     * Gives a text form without overriding toString; gridsquare, freq and initiatedByMe are not
     * included.
     */
    public String print() {
        return "DigitalData{" +
                "contactCallsign='" + contactCallsign + '\'' +
                ", sent='" + sent + '\'' +
                ", received='" + received + '\'' +
                ", step=" + step +
                ", db='" + db + '\'' +
                ", time=" + time +
                ", incomingLine='" + incomingLine + '\'' +
                '}';
    }
}
