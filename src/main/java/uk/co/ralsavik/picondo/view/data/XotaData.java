/*
 * Adapts one labelled value of a POTA, SOTA or WWFF reference to the CommandData row type.
 */
package uk.co.ralsavik.picondo.view.data;

/**
 * One row of POTA, SOTA or WWFF reference information: a label and its value. It is a command row
 * that is never a subject, so the command tool and the outdoors table show it alike.
 */
public class XotaData extends CommandData {

    /**
     * The key names the source field, such as "reference"; only the label and value are shown, so
     * the key is not kept.
     */
    public XotaData(String key, String label, String value) {
        // The key argument is dropped here; label and value become the row, and false is passed as
        // the not-a-subject flag.
        super(label, value, false);
    }
}
