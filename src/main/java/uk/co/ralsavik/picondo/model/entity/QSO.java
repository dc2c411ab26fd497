/*
 * Holds every value recorded for one radio contact, plus its upload, card and bookkeeping state,
 * as a mutable bean with a getter and setter per field. Instances come either from the no-argument
 * constructor followed by setters, or from builder(), chained Builder calls and build(). build()
 * hands the Builder to a private constructor that copies each of its fields across one by one.
 * Identity for equals and hashCode rests on exactly five fields: call, qsoDate, timeOn, freq and
 * mode; every other field, id included, is ignored there. toString prints a subset of fields with
 * the call replaced by asterisks, and no method here validates, trims or defaults any value.
 */
package uk.co.ralsavik.picondo.model.entity;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Objects;

/**
 * JavaBeans class containing (POJO) all the details around a QSO
 */
public class QSO {
    /**
     * Boxed, so it stays null on a QSO made by the no-argument constructor or by a Builder whose
     * id was never set. It takes no part in equals or hashCode, so two records with different ids
     * can still be equal.
     */
    private Long id;                    // Unique QSO Id
    private String call;                // <CALL:6>
    private String rstSent;             // <RST_SENT:3>
    private String rstRcvd;             // <RST_RCVD:3>
    /**
     * Date and start time sit in separate fields and both feed equals, so two contacts that differ
     * only by one minute of timeOn are different QSOs.
     */
    private LocalDate qsoDate;          // <QSO_DATE:8>
    private LocalTime timeOn;           // <TIME_ON:4>
    /**
     * The end date and time are stored independently of qsoDate and timeOn; nothing here checks
     * that they fall after the start.
     */
    private LocalDate qsoDateOff;       // <QSO_DATE_OFF:8>
    private LocalTime timeOff;          // <TIME_OFF:4>
    private String gridsquare;          // Operator's Grid Square
    /**
     * Kept as text rather than a number, so equals compares the exact characters: "14.074" and
     * "14.0740" make two QSOs unequal even though the values match numerically.
     */
    private String freq;                // <FREQ:8>
    private String band;                // <BAND:2>
    /**
     * mode is part of equals and hashCode while subMode is not, so two contacts differing only in
     * subMode count as equal.
     */
    private String mode;                // <MODE:2>
    private String subMode;             // <SUBMODE:3>
    private String stationCallsign;     // <STATION_CALLSIGN:5>
    private String myGridsquare;        // <MY_GRIDSQUARE:6>
    /**
     * Boxed so that null can stand for no value given, distinct from zero.
     */
    private Integer txPwr;              // Transmit Power
    private String comment;             // Optional comment from operator
    private String name;                // <NAME:15>
    private String operator;            // <OPERATOR:10>
    private String propMode;            // <PROP_MODE:3>
    private Integer xotaId;             // Generic Id for POTA/SOTA/HEMA reference entities
    private String myXotaRef;           // <MY_POTA_REF:8> | <MY_SOTA_REF:8> | <MY_HEMA_REF:8>
    private String xotaRef;             // <POTA_REF:8> | <SOTA_REF:8> | <HEMA_REF:8>
    private Integer srx;                // <SRX:3>
    private Integer stx;                // <STX:3>
    private String srxString;           // <SRX_STRING:13>
    private String stxString;           // <STX_STRING:13>
    private String qth;                 // <QTH:13>
    private String country;             // <COUNTRY:11>[Country Name]
    private Integer cqz;                // <CQZ:2>[Zone Number]
    private Integer ituz;               // <ITUZ:2>[Zone Number]?? not 100% on this one
    private String myAntenna;           // <MY_ANTENNA:9>[Description: Multiline]?
    private String myRig;               // <MY_RIG:5>[Description: Multiline]?
    private String myName;              // <MY_NAME:7>[Operator's Name field in settings]
    private Integer myItuZone;          // <MY_ITU_ZONE:11>
    private Integer myCqZone;           // <MY_CQ_ZONE:10>
    private String myCountry;           // <MY_COUNTRY:10>[Operator's country] -Possibly??? other than dx?
    private String myCity;              // <MY_CITY:7>[From operator's profile settings](Shouldn't show here)
    private Long logbookId;             // Link with Logbook Table
    private Integer dxcc;               // <DXCC:4>[an integer] and/or
                                        // <DXCC:16>[A full dxcc description]
    private Integer myDxcc;             // <MY_DXCC:7>

