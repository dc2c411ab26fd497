package uk.co.ralsavik.picondo.model.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import uk.co.ralsavik.picondo.model.pojo.CanadaState;

/**
 * Canada province/territory lookup and contact detection utilities.
 * This class provides methods to determine if a contact is in Canada
 * and to identify which Canadian province/territory they're located in.
 *
 * <p>Uses simplified province boundary polygons for approximate detection.</p>
 */
public class CanadaUtils extends StateUtils {

    // Each country keeps its own outlines, so that one country's lookup never finds another's.
    protected static final List<StatePolygon> STATE_POLYGONS = new ArrayList<>();

    static {
        // Alberta
        STATE_POLYGONS.add(new StatePolygon("Alberta", "AB", new double[][]{
                {60.0, -120.0}, {60.0, -110.0}, {49.0, -110.0}, {49.0, -120.0}, {60.0, -120.0}
        }));

        // British Columbia
        STATE_POLYGONS.add(new StatePolygon("British Columbia", "BC", new double[][]{
                {60.0, -139.0}, {60.0, -120.0}, {54.5, -120.0}, {52.0, -118.0},
                {50.0, -115.0}, {49.0, -114.5}, {49.0, -123.0}, {49.5, -124.5},
                {50.5, -125.5}, {52.0, -128.0}, {54.0, -130.0}, {56.0, -131.0},
                {58.0, -134.0}, {60.0, -139.0}
        }));

        // Manitoba
        STATE_POLYGONS.add(new StatePolygon("Manitoba", "MB", new double[][]{
                {60.0, -102.0}, {60.0, -95.0}, {53.0, -95.0}, {49.0, -95.0},
                {49.0, -101.5}, {53.0, -102.0}, {60.0, -102.0}
        }));

        // New Brunswick
        STATE_POLYGONS.add(new StatePolygon("New Brunswick", "NB", new double[][]{
                {48.1, -69.0}, {48.1, -63.8}, {47.5, -64.0}, {46.0, -64.5}, {45.0, -64.0},
                {45.0, -66.0}, {45.5, -67.8}, {47.5, -69.0}, {48.1, -69.0}
        }));

        // Newfoundland and Labrador (mainland)
        STATE_POLYGONS.add(new StatePolygon("Newfoundland and Labrador", "NL", new double[][]{
                {60.5, -64.0}, {60.0, -64.0}, {54.0, -58.0}, {52.0, -56.0},
                {51.5, -57.0}, {52.5, -60.0}, {53.5, -64.0}, {55.0, -67.0},
                {58.0, -69.0}, {60.5, -64.0}
        }));

        // Newfoundland and Labrador (island part)
        STATE_POLYGONS.add(new StatePolygon("Newfoundland and Labrador", "NL", new double[][]{
                {51.7, -55.5}, {51.0, -52.5}, {47.0, -52.5}, {46.6, -54.0},
                {47.5, -59.5}, {49.5, -58.5}, {51.7, -55.5}
        }));

        // Prince Edward Island, ahead of Nova Scotia, whose outline takes in the island
        STATE_POLYGONS.add(new StatePolygon("Prince Edward Island", "PE", new double[][]{
                {47.1, -64.5}, {47.1, -62.0}, {46.0, -62.0}, {46.0, -64.5}, {47.1, -64.5}
        }));

        // Nova Scotia
        STATE_POLYGONS.add(new StatePolygon("Nova Scotia", "NS", new double[][]{
                {47.0, -66.0}, {47.0, -60.0}, {45.5, -60.0}, {43.4, -60.0},
                {43.4, -66.3}, {45.0, -66.0}, {47.0, -66.0}
        }));

        // Ontario
        STATE_POLYGONS.add(new StatePolygon("Ontario", "ON", new double[][]{
                {57.0, -95.0}, {57.0, -89.5}, {56.0, -87.0}, {54.0, -84.0},
                {51.0, -80.0}, {49.0, -81.5}, {48.0, -82.5}, {46.5, -84.0},
                {45.5, -84.5}, {42.0, -82.5}, {42.0, -79.0}, {43.5, -76.5},
                {44.0, -75.5}, {45.0, -74.5}, {45.5, -74.5}, {47.0, -79.5},
                {49.0, -85.0}, {51.0, -90.0}, {53.0, -92.0}, {55.0, -94.0}, {57.0, -95.0}
        }));

        // Quebec
        STATE_POLYGONS.add(new StatePolygon("Quebec", "QC", new double[][]{
                {62.0, -79.0}, {62.0, -75.0}, {61.0, -70.0}, {60.0, -69.0},
                {58.0, -69.0}, {55.0, -67.0}, {53.5, -64.0}, {52.5, -60.0},
                {50.0, -57.0}, {49.0, -58.0}, {48.5, -64.0}, {48.0, -65.0},
                {47.5, -69.0}, {45.5, -74.0}, {45.0, -74.5}, {45.5, -75.0},
                {47.0, -79.5}, {49.0, -79.5}, {51.0, -79.5}, {54.0, -79.0},
                {58.0, -78.0}, {62.0, -79.0}
        }));

        // Saskatchewan
        STATE_POLYGONS.add(new StatePolygon("Saskatchewan", "SK", new double[][]{
                {60.0, -110.0}, {60.0, -102.0}, {49.0, -101.5}, {49.0, -110.0}, {60.0, -110.0}
        }));

        // Northwest Territories
        STATE_POLYGONS.add(new StatePolygon("Northwest Territories", "NT", new double[][]{
                {78.0, -120.0}, {78.0, -102.0}, {70.0, -102.0}, {68.0, -105.0},
                {65.0, -110.0}, {62.0, -115.0}, {60.0, -120.0}, {60.0, -125.0},
                {64.0, -128.0}, {68.0, -132.0}, {72.0, -135.0}, {75.0, -125.0}, {78.0, -120.0}
        }));

        // Nunavut (mainland)
        STATE_POLYGONS.add(new StatePolygon("Nunavut", "NU", new double[][]{
                {78.0, -102.0}, {78.0, -75.0}, {75.0, -72.0}, {72.0, -75.0},
                {68.0, -85.0}, {65.0, -90.0}, {62.0, -95.0}, {60.0, -95.0},
                {60.0, -102.0}, {70.0, -102.0}, {78.0, -102.0}
        }));

        // Nunavut (islands)
        STATE_POLYGONS.add(new StatePolygon("Nunavut", "NU", new double[][]{
                {83.0, -95.0}, {83.0, -65.0}, {78.0, -65.0}, {75.0, -72.0},
                {75.0, -85.0}, {78.0, -95.0}, {83.0, -95.0}
        }));

        // Yukon
        STATE_POLYGONS.add(new StatePolygon("Yukon", "YT", new double[][]{
                {69.5, -141.0}, {69.5, -136.0}, {67.0, -132.0}, {64.0, -128.0},
                {60.0, -125.0}, {60.0, -139.0}, {65.0, -141.0}, {69.5, -141.0}
        }));
    }

