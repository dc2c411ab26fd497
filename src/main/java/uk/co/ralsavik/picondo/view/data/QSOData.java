/*
 * Holds one logged contact as JavaFX properties for table display and editing, with the id, state,
 * reference id and image kept as plain fields. An instance is filled either by the long
 * constructor or by creating it with an id and calling copyFromQSO() with a QSO entity, and both
 * paths go through the same setters. The four upload and card flags are int properties whose
 * setters ignore null, so a missing value keeps the previous one, which is 0 for a new object.
 * Equality and hashing use only the id, and toString() masks the personal fields.
 */
package uk.co.ralsavik.picondo.view.data;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.Objects;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uk.co.ralsavik.picondo.model.entity.QSO;

public class QSOData {
    private Long id;
    private String state;
    private int xotaId;
    private String image;

    /**
     * All properties are final and created once in QSOData(Long), so controls bound to them stay
     * attached while their values change.
     */
    private final ObjectProperty<LocalDateTime> dateTime;
    private final StringProperty callsign;
    private final StringProperty freq;
    private final StringProperty band;
    private final StringProperty mode;
    private final StringProperty sent;
    private final StringProperty received;
    private final StringProperty name;
    private final StringProperty comment;
    private final StringProperty qth;
    private final StringProperty country;
    private final StringProperty distance;
    private final StringProperty bearing;
    private final StringProperty gridsquare;

    private final StringProperty myRef;
    private final StringProperty ref;

    private final IntegerProperty profileId;

    private final IntegerProperty lotw;
    private final IntegerProperty qrz;
    private final IntegerProperty clublog;
    private final IntegerProperty qslCard;

    /**
     * Creates every property with a null value for the strings and the date and 0 for the int
     * properties; the other constructor relies on this running first.
     */
    public QSOData(Long id) {
        this.id = id;
        dateTime = new SimpleObjectProperty<>();
        callsign = new SimpleStringProperty();
        freq = new SimpleStringProperty();
        band = new SimpleStringProperty();
        mode = new SimpleStringProperty();
        sent = new SimpleStringProperty();
        received = new SimpleStringProperty();
        name = new SimpleStringProperty();
        comment = new SimpleStringProperty();
        qth = new SimpleStringProperty();
        country = new SimpleStringProperty();
        distance = new SimpleStringProperty();
        bearing = new SimpleStringProperty();
        gridsquare = new SimpleStringProperty();
        myRef = new SimpleStringProperty();
        ref = new SimpleStringProperty();
        profileId = new SimpleIntegerProperty();
        lotw = new SimpleIntegerProperty();
        qrz = new SimpleIntegerProperty();
        clublog = new SimpleIntegerProperty();
        qslCard = new SimpleIntegerProperty();
    }

