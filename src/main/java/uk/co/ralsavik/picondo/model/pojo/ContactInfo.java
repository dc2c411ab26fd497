/*
 * Carries one contact record as a mutable bean of text fields, each with a plain getter and setter
 * and no other logic. Every value is held as a String exactly as set, including frequencies,
 * points, zones and timestamps, so parsing, units and validation fall to the code that fills or
 * reads it. No constructor is declared, so the compiler's no-argument constructor leaves every
 * field null until a setter runs. No equals or hashCode is defined, so two instances compare by
 * identity.
 */
package uk.co.ralsavik.picondo.model.pojo;

public class ContactInfo {

    /**
     * Each field below is read and written only through its own get/set pair. Bean property names
     * come from the accessor names, so renaming a field without its accessors leaves the property
     * name unchanged for any property-based reader.
     */
    private String app;                     // Program used
    private String contestname;             // Name of Contest
    private String contestnr;               // Part No of Contest
    private String timestamp;               // Time of Contact
    private String mycall;                  // Callsign QSO was made on
    private String band;                    // Band QSO was made on
    private String rxfreq;                  // RX Frequency
    private String txfreq;                  // TX Frequency
    private String operator;                // Operator callsign
    private String mode;                    // Mode
    private String call;                    // Callsign QSO was made to
    private String countryprefix;
    private String wpxprefix;
    private String stationprefix;
    private String continent;
    private String snt;                     // Sent exchange
    private String sntnr;
    private String rcv;                     // Received exchange
    private String rcvnr;
    private String gridsquare;              // Gridsquare of the other station
    private String exchangel;
    private String section;                 // Section
    private String comment;
    private String qth;                     // QTH
    private String name;
    private String power;                   // Power
    private String misctext;
    private String zone;                    // Zone
    private String prec;                    // Precedence
    private String ck;                      // Check
    private String ismultiplierl;           // IsMultiplier1
    private String ismultiplier2;           // IsMultiplier2
    private String ismultiplier3;           // IsMultiplier3
    private String points;                  // QSO Points
    private String radionr;                 // Radio Nr
    private String run1run2;
    private String roverLocation;           // RoverLocation
    private String radioInterfaced;
    private String networkedCompNr;         // NetworkedCompNr.
    private String isOriginal;
    private String netBiosName;
    private String isRunQSO;
    private String stationName;
    private String id;
    private String isClaimedQso;
    private String oldtimestamp;
    private String oldcall;
    private String sentExchange;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getContestname() {
        return contestname;
    }

    public void setContestname(String contestname) {
        this.contestname = contestname;
    }

    public String getContestnr() {
        return contestnr;
    }

