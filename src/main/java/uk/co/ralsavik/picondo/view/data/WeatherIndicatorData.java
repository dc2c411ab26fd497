/*
 * Describes one weather reading for display, with the indicator, measure, value and scale held as
 * text properties that a table can bind to and a colour string fixed at construction. The
 * no-argument constructor gives empty texts and white, and the other constructor takes every value
 * from the caller.
 */
package uk.co.ralsavik.picondo.view.data;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class WeatherIndicatorData {

    private final StringProperty indicator;
    private final StringProperty measure;
    private final StringProperty value;
    private final StringProperty scale;
    /**
     * A plain final String, not a property, so it cannot be observed or changed after
     * construction; the setters below change only the four text properties.
     */
    private final String color;

    public WeatherIndicatorData() {
        // Uses empty strings rather than null, so every getter of a default instance returns "";
        // the colour becomes white in hex form.
        indicator = new SimpleStringProperty("");
        measure = new SimpleStringProperty("");
        value = new SimpleStringProperty("");
        scale = new SimpleStringProperty("");
        color = "#FFFFFF";
    }
    public WeatherIndicatorData(final String indicator, final String measure, final String value,
                                final String scale, final String color) {
        this.indicator = new SimpleStringProperty(indicator);
        this.measure = new SimpleStringProperty(measure);
        this.value = new SimpleStringProperty(value);
        this.scale = new SimpleStringProperty(scale);
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public StringProperty indicatorProperty() {
        return indicator;
    }

    public StringProperty measureProperty() {
        return measure;
    }

    public StringProperty valueProperty() {
        return value;
    }

    public StringProperty scaleProperty() {
        return scale;
    }

    public String getIndicator() {
        return indicator.get();
    }

    public String getMeasure() {
        return measure.get();
    }

    public String getValue() {
        return value.get();
    }

    public String getScale() {
        return scale.get();
    }

    public void setIndicator(String value) {
        indicator.set(value);
    }

    public void setMeasure(String value) {
        measure.set(value);
    }

    public void setValue(String value) {
        this.value.set(value);
    }

    public void setScale(String value) {
        scale.set(value);
    }
}