    // TODO Implement ADIF files for each of these below and IDs
    private Integer lotwUpload;
    /**
     * This timestamp and the ones below each pair with the Integer flag just above it. Flag and
     * date are set through separate setters and nothing keeps them consistent, so a flag can carry
     * a null date or the reverse.
     */
    private LocalDateTime lotwUploadDate;
    private Integer qrzUpload;
    private LocalDateTime qrzUploadDate;
    private Integer clublogUpload;
    private LocalDateTime clublogUploadDate;
    private Integer hamawardUpload;
    private LocalDateTime hamawardUploadDate;
    private Integer qslCard;
    private LocalDateTime qslCardDate;

    private String state;
    /**
     * The only primitive among the id fields, so it defaults to 0 rather than null; a reader
     * seeing 0 cannot tell an unset profile from a real value of 0.
     */
    private int profileId;
    private Long activityId;
    /**
     * Neither timestamp is filled in by this class; both stay null unless a caller or the Builder
     * supplies them.
     */
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;

    // Empty default QSO constructor
    public QSO() {
    }

    // Private constructor used by the builder
    private QSO(Builder builder) {
        // Copies each Builder field in turn. A field added to QSO and to Builder but left out of
        // this list is silently dropped by build(), ending up null (or 0 for profileId).
        this.id = builder.id;
        this.call = builder.call;
        this.rstSent = builder.rstSent;
        this.rstRcvd = builder.rstRcvd;
        this.qsoDate = builder.qsoDate;
        this.timeOn = builder.timeOn;
        this.qsoDateOff = builder.qsoDateOff;
        this.timeOff = builder.timeOff;
        this.gridsquare = builder.gridsquare;
        this.freq = builder.freq;
        this.band = builder.band;
        this.mode = builder.mode;
        this.subMode = builder.subMode; 
        this.stationCallsign = builder.stationCallsign;
        this.myGridsquare = builder.myGridsquare;
        this.txPwr = builder.txPwr;
        this.comment = builder.comment;
        this.name = builder.name;
        this.operator = builder.operator;
        this.propMode = builder.propMode;
        this.xotaId = builder.xotaId;
        this.myXotaRef = builder.myXotaRef;
        this.xotaRef = builder.xotaRef;
        this.srx = builder.srx;
        this.stx = builder.stx;
        this.srxString = builder.srxString;
        this.stxString = builder.stxString;
        this.qth = builder.qth;
        this.country = builder.country;
        this.cqz = builder.cqz; 
        this.ituz = builder.ituz;
        this.myAntenna = builder.myAntenna;
        this.myRig = builder.myRig;
        this.myName = builder.myName;
        this.myItuZone = builder.myItuZone;
        this.myCqZone = builder.myCqZone;
        this.myCountry = builder.myCountry;
        this.myCity = builder.myCity;
        this.logbookId = builder.logbookId;
        this.lotwUpload = builder.lotwUpload;
        this.lotwUploadDate = builder.lotwUploadDate;
        this.qrzUpload = builder.qrzUpload;
        this.qrzUploadDate = builder.qrzUploadDate;
        this.clublogUpload = builder.clublogUpload;
        this.clublogUploadDate = builder.clublogUploadDate;
        this.hamawardUpload = builder.hamawardUpload;
        this.hamawardUploadDate = builder.hamawardUploadDate;
        this.qslCard = builder.qslCard;
        this.qslCardDate = builder.qslCardDate;
        this.dxcc = builder.dxcc;
        this.myDxcc = builder.myDxcc;
        this.state = builder.state;
        this.profileId = builder.profileId;
        this.activityId = builder.activityId;
        this.createdAt = builder.createdAt;
        this.updatedAt = builder.updatedAt;
    }