    public void setContestnr(String contestnr) {
        this.contestnr = contestnr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Any text is accepted and no date layout is enforced. Comparing or sorting contacts by time
     * therefore needs the text parsed first, and a plain string sort only orders correctly when
     * every value shares one fixed-width layout.
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getMycall() {
        return mycall;
    }

    public void setMycall(String mycall) {
        this.mycall = mycall;
    }

    public String getBand() {
        return band;
    }

    public void setBand(String band) {
        this.band = band;
    }

    /**
     * Returns the frequency text unchanged with no unit or number format applied, so "14.074" and
     * "14074" come back exactly as they were set. txfreq behaves the same way.
     */
    public String getRxfreq() {
        return rxfreq;
    }

    public void setRxfreq(String rxfreq) {
        this.rxfreq = rxfreq;
    }

    public String getTxfreq() {
        return txfreq;
    }

    public void setTxfreq(String txfreq) {
        this.txfreq = txfreq;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getCall() {
        return call;
    }

    /**
     * No trimming or case folding is applied, so a lower-case or space-padded callsign is kept as
     * given. Code that matches callsigns must normalise both sides itself.
     */
    public void setCall(String call) {
        this.call = call;
    }

    public String getCountryprefix() {
        return countryprefix;
    }

    public void setCountryprefix(String countryprefix) {
        this.countryprefix = countryprefix;
    }

    public String getWpxprefix() {
        return wpxprefix;
    }

    public void setWpxprefix(String wpxprefix) {
        this.wpxprefix = wpxprefix;
    }

    public String getStationprefix() {
        return stationprefix;
    }

    public void setStationprefix(String stationprefix) {
        this.stationprefix = stationprefix;
    }

    public String getContinent() {
        return continent;
    }

    public void setContinent(String continent) {
        this.continent = continent;
    }

    public String getSnt() {
        return snt;
    }

    public void setSnt(String snt) {
        this.snt = snt;
    }

    public String getSntnr() {
        return sntnr;
    }

    public void setSntnr(String sntnr) {
        this.sntnr = sntnr;
    }

    public String getRcv() {
        return rcv;
    }

    public void setRcv(String rcv) {
        this.rcv = rcv;
    }

    public String getRcvnr() {
        return rcvnr;
    }

    public void setRcvnr(String rcvnr) {
        this.rcvnr = rcvnr;
    }

    public String getGridsquare() {
        return gridsquare;
    }

    /**
     * The value is not checked for length or character set, so any string, including an empty one,
     * is stored and returned as is.
     */
    public void setGridsquare(String gridsquare) {
        this.gridsquare = gridsquare;
    }

    public String getExchangel() {
        return exchangel;
    }

    public void setExchangel(String exchangel) {
        this.exchangel = exchangel;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getQth() {
        return qth;
    }

    public void setQth(String qth) {
        this.qth = qth;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    public String getMisctext() {
        return misctext;
    }

    public void setMisctext(String misctext) {
        this.misctext = misctext;
    }

    public String getZone() {
        return zone;
    }

    /**
     * The zone is stored as text with no range check. A caller that needs a number must parse it
     * and handle null or non-numeric values.
     */
    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getPrec() {
        return prec;
    }

    public void setPrec(String prec) {
        this.prec = prec;
    }

    public String getCk() {
        return ck;
    }

    public void setCk(String ck) {
        this.ck = ck;
    }

    public String getIsmultiplierl() {
        return ismultiplierl;
    }

    public void setIsmultiplierl(String ismultiplierl) {
        this.ismultiplierl = ismultiplierl;
    }

    public String getIsmultiplier2() {
        return ismultiplier2;
    }

    public void setIsmultiplier2(String ismultiplier2) {
        this.ismultiplier2 = ismultiplier2;
    }

    public String getIsmultiplier3() {
        return ismultiplier3;
    }

    public void setIsmultiplier3(String ismultiplier3) {
        this.ismultiplier3 = ismultiplier3;
    }

    public String getPoints() {
        return points;
    }

    /**
     * Points are stored as text without checking that they are numeric. Totalling scores needs a
     * parse that copes with null or non-numeric entries.
     */
    public void setPoints(String points) {
        this.points = points;
    }

    public String getRadionr() {
        return radionr;
    }

    public void setRadionr(String radionr) {
        this.radionr = radionr;
    }

    public String getRun1run2() {
        return run1run2;
    }

    public void setRun1run2(String run1run2) {
        this.run1run2 = run1run2;
    }

    public String getRoverLocation() {
        return roverLocation;
    }

    public void setRoverLocation(String roverLocation) {
        this.roverLocation = roverLocation;
    }

    public String getRadioInterfaced() {
        return radioInterfaced;
    }

    public void setRadioInterfaced(String radioInterfaced) {
        this.radioInterfaced = radioInterfaced;
    }

    public String getNetworkedCompNr() {
        return networkedCompNr;
    }

    public void setNetworkedCompNr(String networkedCompNr) {
        this.networkedCompNr = networkedCompNr;
    }

    /**
     * Because this getter is named getIsOriginal and returns a String, bean introspection reports
     * the property as isOriginal. The same rule gives isRunQSO and isClaimedQso below.
     */
    public String getIsOriginal() {
        return isOriginal;
    }

    public void setIsOriginal(String isOriginal) {
        this.isOriginal = isOriginal;
    }

    public String getNetBiosName() {
        return netBiosName;
    }

    public void setNetBiosName(String netBiosName) {
        this.netBiosName = netBiosName;
    }

    public String getIsRunQSO() {
        return isRunQSO;
    }

    public void setIsRunQSO(String isRunQSO) {
        this.isRunQSO = isRunQSO;
    }

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    /**
     * The id is text, not a number, so "7" and "07" are different values here, and nothing in this
     * class keeps it unique.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIsClaimedQso() {
        return isClaimedQso;
    }

    public void setIsClaimedQso(String isClaimedQso) {
        this.isClaimedQso = isClaimedQso;
    }

    /**
     * This value is independent of timestamp, and setting either one never changes the other.
     * oldcall relates to call in the same way.
     */
    public String getOldtimestamp() {
        return oldtimestamp;
    }

    public void setOldtimestamp(String oldtimestamp) {
        this.oldtimestamp = oldtimestamp;
    }

    public String getOldcall() {
        return oldcall;
    }

    public void setOldcall(String oldcall) {
        this.oldcall = oldcall;
    }

    /**
     * sentExchange is a separate field from snt and sntnr. Setting any one of them leaves the
     * others untouched, and the class never derives one from another.
     */
    public String getSentExchange() {
        return sentExchange;
    }

    public void setSentExchange(String sentExchange) {
        this.sentExchange = sentExchange;
    }

}
