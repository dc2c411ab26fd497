/*
 * A plain bean with a no-argument constructor and getter and setter pairs, so a JSON mapper can
 * write it field by field and build it back. It only holds values and checks none of them.
 */
package uk.co.ralsavik.picondo.view.data;

/**
 * Rig settings as exported to and imported from a JSON file. The fields mirror the RIG_*
 * preferences.
 */
public class RigData {

    private String source;
    private String model;
    private String port;
    /**
     * The baud rate is kept as text, unlike the serial framing fields below it.
     */
    private String baud;
    /**
     * Integer rather than int, so a missing value stays null instead of reading as 0.
     */
    private Integer dataBits;
    private Integer stopBits;
    private String parity;
    /**
     * Primitive, so it stays false when never set.
     */
    private boolean dtr;
    private boolean rts;

    /**
     * Lets a reader build an empty object and fill it through the setters.
     */
    public RigData() {
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getBaud() {
        return baud;
    }

    public void setBaud(String baud) {
        this.baud = baud;
    }

    public Integer getDataBits() {
        return dataBits;
    }

    public void setDataBits(Integer dataBits) {
        this.dataBits = dataBits;
    }

    public Integer getStopBits() {
        return stopBits;
    }

    public void setStopBits(Integer stopBits) {
        this.stopBits = stopBits;
    }

    public String getParity() {
        return parity;
    }

    public void setParity(String parity) {
        this.parity = parity;
    }

    public boolean isDtr() {
        return dtr;
    }

    public void setDtr(boolean dtr) {
        this.dtr = dtr;
    }

    public boolean isRts() {
        return rts;
    }

    public void setRts(boolean rts) {
        this.rts = rts;
    }
}