    // Builder class (QSO)
    public static class Builder {
        /**
         * Builder mirrors every QSO field with the same type and default, so any value never set
         * reaches the QSO as null, or 0 for the primitive profileId.
         */
        private Long id;                  // Unique QSO Id
        private String call;              // <CALL:6>
        private String rstSent;           // <RST_SENT:3>
        private String rstRcvd;           // <RST_RCVD:3>
        private LocalDate qsoDate;        // <QSO_DATE:8>
        private LocalTime timeOn;         // <TIME_ON:4>
        private LocalDate qsoDateOff;     // <QSO_DATE_OFF:8>
        private LocalTime timeOff;        // <TIME_OFF:4>
        private String gridsquare;        // Operator's Grid Square
        private String freq;              // <FREQ:8>
        private String band;              // <BAND:2>
        private String mode;              // <MODE:2>
        private String subMode;           // <SUBMODE:3>
        private String stationCallsign;   // <STATION_CALLSIGN:5>
        private String myGridsquare;      // <MY_GRIDSQUARE:6>
        private Integer txPwr;            // Transmit Power
        private String comment;           // Optional comment from operator
        private String name;              // <NAME:15>
        private String operator;          // <OPERATOR:10>
        private String propMode;          // <PROP_MODE:3>
        private Integer xotaId;           // Generic Id for POTA/SOTA/HEMA reference entities
        private String myXotaRef;         // <MY_POTA_REF:8> | <MY_SOTA_REF:8> | <MY_HEMA_REF:8>
        private String xotaRef;           // <POTA_REF:8> | <SOTA_REF:8> | <HEMA_REF:8>
        private Integer srx;              // <SRX:3>
        private Integer stx;              // <STX:3>
        private String srxString;         // <SRX_STRING:13>
        private String stxString;         // <STX_STRING:13>
        private String qth;               // <QTH:13>
        private String country;           // <COUNTRY:11>[Country Name]
        private Integer cqz;              // <CQZ:2>[Zone Number]
        private Integer ituz;             // <ITUZ:2>[Zone Number]?? not 100% on this one
        private String myAntenna;         // <MY_ANTENNA:9>[Description: Multiline]?
        private String myRig;             // <MY_RIG:5>[Description: Multiline]?
        private String myName;            // <MY_NAME:7>[Operator's Name field in settings]
        private Integer myItuZone;        // <MY_ITU_ZONE:11>
        private Integer myCqZone;         // <MY_CQ_ZONE:10>
        private String myCountry;         // <MY_COUNTRY:10>[Operator's country] -Possibly??? other than dx?
        private String myCity;            // <MY_CITY:7>[From operator's profile settings](Shouldn't show here)
        private Long logbookId;           // Link with Logbook Table
        private Integer dxcc;             // <DXCC:4>[an integer] and/or
                                        // <DXCC:16>[A full dxcc description]
        private Integer myDxcc;           // <MY_DXCC:7>
   
        private Integer lotwUpload;
        private LocalDateTime lotwUploadDate;
        private Integer qrzUpload;
        private LocalDateTime qrzUploadDate;
        private Integer clublogUpload;
        private LocalDateTime clublogUploadDate;
        private Integer hamawardUpload;
        private LocalDateTime hamawardUploadDate;
        private Integer qslCard;
        private LocalDateTime qslCardDate;
        
        private String state;
        /**
         * Primitive like the matching QSO field, so build() passes 0 when profileId(...) was never
         * called.
         */
        private int profileId;
        private Long activityId;
        private LocalDateTime createdAt;
        private LocalDateTime updatedAt;
    

        /**
         * Each Builder setter stores its argument and returns the same Builder so calls chain.
         * Repeating a setter keeps the last value, and passing null clears one set earlier.
         */
        public Builder id(Long id) {
            this.id = id;
            return this;
        }
    
        public Builder call(String call) {
            this.call = call;
            return this;
        }
    
        public Builder rstSent(String rstSent) {
            this.rstSent = rstSent;
            return this;
        }
    
        public Builder rstRcvd(String rstRcvd) {
            this.rstRcvd = rstRcvd;
            return this;
        }
    
        public Builder qsoDate(LocalDate qsoDate) {
            this.qsoDate = qsoDate;
            return this;
        }
    
        public Builder timeOn(LocalTime timeOn) {
            this.timeOn = timeOn;
            return this;
        }

        public Builder qsoDateOff(LocalDate qsoDateOff) {
            this.qsoDateOff = qsoDateOff;
            return this;
        }

