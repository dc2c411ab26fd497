/*
 * Announcement pairs database row fields (id, actioned flag, status, timestamps) with a
 * ServerNotice parsed from the stored content text. Content comes in as a string through
 * ServerNotice.load, in the constructors and in setContent. It goes back out by reserialising the
 * held notice, so the row keeps no raw string of its own.
 */
package uk.co.ralsavik.picondo.model.entity;

import java.time.LocalDateTime;

import uk.co.ralsavik.picondo.model.pojo.ServerNotice;

public class Announcement {

    private Long id;
    /**
     * Content is kept only in this form. getContent and getIdentifier both read it and return null
     * while it is null.
     */
    private ServerNotice serverNotice;
    private Integer actioned;
    private String status;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;

    public Announcement() { }

    public Announcement(ServerNotice serverNotice) {
        this.serverNotice = serverNotice;
    }

    public Announcement(String content) {
        this.serverNotice = ServerNotice.load(content);
    }

    public Announcement(Long id, String content, Integer actioned, String status,
                        LocalDateTime createdAt, LocalDateTime updatedAt) {
        this.id = id;
        this.actioned = actioned;
        this.status = status;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.serverNotice = ServerNotice.load(content);
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the notice's own id, which is separate from the row id held in the id field.
     */
    public Long getIdentifier() {
        return serverNotice != null ? serverNotice.getId() : null;
    }

    /**
     * The text is produced by toJsonString on each call rather than kept from the input string.
     */
    public String getContent() {
        return serverNotice != null ? serverNotice.toJsonString() : null;
    }

    public void setContent(String content) {
        this.serverNotice = ServerNotice.load(content);
    }

    public void setActioned(Integer actioned) {
        this.actioned = actioned;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(LocalDateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Long getId() {
        return id;
    }

    public Integer getActioned() {
        return actioned;
    }

    public String getStatus() {
        return status;
    }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public LocalDateTime getUpdatedAt() {
        return updatedAt;
    }

    public ServerNotice getServerNotice() {
        return serverNotice;
    }

    /**
     * Leaves out the notice content.
     */
    @Override
    public String toString() {
        return "Announcement{" +
                "id=" + id +
                ", actioned=" + actioned +
                ", status='" + status + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                '}';
    }
}
