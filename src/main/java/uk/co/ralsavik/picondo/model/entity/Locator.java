/*
 * Locator links a callsign to a grid square, with a numeric id.
 */
package uk.co.ralsavik.picondo.model.entity;

public class Locator {

    private int id;
    private String callsign;
    private String gridsquare;

    public Locator() { }

    public Locator(int id, String callsign, String gridsquare) {
        this.id = id;
        this.callsign = callsign;
        this. gridsquare = gridsquare;
    }

    /**
     * Used when the id is not yet known; id keeps its default of 0, as it also does with the empty
     * constructor.
     */
    public Locator(String callsign, String gridsquare) {
        this.callsign = callsign;
        this. gridsquare = gridsquare;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCallsign() {
        return callsign;
    }

    public void setCallsign(String callsign) {
        this.callsign = callsign;
    }

    public String getGridsquare() {
        return gridsquare;
    }

    public void setGridsquare(String gridsquare) {
        this.gridsquare = gridsquare;
    }

    /**
     * The callsign is masked with asterisks so it does not appear in the output; the id and grid
     * square print as stored.
     */
    @Override
    public String toString() {
        return "Locator{" +
                "id=" + id +
                ", callsign='" + "***" + '\'' +
                ", gridsquare='" + gridsquare + '\'' +
                '}';
    }

}
