/*
 * Wraps a QSOData with a fixed QSO_LOGGED type tag and a UTC creation time, forming the payload
 * that WebSocketManager broadcasts.
 */
package uk.co.ralsavik.picondo.model.api;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class QSOLoggedEvent {
    
    private final String eventType = "QSO_LOGGED";
    private final LocalDateTime timestamp;
    private final QSOData qso;

    public QSOLoggedEvent(final QSOData qso) {
        // The timestamp is UTC wall-clock time taken at construction; the stored LocalDateTime
        // keeps no offset.
        this.timestamp = LocalDateTime.now(ZoneOffset.UTC);
        this.qso = qso;
    }

    public String getEventType() {
        return eventType;
    }

    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    public QSOData getQso() {
        return qso;
    }
}