        public Builder timeOff(LocalTime timeOff) {
            this.timeOff = timeOff;
            return this;
        }

        public Builder gridsquare(String gridsquare) {
            this.gridsquare = gridsquare;
            return this;
        }

        public Builder freq(String freq) {
            this.freq = freq;
            return this;
        }
    
        public Builder band(String band) {
            this.band = band;
            return this;
        }
    
        public Builder mode(String mode) {
            this.mode = mode;
            return this;
        }
    
        public Builder subMode(String subMode) {
            this.subMode = subMode;
            return this;
        }

        public Builder stationCallsign(String stationCallsign) {
            this.stationCallsign = stationCallsign;
            return this;
        } 

        public Builder myGridsquare(String myGridsquare) {
            this.myGridsquare = myGridsquare;
            return this;
        }

        public Builder txPwr(Integer txPwr) {
            this.txPwr = txPwr;
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }
    
        public Builder name(String name) {
            this.name = name;
            return this;
        }
    
        public Builder operator(String operator) {
            this.operator = operator;
            return this;
        }
    
        public Builder propMode(String propMode) {
            this.propMode = propMode;
            return this;
        }

        public Builder xotaId(Integer xotaId) {
            this.xotaId = xotaId;
            return this;
        }
    
        public Builder myXotaRef(String myXotaRef) {
            this.myXotaRef = myXotaRef;
            return this;
        }
    
        public Builder xotaRef(String xotaRef) {
            this.xotaRef = xotaRef;
            return this;
        }
    
        public Builder srx(Integer srx) {
            this.srx = srx;
            return this;
        }
    
        public Builder stx(Integer stx) {
            this.stx = stx;
            return this;
        }

        public Builder srxString(String srxString) {
            this.srxString = srxString;
            return this;
        }

        public Builder stxString(String stxString) {
            this.stxString = stxString;
            return this;
        }

        public Builder qth(String qth) {
            this.qth = qth;
            return this;
        }

        public Builder country(String country) {
            this.country = country;
            return this;
        }

        public Builder cqz(Integer cqz) {
            this.cqz = cqz;
            return this;
        }

        public Builder ituz(Integer ituz) {
            this.ituz = ituz;
            return this;
        }

        public Builder myAntenna(String myAntenna) {
            this.myAntenna = myAntenna;
            return this;
        }

        public Builder myRig(String myRig) {
            this.myRig = myRig;
            return this;
        }

        public Builder myName(String myName) {
            this.myName = myName;
            return this;
        }

        public Builder myItuZone(Integer myItuZone) {
            this.myItuZone = myItuZone;
            return this;
        }

        public Builder myCqZone(Integer myCqZone) {
            this.myCqZone = myCqZone;
            return this;
        }

        public Builder myCountry(String myCountry) {
            this.myCountry = myCountry;
            return this;
        }

        public Builder myCity(String myCity) {
            this.myCity = myCity;
            return this;
        }

        public Builder logbookId(Long logbookId) {
            this.logbookId = logbookId;
            return this;
        }
    
        public Builder dxcc(Integer dxcc) {
            this.dxcc = dxcc;
            return this;
        }
    
        public Builder myDxcc(Integer myDxcc) {
            this.myDxcc = myDxcc;
            return this;
        }

        public Builder lotwUpload(Integer lotwUpload) {
            this.lotwUpload = lotwUpload;
            return this;
        }
    
        public Builder lotwUploadDate(LocalDateTime lotwUploadDate) {
            this.lotwUploadDate = lotwUploadDate;
            return this;
        }
    
        public Builder qrzUpload(Integer qrzUpload) {
            this.qrzUpload = qrzUpload;
            return this;
        }
    
        public Builder qrzUploadDate(LocalDateTime qrzUploadDate) {
            this.qrzUploadDate = qrzUploadDate;
            return this;
        }
    
        public Builder clublogUpload(Integer clublogUpload) {
            this.clublogUpload = clublogUpload;
            return this;
        }
    
        public Builder clublogUploadDate(LocalDateTime clublogUploadDate) {
            this.clublogUploadDate = clublogUploadDate;
            return this;
        }
    
        public Builder hamawardUpload(Integer hamawardUpload) {
            this.hamawardUpload = hamawardUpload;
            return this;
        }
    
