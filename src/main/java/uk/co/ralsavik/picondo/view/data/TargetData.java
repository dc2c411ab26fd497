/*
 * Extends Locator with a display name and an image reference for the worked station; both are set
 * after construction through plain setters.
 */
package uk.co.ralsavik.picondo.view.data;

import uk.co.ralsavik.picondo.model.entity.Locator;

/**
 * The station being worked: its callsign and gridsquare, plus the name and image found for it,
 * for its marker on the map.
 */
public class TargetData extends Locator {

    private String name;
    private String image;

    /**
     * The gridsquare, name and image start null.
     */
    public TargetData(String callsign) {
        // The callsign is the only value needed up front.
        super(callsign, null);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
