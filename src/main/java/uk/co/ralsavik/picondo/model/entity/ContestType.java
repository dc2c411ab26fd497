/*
 * Mutable contest kind with a no-argument constructor for bean-style filling. Identity rests on
 * the id alone, and toString gives the description for display.
 */
package uk.co.ralsavik.picondo.model.entity;

import java.util.Objects;

/**
 * A kind of contest. The id is the Cabrillo CONTEST: name; the description is what the user sees.
 */
public class ContestType {

    private String id;
    private String description;

    public ContestType() {
    }

    public ContestType(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Two contest types are the same when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        // The description is ignored, so two types with the same id but different text are equal;
        // two with null ids are equal as well.
        return this == o || (o instanceof ContestType other && Objects.equals(id, other.id));
    }

    @Override
    public int hashCode() {
        // Built from the id only, to match equals.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return description;
    }
}