        public Builder hamawardUploadDate(LocalDateTime hamawardUploadDate) {
            this.hamawardUploadDate = hamawardUploadDate;
            return this;
        }

        public Builder qslCard(Integer qslCard) {
            this.qslCard = qslCard;
            return this;
        }
    
        public Builder qslCardDate(LocalDateTime qslCardDate) {
            this.qslCardDate = qslCardDate;
            return this;
        }

        public Builder state(String state) {
            this.state = state;
            return this;
        }

        public Builder profileId(int profileId) {
            this.profileId = profileId;
            return this;
        }

        public Builder activityId(Long activityId) {
            this.activityId = activityId;
            return this;
        }
    
        public Builder createdAt(LocalDateTime createdAt) {
            this.createdAt = createdAt;
            return this;
        }
    
        public Builder updatedAt(LocalDateTime updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }
    
        /**
         * Creates a new QSO from the Builder's current values every time it runs, so one Builder
         * can produce several QSOs. Setter calls made after build() do not change QSOs already
         * built, because the constructor copied the field values. No field is required: build() on
         * a fresh Builder yields a QSO whose five equality fields are all null.
         */
        public QSO build() {
            return new QSO(this);
        }
    }
    
    // Static builder
    public static Builder builder() {
        // Returns a fresh Builder on each call, the same as new QSO.Builder(), so no state is
        // shared between two builder() calls.
        return new Builder();
    }

    // Getters/setters (for QSO)
    public Long getId() {
        // Getters return the stored reference and setters store their argument as given, with no
        // null check, trimming or format conversion.
        return id;
    }
    /**
     * id plays no part in equals or hashCode, so a QSO can be given its id after being placed in a
     * hash-based set without disturbing lookups.
     */
    public void setId(Long id) {
        this.id = id;
    }
    public String getCall() {
        return call;
    }
    /**
     * call is one of the five equality fields. Changing it on a QSO already held in a HashSet, or
     * used as a HashMap key, alters its hash, and later lookups for that object miss.
     */
    public void setCall(String call) {
        this.call = call;
    }
    public String getRstSent() {
        return rstSent;
    }
    public void setRstSent(String rstSent) {
        this.rstSent = rstSent;
    }
    public String getRstRcvd() {
        return rstRcvd;
    }
    public void setRstRcvd(String rstRcvd) {
        this.rstRcvd = rstRcvd;
    }
    public LocalDate getQsoDate() {
        return qsoDate;
    }
    /**
     * qsoDate is an equality field too, so the same rule as setCall applies while the QSO sits in
     * a hash-based collection.
     */
    public void setQsoDate(LocalDate qsoDate) {
        this.qsoDate = qsoDate;
    }
    public LocalTime getTimeOn() {
        return timeOn;
    }
    /**
     * Changing timeOn also changes equals and hashCode; avoid it while the QSO is a key in a
     * hashed collection.
     */
    public void setTimeOn(LocalTime timeOn) {
        this.timeOn = timeOn;
    }
    public LocalDate getQsoDateOff() {
        return qsoDateOff;
    }
    public void setQsoDateOff(LocalDate qsoDateOff) {
        this.qsoDateOff = qsoDateOff;
    }

    public LocalTime getTimeOff() {
        return timeOff;
    }

    public void setTimeOff(LocalTime timeOff) {
        this.timeOff = timeOff;
    }

    public String getGridsquare() {
        return gridsquare;
    }

    public void setGridsquare(String gridsquare) {
        this.gridsquare = gridsquare;
    }

    public String getFreq() {
        return freq;
    }

    /**
     * freq feeds equals and hashCode as a raw string, so even reformatting the same frequency
     * moves the QSO to a different hash.
     */
    public void setFreq(String freq) {
        this.freq = freq;
    }

    public String getBand() {
        return band;
    }
    public void setBand(String band) {
        this.band = band;
    }
    public String getMode() {
        return mode;
    }

