/*
 * Collects the header values of a Cabrillo contest log in one mutable object, filled through the
 * nested Builder and read back through plain getters. Single-valued entries are nullable fields.
 * Entries that can repeat, such as address lines, operators, soapbox lines and off-times, are
 * lists that start empty and grow through the Builder's add methods. The Builder writes straight
 * into one header instance and build hands out that same instance, so nothing is copied or
 * validated along the way.
 */
package uk.co.ralsavik.picondo.model.cabrillo;

import java.util.ArrayList;
import java.util.List;

public class CabrilloHeader {
    /**
     * Each String field stays null until its Builder setter is called, so readers must treat null
     * as an absent value.
     */
    private String callsign;
    private String contest;
    private String location;
    private String categoryOperator;
    private String categoryAssisted;
    private String categoryBand;
    private String categoryPower;
    private String categoryMode;
    private String categoryTransmitter;
    private String categoryStation;
    private String categoryTime;
    private String categoryOverlay;
    /**
     * Boxed Integer, so an unset score is null and stays distinct from a claimed score of zero.
     */
    private Integer claimedScore;
    private String club;
    private String createdBy;
    private String email;
    private String gridLocator;
    private String name;
    /**
     * List fields are created empty at construction, so the add methods and getters never meet a
     * null list, even when no line was added.
     */
    private List<String> addressLines = new ArrayList<>();
    private String addressCity;
    private String addressStateProvince;
    private String addressPostalCode;
    private String addressCountry;
    private List<String> operators = new ArrayList<>();
    private List<String> soapboxLines = new ArrayList<>();
    private String certificate;
    private String iotaIslandName;
    private List<OffTime> offTimes = new ArrayList<>();

    /**
     * Each call creates a new Builder with its own fresh header, so separate builds do not share
     * state.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The header is created together with the Builder and shared by every setter and by build;
         * there is no separate set of pending values.
         */
        private final CabrilloHeader header = new CabrilloHeader();

        /**
         * Each setter assigns the field directly, including null, and returns this for chaining;
         * calling a setter twice keeps the last value.
         */
        public Builder callsign(String callsign) {
            header.callsign = callsign;
            return this;
        }

        public Builder contest(String contest) {
            header.contest = contest;
            return this;
        }

        public Builder location(String location) {
            header.location = location;
            return this;
        }

        public Builder categoryOperator(String categoryOperator) {
            header.categoryOperator = categoryOperator;
            return this;
        }

        public Builder categoryAssisted(String categoryAssisted) {
            header.categoryAssisted = categoryAssisted;
            return this;
        }

        public Builder categoryBand(String categoryBand) {
            header.categoryBand = categoryBand;
            return this;
        }

        public Builder categoryPower(String categoryPower) {
            header.categoryPower = categoryPower;
            return this;
        }

        public Builder categoryMode(String categoryMode) {
            header.categoryMode = categoryMode;
            return this;
        }

        public Builder categoryTransmitter(String categoryTransmitter) {
            header.categoryTransmitter = categoryTransmitter;
            return this;
        }

        public Builder categoryStation(String categoryStation) {
            header.categoryStation = categoryStation;
            return this;
        }

        public Builder categoryTime(String categoryTime) {
            header.categoryTime = categoryTime;
            return this;
        }

        public Builder categoryOverlay(String categoryOverlay) {
            header.categoryOverlay = categoryOverlay;
            return this;
        }

        /**
         * Takes a boxed Integer, so passing null clears a score set earlier.
         */
        public Builder claimedScore(Integer claimedScore) {
            header.claimedScore = claimedScore;
            return this;
        }

        public Builder club(String club) {
            header.club = club;
            return this;
        }

        public Builder createdBy(String createdBy) {
            header.createdBy = createdBy;
            return this;
        }

        public Builder email(String email) {
            header.email = email;
            return this;
        }

        public Builder gridLocator(String gridLocator) {
            header.gridLocator = gridLocator;
            return this;
        }

        public Builder name(String name) {
            header.name = name;
            return this;
        }

