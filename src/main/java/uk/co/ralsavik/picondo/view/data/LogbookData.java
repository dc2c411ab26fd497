/*
 * Wraps a stored logbook for display, keeping the id and profile id as plain fields and the name,
 * QSO count and last-update text as properties that a list or table can bind to. fromLogbook()
 * builds an instance from the entity and turns the count and the date into display strings, and
 * equality depends on the id alone.
 */
package uk.co.ralsavik.picondo.view.data;

import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.util.TimeUtils;

public class LogbookData {

    private long id;
    private int profileId;

    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty count = new SimpleStringProperty();
    private final StringProperty updated = new SimpleStringProperty();

    /**
     * Leaves id at 0 and all three properties null, so all instances built this way are equal to
     * one another.
     */
    public LogbookData() {
    }

    public LogbookData(long id, int profileId, String name, String count, String updated) {
        this();
        this.id = id;
        this.profileId = profileId;
        this.name.set(name);
        this.count.set(count);
        this.updated.set(updated);
    }

    public long getId() {
        return id;
    }

    public int getProfileId() {
        return profileId;
    }

    public String getName() {
        return name.get();
    }

    public StringProperty nameProperty() {
        return name;
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public String getCount() {
        return count.get();
    }

    public StringProperty countProperty() {
        return count;
    }

    public void setCount(String count) {
        this.count.set(count);
    }

    public String getUpdated() {
        return updated.get();
    }

    public StringProperty updatedProperty() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated.set(updated);
    }

    /**
     * A null QSO count becomes 0, and the count is grouped by the default locale, so 12345 becomes
     * "12,345" in an English locale; the stored count is therefore display text, not a number.
     */
    public static LogbookData fromLogbook(Logbook lb) {
        return new LogbookData(
            lb.getId(),
            lb.getProfileId(),
            lb.getName(),
            String.format("%,d", lb.withQSOCount() != null ? lb.withQSOCount().intValue() : 0),
            TimeUtils.dateFormatter.format(lb.getUpdatedAt()));
    }

    /**
     * Two instances with the same id are equal even when their name, count or update text differ,
     * so a refreshed copy of a logbook matches the old one in collections; hashCode hashes the
     * same id to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        LogbookData that = (LogbookData) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
