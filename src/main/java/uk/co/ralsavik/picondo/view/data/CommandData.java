/*
 * Wraps one field/value row, such as one taken from a ResultItem, in JavaFX string properties so
 * table cells can bind to them, with a subject flag fixed at construction.
 */
package uk.co.ralsavik.picondo.view.data;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import uk.co.ralsavik.picondo.model.command.ResultItem;

public class CommandData {
    private final StringProperty field = new SimpleStringProperty("");
    private final StringProperty value = new SimpleStringProperty("");
    /**
     * Set once in the constructor; unlike the two text values, it cannot change or be observed.
     */
    private final boolean subject;

    public CommandData(String field, String value, boolean subject) {
        this.field.set(field);
        this.value.set(value);
        this.subject = subject;
    }

    public String getField() {
        return field.get();
    }

    public StringProperty fieldProperty() {
        return field;
    }

    public String getValue() {
        return value.get();
    }

    public StringProperty valueProperty() {
        return value;
    }


    public boolean isSubject() {
        return subject;
    }

    /**
     * Copies the item's three values at call time, so later changes to the item are not reflected
     * here.
     */
    public static CommandData fromResultItem(ResultItem item){
        return new CommandData(item.getField(), item.getValue(), item.isSubject());
    }

}
