/*
 * Mutable logbook record with two ways in. A new logbook is built from just a name; a stored one
 * is built from all its columns, optionally with its QSO count. The count is held apart from the
 * bean properties and is read only through withQSOCount. createdAt is stamped at construction, and
 * the full constructors replace it with the stored value.
 */
package uk.co.ralsavik.picondo.model.entity;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

/**
 * A logbook: a named set of QSOs with its logging profile. For a contest logbook, activityId is
 * the id of its contest; null means no activity.
 */
public class Logbook {

    /**
     * Null until the logbook is given one, as the no-argument and name-only constructors leave it
     * unset.
     */
    private Long id;
    private String name;
    private int profileId;
    private Long activityId;
    /**
     * A new logbook is stamped with the current UTC time, truncated to the second.
     */
    private LocalDateTime createdAt = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
    /**
     * Left null by the no-argument and name-only constructors until set.
     */
    private LocalDateTime updatedAt;
    /** Only set by the overview query; not part of the bean, so it stays out of backups. */
    private Integer qsoCount;

    /**
     * Used by Jackson when a backup is read.
     */
    public Logbook() {
    }

    public Logbook(String name) {
        this.name = name;
    }

    public Logbook(long id, String name, LocalDateTime createdAt, LocalDateTime updatedAt, int profileId, Long activityId) {
        // Delegates with a null count, so withQSOCount gives null for logbooks read without it.
        this(id, name, createdAt, updatedAt, profileId, activityId, null);
    }

    public Logbook(long id, String name, LocalDateTime createdAt, LocalDateTime updatedAt, int profileId, Long activityId, Integer qsoCount) {
        this.id = id;
        this.name = name;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.profileId = profileId;
        this.activityId = activityId;
        this.qsoCount = qsoCount;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    /**
     * The number of QSOs, when the logbook was read with its count; otherwise null.
     */
    public Integer withQSOCount() {
        return qsoCount;
    }

    /**
     * The name, as the logbook choosers show it.
     */
    @Override
    public String toString() {
        // Null when the name was never set.
        return name;
    }
}