    public QSOData (
            final Long id,
            final LocalDateTime dateTime,
            final String callsign,
            final String freq,
            final String band,
            final String mode,
            final String sent,
            final String received,
            final String name,
            final String comment,
            final String qth,
            final String country,
            final String distance,
            final String bearing,
            final String gridsquare,
            final Integer lotw,
            final Integer qrz,
            final Integer clublog,
            final Integer qslCard,
            final String myRef,
            final String ref,
            final Integer profileId) {
        // Must come first because it creates the properties the setters below write into; without
        // it they would be null and each setter would throw.
        this(id);
        setDateTime(dateTime);
        setCallsign(callsign);
        setFreq(freq);
        setBand(band);
        setMode(mode);
        setSent(sent);
        setReceived(received);
        setName(name);
        setComment(comment);
        setQth(qth);
        setCountry(country);
        setDistance(distance);
        setBearing(bearing);
        setGridsquare(gridsquare);
        // A null flag is skipped by its setter and stays 0, whereas a null profileId throws
        // NullPointerException when it is unboxed in setProfileId.
        setLotw(lotw);
        setQrz(qrz);
        setClublog(clublog);
        setQslCard(qslCard);
        setMyRef(myRef);
        setRef(ref);
        setProfileId(profileId);
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getXotaId() {
        return xotaId;
    }

    public void setXotaId(int xotaId) {
        this.xotaId = xotaId;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Boxes the int value, so this never returns null, even when the source QSO had no value.
     */
    public Integer getLotw() {
        return lotw.get();
    }

    public IntegerProperty lotwProperty() {
        return lotw;
    }

    /**
     * Ignores null rather than clearing the flag, so the property keeps its last value; qrz,
     * clublog and qslCard follow the same rule.
     */
    public void setLotw(Integer lotw) {
        if (lotw != null)
            this.lotw.set(lotw);
    }

    public Integer getQrz() {
        return qrz.get();
    }

    public IntegerProperty qrzProperty() {
        return qrz;
    }

    public void setQrz(Integer qrz) {
        if (qrz != null)
            this.qrz.set(qrz);
    }

    public Integer getClublog() {
        return clublog.get();
    }

    public IntegerProperty clublogProperty() {
        return clublog;
    }

    public void setClublog(Integer clublog) {
        if (clublog != null)
            this.clublog.set(clublog);
    }

    public Integer getQslCard() {
        return qslCard.get();
    }

    public IntegerProperty qslCardProperty() {
        return qslCard;
    }

    public void setQslCard(Integer qslCard) {
        if (qslCard != null)
            this.qslCard.set(qslCard);
    }

    public String getMyRef() {
        return myRef.get();
    }

    public StringProperty myRefProperty() {
        return myRef;
    }

    public void setMyRef(String myRef) {
        this.myRef.set(myRef);
    }

    public String getRef() {
        return ref.get();
    }

    public StringProperty refProperty() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref.set(ref);
    }

    public Integer getProfileId() {
        return profileId.get();
    }

    public IntegerProperty profileIdProperty() {
        return profileId;
    }

    /**
     * Has no null check: passing null unboxes into set(int) and throws NullPointerException,
     * unlike the flag setters above.
     */
    public void setProfileId(Integer profileId) {
        this.profileId.set(profileId);
    }

    public String getBand() {
        return band.get();
    }

    public StringProperty bandProperty() {
        return band;
    }

    public void setBand(String band) {
        this.band.set(band);
    }

    public String getGridsquare() {
        return gridsquare.get();
    }

    public StringProperty gridsquareProperty() {
        return gridsquare;
    }

    public void setGridsquare(String gridsquare) {
        this.gridsquare.set(gridsquare);
    }

    public ObjectProperty<LocalDateTime> dateTimeProperty() {
        return dateTime;
    }

    public LocalDateTime getDateTime() {
        return dateTime.get();
    }

    public void setDateTime(LocalDateTime date) {
        this.dateTime.set(date);
    }

    public StringProperty callsignProperty() {
        return callsign;
    }

    public String getCallsign() {
        return callsign.get();
    }

    public void setCallsign(String callsign) {
        this.callsign.set(callsign);
    }

    public StringProperty freqProperty() {
        return freq;
    }

    public String getFreq() {
        return freq.get();
    }

    public void setFreq(String freq) {
        this.freq.set(freq);
    }

    public StringProperty modeProperty() {
        return mode;
    }

    public String getMode() {
        return mode.get();
    }

    public void setMode(String value) {
        this.mode.set(value);
    }

    public StringProperty sentProperty() {
        return sent;
    }

    public String getSent() {
        return sent.get();
    }

    public void setSent(String value) {
        this.sent.set(value);
    }

    public StringProperty receivedProperty() {
        return received;
    }

    public String getReceived() {
        return received.get();
    }

    public void setReceived(String value) {
        this.received.set(value);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String value) {
        this.name.set(value);
    }

    public StringProperty commentProperty() {
        return comment;
    }

    public String getComment() {
        return comment.get();
    }

    public void setComment(String value) {
        this.comment.set(value);
    }

    public StringProperty qthProperty() {
        return qth;
    }

    public String getQth() {
        return qth.get();
    }

    public void setQth(String value) {
        this.qth.set(value);
    }

    public StringProperty countryProperty() {
        return country;
    }

    public String getCountry() {
        return country.get();
    }

    public void setCountry(String value) {
        this.country.set(value);
    }

    public StringProperty distanceProperty() {
        return distance;
    }

    public String getDistance() {
        return distance.get();
    }

    public void setDistance(String value) {
        this.distance.set(value);
    }

    public StringProperty bearingProperty() {
        return bearing;
    }

    public String getBearing() {
        return bearing.get();
    }

    public void setBearing(String value) {
        this.bearing.set(value);
    }

    @Override
    public String toString() {
        // Callsign, name, qth and gridsquare are printed as ***. A doubled '' prints one literal
        // quote and '{' '}' print literal braces, so a mode of SSB appears as mode='SSB'.
        return MessageFormat.format("QSOData'{'dateTime={0}, callsign=''{1}'', freq=''{2}'', mode=''{3}'', sent=''{4}''," +
                        " received=''{5}'', name=''{6}'', comment=''{7}'', qth=''{8}'', country=''{9}'', distance=''{10}''," +
                        " bearing=''{11}'', gridsquare=''{12}'''}'",
                getDateTime(), "***", getFreq(), getMode(), getSent(), getReceived(), "***", getComment(), "***",
                getCountry(), getDistance(), getBearing(), "***");
    }

    /**
     * Compares ids with Objects.equals, so two instances whose ids are both null are equal to each
     * other. hashCode hashes the same id and gives 0 for null, keeping the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        QSOData qsoData = (QSOData) o;
        return Objects.equals(id, qsoData.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    // Transforms

    public void copyFromQSO(final QSO qso) {
        // Copies the entity's fields into the existing properties, so bound controls update in
        // place. A null entity leaves this object unchanged, and distance, bearing and image are
        // never set here, so they keep their earlier values.
        if (qso == null)
            return;

        setId(qso.getId());

        // The date-time is set only when both date and time are present; if either is null the
        // previous value stays, which is null for an object made with QSOData(Long).
        var date = qso.getQsoDate();
        var time = qso.getTimeOn();
        if (date != null && time != null)
            setDateTime(LocalDateTime.of(date, time));
        setCallsign(qso.getCall());
        setFreq(qso.getFreq());
        setBand(qso.getBand());
        setMode(qso.getMode());

        setSent(qso.getRstSent());
        setReceived(qso.getRstRcvd());

        setName(qso.getName());
        setComment(qso.getComment());

        setQth(qso.getQth());
        setCountry(qso.getCountry());
        setGridsquare(qso.getGridsquare());

        // The upload and card flags pass through the null-skipping setters, so a null in the
        // entity keeps the flag this object already had instead of resetting it.
        setLotw(qso.getLotwUpload());
        setQrz(qso.getQrzUpload());
        setClublog(qso.getClublogUpload());
        setQslCard(qso.getQslCard());

        setMyRef(qso.getMyXotaRef());
        setRef(qso.getXotaRef());

        // setProfileId unboxes its argument, so an entity with a null profile id makes this call
        // throw after the earlier fields have already been copied.
        setProfileId(qso.getProfileId());
        setState(qso.getState());
        // Guarded because setXotaId takes an int and unboxing null would throw; a null reference
        // id leaves the previous xotaId in place.
        if (qso.getXotaId() != null) {
            setXotaId(qso.getXotaId());
        }
    }
}
