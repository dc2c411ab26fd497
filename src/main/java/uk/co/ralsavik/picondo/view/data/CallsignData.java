/*
 * Holds the parsed pieces of one entered callsign: base call, suffix and its Condition, home and
 * abroad DXCC numbers, country names and codes, and an optional whoIsNext value. These are filled
 * either through the full constructor or through setters after creating the object with only the
 * input text. Two derived checks read this state: a non-null whoIsNext marks a who-is-next case,
 * and a non-null abroad country marks operation abroad. from() builds a separate holder with the
 * same field values, so later setters on the copy do not change the source.
 */
package uk.co.ralsavik.picondo.view.data;

import uk.co.ralsavik.picondo.model.util.CallsignUtils;

/**
 * CallsignData is a container object that takes all data as input, and provides
 * methods to query the data.
 */
public class CallsignData {

    /**
     * Each constant's name is the suffix text it matches, and its constructor argument is the
     * readable description that getType() returns.
     */
    public enum Condition {
        A("Alternative Location"),
        P("Portable"),
        M("Mobile"),
        MM("Maritime Mobile"),
        AM("Aeronautical Mobile"),
        B("Beacon Station"),
        R("Repeater Station"),
        QRP("Low Power"),
        QRO("High Power");

        private final String type;

        Condition(String type){
            this.type = type;
        }

        /**
         * Compares exactly and case-sensitively with the constant names, so "MM" gives MM, while
         * "mm" or "/MM" give null. Null is also the result for any unlisted suffix, so callers
         * must check for it.
         */
        public static Condition fromSuffix(String suffix){
            for(Condition c : Condition.values()){
                if(c.name().equals(suffix)){
                    return c;
                }
            }
            return null;
        }

        public String getType(){
            return this.type;
        }
    }


    /**
     * Raw text as entered; only the constructors set it, because there is no setter.
     */
    private String inputCall;
    private Condition condition;
    private String callsign;
    private String suffix;
    private String abroadPrefix;
    /**
     * Primitive DXCC numbers stay 0 when the no-argument or input-only constructor is used and no
     * setter is called.
     */
    private int callDxcc;
    private String callCountry;
    private String callCode;
    private int abroadDxcc;
    private String abroadCountry;
    private String abroadCode;
    private String whoIsNext;


    /**
     * Leaves every field null or 0, so both derived checks below report false.
     */
    public CallsignData(){}

    public CallsignData(String inputCall){
        this.inputCall = inputCall;
    }

    public CallsignData(String inputCall, Condition condition, String callsign, String suffix, String abroadPrefix, int callDxcc, String callCountry,
                        String callCode, int abroadDxcc, String abroadCountry, String abroadCode, String whoIsNext) {
        this.inputCall = inputCall;
        this.condition = condition;
        this.callsign = callsign;
        this.suffix = suffix;
        this.abroadPrefix = abroadPrefix;
        this.callDxcc = callDxcc;
        this.callCountry = callCountry;
        this.callCode = callCode;
        this.abroadDxcc = abroadDxcc;
        this.abroadCountry = abroadCountry;
        this.abroadCode = abroadCode;
        this.whoIsNext = whoIsNext;
    }

    /**
     * Copies field by field through the getters. The copy shares the same String and enum
     * references, which cannot change, and fields set later on either object stay independent.
     */
    public static CallsignData from(CallsignData otherData){
        return new CallsignData(
                otherData.getInputCall(),
                otherData.getCondition(),
                otherData.getCallsign(),
                otherData.getSuffix(),
                otherData.getAbroadPrefix(),
                otherData.getCallDxcc(),
                otherData.getCallCountry(),
                otherData.getCallCode(),
                otherData.getAbroadDxcc(),
                otherData.getAbroadCountry(),
                otherData.getAbroadCode(),
                otherData.getWhoIsNext()
        );
    }

    public boolean isWhoIsNextSituation(){
        return this.whoIsNext != null;
    }

    public String getInputCall() {
        return inputCall;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    /**
     * Depends on abroadCountry alone, so setting only abroadPrefix or abroadDxcc does not make
     * this true.
     */
    public boolean isOperatingAbroad(){
        return abroadCountry != null;
    }

    public String getCallCode() {
        return callCode;
    }

    public void setCallCode(String callCode) {
        this.callCode = callCode;
    }

    public String getAbroadCode() {
        return abroadCode;
    }

    public void setAbroadCode(String abroadCode) {
        this.abroadCode = abroadCode;
    }

    public String getCallsign() {
        return callsign;
    }

    public void setCallsign(String callsign) {
        this.callsign = callsign;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getAbroadPrefix() {
        return abroadPrefix;
    }

    public void setAbroadPrefix(String abroadPrefix) {
        this.abroadPrefix = abroadPrefix;
    }

    public int getCallDxcc() {
        return callDxcc;
    }

    public void setCallDxcc(int callDxcc) {
        this.callDxcc = callDxcc;
    }

    public String getCallCountry() {
        return callCountry;
    }

    public void setCallCountry(String callCountry) {
        this.callCountry = callCountry;
    }

    public int getAbroadDxcc() {
        return abroadDxcc;
    }

    public void setAbroadDxcc(int abroadDxcc) {
        this.abroadDxcc = abroadDxcc;
    }

    public String getAbroadCountry() {
        return abroadCountry;
    }

    public void setAbroadCountry(String abroadCountry) {
        this.abroadCountry = abroadCountry;
    }

    public String getWhoIsNext() {
        return whoIsNext;
    }

    public void setWhoIsNext(String whoIsNext) {
        this.whoIsNext = whoIsNext;
    }

    /**
     * The callsign entry is taken from CallsignUtils.getRandomStationCall() instead of the stored
     * callsign, so the stored call never appears in this text; whoIsNext is also left out.
     */
    @Override
    public String toString(){
        return "CallsignData{" +
                "inputCall='" + inputCall + '\'' +
                ", condition=" + condition +
                ", callsign='" + CallsignUtils.getRandomStationCall() + '\'' +
                ", suffix='" + suffix + '\'' +
                ", abroadPrefix='" + abroadPrefix + '\'' +
                ", callDxcc=" + callDxcc +
                ", callCountry='" + callCountry + '\'' +
                ", callCode='" + callCode + '\'' +
                ", abroadDxcc=" + abroadDxcc +
                ", abroadCountry='" + abroadCountry + '\'' +
                ", abroadCode='" + abroadCode + '\'' +
                '}';
    }
}
