/*
 * Converts QSO entities to QSOData view objects and back, field by field, one at a time or as
 * lists. The entity's separate date and time-on become one date-time in the view object and are
 * split again on the way back, so a field added to one direction has to be added to the other to
 * survive a round trip.
 */
package uk.co.ralsavik.picondo.model.util;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.view.data.QSOData;

/**
 * Converts between QSO entities and QSOData view objects.
 */
public class QSOConvertUtils {

    /**
     * Private constructor, because the class has only static methods.
     */
    private QSOConvertUtils() { }

    public static QSOData toQSOData(QSO qso) {
        if (qso == null) {
            return null;
        }

        // A date with no time-on becomes that date at 00:00. A time-on with no date is dropped,
        // and the date-time is null.
        LocalDateTime dateTime;
        if (qso.getQsoDate() != null && qso.getTimeOn() != null) {
            dateTime = LocalDateTime.of(qso.getQsoDate(), qso.getTimeOn());
        } else if (qso.getQsoDate() != null) {
            dateTime = LocalDateTime.of(qso.getQsoDate(), LocalTime.MIDNIGHT);
        } else {
            dateTime = null;
        }

        QSOData qsoData = new QSOData(
              qso.getId(),
              dateTime,
              qso.getCall(),
              qso.getFreq(),
              qso.getBand(),
              qso.getMode(),
              qso.getRstSent(),
              qso.getRstRcvd(),
              qso.getName(),
              qso.getComment(),
              qso.getQth(),
              qso.getCountry(),
              null,
              null,
                qso.getGridsquare(),
              qso.getLotwUpload(),
              qso.getQrzUpload(),
              qso.getClublogUpload(),
              qso.getQslCard(),
              qso.getMyXotaRef(),
              qso.getXotaRef(),
              qso.getProfileId()
        );
        
        // Set state if available
        if (qso.getState() != null) {
            // State and XOTA ID are set only when non-null, so a null never overwrites whatever
            // value the constructor left in the view object.
            qsoData.setState(qso.getState());
        }
        
        // Set XOTA ID if available
        if (qso.getXotaId() != null) {
            qsoData.setXotaId(qso.getXotaId());
        }

        return qsoData;
    }

    /**
     * Maps each element through toQSOData and keeps the list order. A null list gives null, and a
     * null element gives a null entry instead of being skipped.
     */
    public static List<QSOData> toQSODataList(List<QSO> qsos) {
        if (qsos == null) {
            return null;
        }
        List<QSOData> qsoDataList = new ArrayList<>(qsos.size());
        for (QSO qso : qsos) {
            qsoDataList.add(toQSOData(qso));
        }
        return qsoDataList;
    }

    public static QSO fromQSOData(QSOData qsoData) {
        if (qsoData == null) {
            return null;
        }

        // When the date-time is null, both qsoDate and timeOn stay null. A QSO built here always
        // has both or neither, so a date-only entity that is converted and then converted back
        // gains a midnight time-on.
        LocalDateTime dateTime = qsoData.getDateTime();

        return QSO.builder()
              .id(qsoData.getId())
              .call(qsoData.getCallsign())
              .rstSent(qsoData.getSent())
              .rstRcvd(qsoData.getReceived())
              .qsoDate(dateTime != null ? dateTime.toLocalDate() : null)
              .timeOn(dateTime != null ? dateTime.toLocalTime() : null)
              .freq(qsoData.getFreq())
              .band(qsoData.getBand())
              .mode(qsoData.getMode())
              .gridsquare(qsoData.getGridsquare())
              .name(qsoData.getName())
              .comment(qsoData.getComment())
              .qth(qsoData.getQth())
              .country(qsoData.getCountry())
              .state(qsoData.getState())
              .myXotaRef(qsoData.getMyRef())
              .xotaRef(qsoData.getRef())
              .xotaId(qsoData.getXotaId())
              .lotwUpload(qsoData.getLotw())
              .qrzUpload(qsoData.getQrz())
              .clublogUpload(qsoData.getClublog())
              .qslCard(qsoData.getQslCard())
              .build();
    }

    /**
     * Mirrors toQSODataList: a null list gives null, null elements stay null, and the order is
     * kept.
     */
    public static List<QSO> fromQSODataList(List<QSOData> qsoDataList) {
        if (qsoDataList == null) {
            return null;
        }
        List<QSO> qsos = new ArrayList<>(qsoDataList.size());
        for (QSOData qsoData : qsoDataList) {
            qsos.add(fromQSOData(qsoData));
        }
        return qsos;
    }

}
