/*
 * Immutable row of a command's result: a field name, its value and a flag marking the main answer.
 * The two-argument constructor gives an ordinary row, and getEmpty gives a blank separator.
 */
package uk.co.ralsavik.picondo.model.command;

/**
 * One row of a command result: a field and its value. A subject row is the main answer of the
 * command. view.data.CommandData wraps it for the result table.
 */
public class ResultItem {

    private final String field;
    private final String value;
    private final boolean subject;

    /**
     * Constructor for a row that is not a subject
     *
     * @param field field name
     * @param value field value
     */
    public ResultItem(String field, String value) {
        this(field, value, false);
    }

    /**
     * Constructor
     *
     * @param field field name
     * @param value field value
     * @param subject true if the row is the main answer
     */
    public ResultItem(String field, String value, boolean subject) {
        this.field = field;
        this.value = value;
        this.subject = subject;
    }

    /**
     * Get a blank row that separates groups of rows
     *
     * @return blank row
     */
    public static ResultItem getEmpty() {
        // A new object on each call, not a subject, with both field and value empty rather than
        // null.
        return new ResultItem("", "");
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    public boolean isSubject() {
        return subject;
    }

}