    /**
     * mode is the last of the five equality fields; the hash-collection caveat from setCall holds
     * here as well.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getSubMode() {
        return subMode;
    }
    public void setSubMode(String subMode) {
        this.subMode = subMode;
    }

    public String getStationCallsign() {
        return stationCallsign;
    }

    public void setStationCallsign(String stationCallsign) {
        this.stationCallsign = stationCallsign;
    }

    public String getMyGridsquare() {
        return myGridsquare;
    }

    public void setMyGridsquare(String myGridsquare) {
        this.myGridsquare = myGridsquare;
    }

    /**
     * Returns null rather than 0 when no power was recorded, so unboxing the result straight into
     * an int throws NullPointerException.
     */
    public Integer getTxPwr() {
        return txPwr;
    }
 
    public void setTxPwr(Integer txPwr) {
        this.txPwr = txPwr;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getPropMode() {
        return propMode;
    }

    public void setPropMode(String propMode) {
        this.propMode = propMode;
    }

    public Integer getXotaId() {
        return xotaId;
    }

    public void setXotaId(Integer xotaId) {
        this.xotaId = xotaId;
    }

    public String getMyXotaRef() {
        return myXotaRef;
    }

    public void setMyXotaRef(String myXotaRef) {
        this.myXotaRef = myXotaRef;
    }

    public String getXotaRef() {
        return xotaRef;
    }

    public void setXotaRef(String xotaRef) {
        this.xotaRef = xotaRef;
    }
    
    /**
     * The numeric serials (srx, stx) and their string counterparts are separate fields; setting
     * one never updates the other.
     */
    public Integer getSrx() {
        return srx;
    }
    public void setSrx(Integer srx) {
        this.srx = srx;
    }
    public Integer getStx() {
        return stx;
    }
    public void setStx(Integer stx) {
        this.stx = stx;
    }

    public String getSrxString() {
        return srxString;
    }

    public void setSrxString(String srxString) {
        this.srxString = srxString;
    }

    public String getStxString() {
        return stxString;
    }

    public void setStxString(String stxString) {
        this.stxString = stxString;
    }

    public String getQth() {
        return qth;
    }

    public void setQth(String qth) {
        this.qth = qth;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Integer getCqz() {
        return cqz;
    }

    public void setCqz(Integer cqz) {
        this.cqz = cqz;
    }

    public Integer getItuz() {
        return ituz;
    }

    public void setItuz(Integer ituz) {
        this.ituz = ituz;
    }

    public String getMyAntenna() {
        return myAntenna;
    }

    public void setMyAntenna(String myAntenna) {
        this.myAntenna = myAntenna;
    }

    public String getMyRig() {
        return myRig;
    }

    public void setMyRig(String myRig) {
        this.myRig = myRig;
    }

    public String getMyName() {
        return myName;
    }

    public void setMyName(String myName) {
        this.myName = myName;
    }

    public Integer getMyItuZone() {
        return myItuZone;
    }

    public void setMyItuZone(Integer myItuZone) {
        this.myItuZone = myItuZone;
    }

    public Integer getMyCqZone() {
        return myCqZone;
    }

    public void setMyCqZone(Integer myCqZone) {
        this.myCqZone = myCqZone;
    }

    public String getMyCountry() {
        return myCountry;
    }

    public void setMyCountry(String myCountry) {
        this.myCountry = myCountry;
    }

    public String getMyCity() {
        return myCity;
    }

    public void setMyCity(String myCity) {
        this.myCity = myCity;
    }

    public Long getLogbookId() {
        return logbookId;
    }
    public void setLogbookId(Long logbookId) {
        this.logbookId = logbookId;
    }
    /**
     * Boxed like the other zone and entity numbers, so it returns null when unset and unboxing it
     * to int throws.
     */
    public Integer getDxcc() {
        return dxcc;
    }
    public void setDxcc(Integer dxcc) {
        this.dxcc = dxcc;
    }
    public Integer getMyDxcc() {
        return myDxcc;
    }
    public void setMyDxcc(Integer myDxcc) {
        this.myDxcc = myDxcc;
    }

    /**
     * Returns null for a QSO whose upload flag was never set, which is distinct from any stored
     * number.
     */
    public Integer getLotwUpload() {
        return lotwUpload;
    }
    public void setLotwUpload(Integer lotwUpload) {
        this.lotwUpload = lotwUpload;
    }
    public LocalDateTime getLotwUploadDate() {
        return lotwUploadDate;
    }
    public void setLotwUploadDate(LocalDateTime lotwUploadDate) {
        this.lotwUploadDate = lotwUploadDate;
    }
    public Integer getQrzUpload() {
        return qrzUpload;
    }
    public void setQrzUpload(Integer qrzUpload) {
        this.qrzUpload = qrzUpload;
    }
    public LocalDateTime getQrzUploadDate() {
        return qrzUploadDate;
    }
    public void setQrzUploadDate(LocalDateTime qrzUploadDate) {
        this.qrzUploadDate = qrzUploadDate;
    }
    public Integer getClublogUpload() {
        return clublogUpload;
    }
    public void setClublogUpload(Integer clublogUpload) {
        this.clublogUpload = clublogUpload;
    }
    public LocalDateTime getClublogUploadDate() {
        return clublogUploadDate;
    }
    public void setClublogUploadDate(LocalDateTime clublogUploadDate) {
        this.clublogUploadDate = clublogUploadDate;
    }
    public Integer getHamawardUpload() {
        return hamawardUpload;
    }
    public void setHamawardUpload(Integer hamawardUpload) {
        this.hamawardUpload = hamawardUpload;
    }
    public LocalDateTime getHamawardUploadDate() {
        return hamawardUploadDate;
    }
    public void setHamawardUploadDate(LocalDateTime hamawardUploadDate) {
        this.hamawardUploadDate = hamawardUploadDate;
    }
    public Integer getQslCard() {
        return qslCard;
    }
    public void setQslCard(Integer qslCard) {
        this.qslCard = qslCard;
    }
    public LocalDateTime getQslCardDate() {
        return qslCardDate;
    }
    public void setQslCardDate(LocalDateTime qslCardDate) {
        this.qslCardDate = qslCardDate;
    }
    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }
    /**
     * Returns 0 when the profile id was never set, because the field is a primitive int.
     */
    public int getProfileId() {
        return profileId;
    }
    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }
    public Long getActivityId() {
        return activityId;
    }
    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }
    public LocalDateTime getCreatedAt() {
        return createdAt;
    }
    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }
    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }
    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    // override equals
    @Override
    public boolean equals(Object obj) {
        // Checks null and the exact runtime class first, so a subclass instance is never equal to
        // a plain QSO. There is no same-reference shortcut, but an object still equals itself
        // because each field compares equal to itself.
        if (obj == null || getClass() != obj.getClass())
            return false;
        
        // Objects.equals treats two nulls as equal, so two QSOs whose five key fields are all null
        // are equal. String comparison is case-sensitive: calls "abc" and "ABC" give unequal QSOs
        // even when date, time, freq and mode match.
        QSO qso = (QSO) obj;
        return Objects.equals(this.call, qso.call) &&
               Objects.equals(this.qsoDate, qso.qsoDate) &&
               Objects.equals(this.timeOn, qso.timeOn) &&
               Objects.equals(this.freq, qso.freq) &&
               Objects.equals(this.mode, qso.mode);
    }

    // Override hashcode
    @Override
    public int hashCode() {
        // Hashes the same five fields as equals, keeping the contract that equal QSOs share a hash
        // code. Objects.hash accepts nulls, so a QSO with every key field unset still hashes
        // without error.
        return Objects.hash(this.call, this.qsoDate, this.timeOn, this.freq, this.mode);
    }

    // Custom toString method to prevent certain fields printed in error logs
    @Override
    public String toString() {
        // In the MessageFormat pattern, the quoted '{' and '}' print as literal braces and each
        // doubled apostrophe prints one apostrophe, so string values appear wrapped in single
        // quotes. The call argument is the literal "***", so the callsign never appears in the
        // output. id is a Long and goes through the locale's number format, so an id of 12345
        // prints as 12,345 under an English locale. Null arguments print as "null", and dates and
        // times print through their own toString.
        return MessageFormat.format("QSO'{'id={0}, call=''{1}'', rstSent=''{2}'', rstRcvd=''{3}'', qsoDate={4}, timeOn={5}, band=''{6}'', mode=''{7}'', country=''{8}'''}'", id, "***", rstSent, rstRcvd, qsoDate, timeOn, band, mode, country);
    }
}