        public Builder addressCity(String addressCity) {
            header.addressCity = addressCity;
            return this;
        }

        public Builder addressStateProvince(String addressStateProvince) {
            header.addressStateProvince = addressStateProvince;
            return this;
        }

        public Builder addressPostalCode(String addressPostalCode) {
            header.addressPostalCode = addressPostalCode;
            return this;
        }

        public Builder addressCountry(String addressCountry) {
            header.addressCountry = addressCountry;
            return this;
        }

        public Builder certificate(String certificate) {
            header.certificate = certificate;
            return this;
        }

        public Builder iotaIslandName(String iotaIslandName) {
            header.iotaIslandName = iotaIslandName;
            return this;
        }

        /**
         * Lines keep the order in which they were added, and duplicates are kept too, with no
         * check or trimming.
         */
        public Builder addAddressLine(String addressLine) {
            header.addressLines.add(addressLine);
            return this;
        }

        /**
         * Appends one operator per call with no splitting, so a single string holding several
         * callsigns stays as one entry.
         */
        public Builder addOperator(String operator) {
            header.operators.add(operator);
            return this;
        }

        public Builder addSoapboxLine(String soapboxLine) {
            header.soapboxLines.add(soapboxLine);
            return this;
        }

        /**
         * Off-time periods are stored in call order and are not checked for overlap or ordering.
         */
        public Builder addOffTime(OffTime offTime) {
            header.offTimes.add(offTime);
            return this;
        }

        /**
         * Returns the live header rather than a copy, so setters called on this Builder afterwards
         * still change the returned object, and calling build twice yields the same instance.
         */
        public CabrilloHeader build() {
            return header;
        }
    }

    // Getters
    public String getCallsign() { return callsign; }
    public String getContest() { return contest; }
    public String getLocation() { return location; }
    public String getCategoryOperator() { return categoryOperator; }
    public String getCategoryAssisted() { return categoryAssisted; }
    public String getCategoryBand() { return categoryBand; }
    public String getCategoryPower() { return categoryPower; }
    public String getCategoryMode() { return categoryMode; }
    public String getCategoryTransmitter() { return categoryTransmitter; }
    public String getCategoryStation() { return categoryStation; }
    public String getCategoryTime() { return categoryTime; }
    public String getCategoryOverlay() { return categoryOverlay; }
    public Integer getClaimedScore() { return claimedScore; }
    public String getClub() { return club; }
    public String getCreatedBy() { return createdBy; }
    public String getEmail() { return email; }
    public String getGridLocator() { return gridLocator; }
    public String getName() { return name; }
    /**
     * The list getters return the stored lists themselves, so a caller that adds to or clears one
     * changes the header.
     */
    public List<String> getAddressLines() { return addressLines; }
    public String getAddressCity() { return addressCity; }
    public String getAddressStateProvince() { return addressStateProvince; }
    public String getAddressPostalCode() { return addressPostalCode; }
    public String getAddressCountry() { return addressCountry; }
    public List<String> getOperators() { return operators; }
    public List<String> getSoapboxLines() { return soapboxLines; }
    public String getCertificate() { return certificate; }
    public String getIotaIslandName() { return iotaIslandName; }
    public List<OffTime> getOffTimes() { return offTimes; }

    /**
     * One off-time period, held as four Strings exactly as given, with no parsing or checking of
     * the dates or times.
     */
    public static class OffTime {
        private final String startDate;
        private final String startTime;
        private final String endDate;
        private final String endTime;

        /**
         * Arguments are positional Strings in start-date, start-time, end-date, end-time order, so
         * a swap compiles but stores values in the wrong slots.
         */
        public OffTime(String startDate, String startTime, String endDate, String endTime) {
            this.startDate = startDate;
            this.startTime = startTime;
            this.endDate = endDate;
            this.endTime = endTime;
        }

        public String getStartDate() { return startDate; }
        public String getStartTime() { return startTime; }
        public String getEndDate() { return endDate; }
        public String getEndTime() { return endTime; }
    }
}