    /**
     * Returns the Canadian province/territory name for the given coordinates, if applicable.
     *
     * @param lat The latitude of the contact.
     * @param lon The longitude of the contact.
     * @return An optional containing the Canadian province/territory name if the contact is in Canada, empty otherwise.
     */
    public static Optional<String> getCanadaStateName(final double lat, final double lon) {
        final Optional<CanadaState> canadaState = getCanadaState(lat, lon);
        // The returned name comes from the enum, not from the name string passed to StatePolygon
        // in the static block.
        return canadaState.map(CanadaState::getFullName);
    }

    /**
     * Returns the Canadian province for the given coordinates, if applicable.
     *
     * @param lat The latitude of the contact.
     * @param lon The longitude of the contact.
     * @return An optional containing the Canadian province enum if the contact is in Canada, empty otherwise.
     */
    public static Optional<CanadaState> getCanadaState(final double lat, final double lon) {
        // Polygons are tested in the order they were added, and the first one containing the point
        // wins. Alberta and Saskatchewan share the line at longitude -110.0, so a point on it
        // reports Alberta only because Alberta is registered first. Reordering the entries changes
        // such results.
        for (final StatePolygon state : STATE_POLYGONS) {
            if (isPointInPolygon(lat, lon, state.boundary)) {
                // Newfoundland and Labrador and Nunavut each have two polygons under one code, so
                // either polygon maps to the same enum value. Optional.of throws
                // NullPointerException if fromCode returns null, so every registered code must be
                // one that CanadaState.fromCode recognises.
                return Optional.of(CanadaState.fromCode(state.code));
            }
        }
        // Reached when no polygon contains the point, including gaps between the simplified
        // outlines.
        return Optional.empty();
    }

    /**
     * Get the Canadian province name for a given Maidenhead grid square.
     * Converts the grid square to coordinates and then looks up the province.
     *
     * @param gridSquare The Maidenhead grid square (e.g., "QF22", "DO33")
     * @return Optional containing the province name, or empty if not in Canada
     */
    public static Optional<String> getCountryState(final String gridSquare) {
        // The whole grid square is reduced to the single coordinate returned by
        // gridSquareToCoordinate. A square that straddles a provincial border reports only the
        // province holding that one point.
        final Coordinate coord = gridSquareToCoordinate(gridSquare);
        return getCanadaStateName(coord.latitude, coord.longitude);
    }

    /**
     * Determines whether the contact is in Canada.
     *
     * @return {@code true} if the contact is located within Canadian territory, {@code false} otherwise.
     */
    public static boolean isInCountry(final double lat, final double lon) {
        // True exactly when getCanadaState finds a containing polygon, including both parts of the
        // split provinces and territories.
        return getCanadaState(lat, lon).isPresent();
    }

    /**
     * Determines whether the contact is in Canada.
     *
     * @return {@code true} if the contact is located within Canadian territory, {@code false} otherwise.
     */
    public static boolean isInCountry(final String gridSquare) {
        final Coordinate coord = gridSquareToCoordinate(gridSquare);
        // Uses the same single coordinate per grid square as getCountryState.
        return isInCountry(coord.latitude, coord.longitude);
    }

    /**
     * Returns the Canadian province code for the given Maidenhead grid square, if applicable.
     *
     * @param grid The Maidenhead grid square string (e.g., "QF22").
     * @return The Canadian province code (e.g., "QC"), or null if not a Canadian contact.
     */
    public static String getContactState(final String grid) {
        // Membership is checked first, so a grid outside every polygon returns null without
        // calling getCountryStateCode.
        final boolean inCountry = isInCountry(grid);

        if (inCountry) {
            final Optional<String> state = getCountryStateCode(grid, STATE_POLYGONS);
            // An empty code lookup also yields null, so callers cannot tell it apart from a grid
            // outside Canada.
            return state.orElse(null);
        }

        return null;
    }
}
