package uk.co.ralsavik.picondo.model.pojo;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import uk.co.ralsavik.picondo.model.util.JsonUtils;

/**
 * Notice read from JSON. Its fields have no setters.
 */
public class ServerNotice {

    private Long id;
    private String context;        // Information about where it is from
    private String message;        // The message text
    private String name;           // A short name for the type of message
    private String value;          // Any value that needs sending with the message
    private String type;           // A short descriptor for the type of message
    private String severity;       // What level of urgency this is
    private String announced_at;   // The date and time the message was announced
    private LocalDateTime announced;   // The date and time the message was announced

    public Long getId() {
        return id;
    }

    public String getContext() {
        return context;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getSeverity() {
        return severity;
    }

    public String getAnnounced_at() {
        return announced_at;
    }

    /**
     * Parses announced_at on every call as ISO local date-time. A null value throws
     * NullPointerException, and text with an offset or zone throws DateTimeParseException.
     */
    public LocalDateTime getAnnounced() {
        return LocalDateTime.parse(announced_at);
    }

    /**
     * A null id is written as bare null, while null string fields appear as the quoted text
     * "null". The announced field is not written.
     */
    public String toJsonString() {
        return("{\n" +
            "\"id\": " + id + ",\n" +
            "\"context\": \"" + esc(context) + "\",\n" +
            "\"message\": \"" + esc(message) + "\",\n" +
            "\"name\": \"" + esc(name) + "\",\n" +
            "\"value\": \"" + esc(value) + "\",\n" +
            "\"type\": " + "\"" + esc(type) + "\",\n" +
            "\"severity\": \"" + esc(severity) + "\",\n" +
            "\"announced_at\": \"" + esc(announced_at) + "\"\n}");
    }

    private static String esc(String s) {
        return s == null ? "null" : new String(JsonStringEncoder.getInstance().quoteAsString(s));
    }

    public static ServerNotice load(String content) {

        try {

            return JsonUtils.fromJson(content, ServerNotice.class);

        } catch (Exception ex) {

            throw new RuntimeException(ex);

        }

    }

    /**
     * Reads a JSON array into a new mutable list. Any parse failure is rethrown as
     * RuntimeException.
     */
    public static List<ServerNotice> loadAll(String content) {

        List<ServerNotice> result = new ArrayList<>();

        try {

            Collections.addAll(result, JsonUtils.fromJsonArray(content, ServerNotice.class));

            return result;

        } catch (Exception ex) {

            throw new RuntimeException(ex);

        }

    }

}
