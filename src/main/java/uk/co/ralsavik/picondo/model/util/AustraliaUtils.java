package uk.co.ralsavik.picondo.model.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import uk.co.ralsavik.picondo.model.pojo.AustraliaState;

/**
 * Australia state/territory lookup and contact detection utilities.
 * This class provides methods to determine if a contact is in Australia
 * and to identify which Australian state/territory they're located in.
 *
 * <p>Uses simplified state boundary polygons for approximate detection.</p>
 */
public class AustraliaUtils extends StateUtils {

    // Each country keeps its own outlines, so that one country's lookup never finds another's.
    protected static final List<StatePolygon> STATE_POLYGONS = new ArrayList<>();

    static {
        // Australian Capital Territory
        STATE_POLYGONS.add(new StatePolygon("Australian Capital Territory", "ACT", new double[][]{
                {-35.13, 148.76}, {-35.13, 149.4}, {-35.92, 149.4}, {-35.92, 148.76},
                {-35.13, 148.76}
        }));

        // New South Wales
        STATE_POLYGONS.add(new StatePolygon("New South Wales", "NSW", new double[][]{
                {-28.15, 141.0}, {-28.99, 141.0}, {-29.0, 150.92}, {-30.0, 153.0},
                {-31.84, 153.0}, {-33.0, 153.64}, {-34.0, 151.0}, {-35.5, 150.0},
                {-36.42, 150.0}, {-37.5, 149.98}, {-37.51, 146.0}, {-35.13, 141.0},
                {-33.99, 141.0}, {-29.0, 141.0}, {-28.15, 141.0}
        }));

        // Victoria
        STATE_POLYGONS.add(new StatePolygon("Victoria", "VIC", new double[][]{
                {-34.0, 141.0}, {-34.0, 142.0}, {-35.0, 146.0}, {-36.0, 147.5},
                {-37.5, 149.98}, {-38.5, 150.0}, {-39.16, 148.0}, {-38.5, 146.5},
                {-38.0, 144.0}, {-36.0, 141.0}, {-34.0, 141.0}
        }));

        // Queensland
        STATE_POLYGONS.add(new StatePolygon("Queensland", "QLD", new double[][]{
                {-10.68, 142.52}, {-10.68, 141.0}, {-16.0, 138.0}, {-21.0, 138.0},
                {-26.0, 138.0}, {-28.99, 141.0}, {-29.0, 150.92}, {-28.2, 153.56},
                {-25.0, 153.0}, {-24.0, 152.0}, {-23.0, 151.0},
                {-21.0, 149.0}, {-19.0, 147.0}, {-17.0, 146.0}, {-15.0, 145.5},
                {-12.5, 143.5}, {-10.68, 142.52}
        }));

        // South Australia
        STATE_POLYGONS.add(new StatePolygon("South Australia", "SA", new double[][]{
                {-26.0, 129.0}, {-26.0, 132.0}, {-26.0, 138.0}, {-28.0, 138.0},
                {-31.0, 141.0}, {-33.0, 141.0}, {-34.0, 141.0}, {-35.13, 141.0},
                {-37.51, 140.96}, {-38.06, 140.96}, {-38.06, 137.0}, {-35.0, 134.0},
                {-32.0, 132.0}, {-31.0, 129.0}, {-29.0, 129.0}, {-26.0, 129.0}
        }));

        // Western Australia
        STATE_POLYGONS.add(new StatePolygon("Western Australia", "WA", new double[][]{
                {-13.69, 126.0}, {-14.0, 129.0}, {-17.5, 129.0}, {-21.0, 129.0},
                {-26.0, 129.0}, {-31.0, 129.0}, {-32.0, 129.0}, {-33.0, 124.0},
                {-34.5, 120.0}, {-35.13, 117.15}, {-33.5, 115.0}, {-31.5, 115.0},
                {-28.0, 114.0}, {-25.0, 113.5}, {-22.0, 114.0}, {-20.0, 118.5},
                {-17.5, 122.0}, {-15.0, 125.0}, {-13.69, 126.0}
        }));

        // Tasmania
        STATE_POLYGONS.add(new StatePolygon("Tasmania", "TAS", new double[][]{
                {-39.2, 143.8}, {-39.2, 145.0}, {-40.0, 148.5}, {-41.5, 148.5},
                {-43.65, 147.5}, {-43.65, 146.5}, {-43.5, 145.0}, {-42.5, 144.5},
                {-41.0, 144.0}, {-40.0, 144.7}, {-39.2, 143.8}
        }));

        // Northern Territory
        STATE_POLYGONS.add(new StatePolygon("Northern Territory", "NT", new double[][]{
                {-11.0, 129.0}, {-11.0, 136.0}, {-12.5, 137.0}, {-16.0, 138.0},
                {-21.0, 138.0}, {-26.0, 138.0}, {-26.0, 132.0}, {-26.0, 129.0},
                {-21.0, 129.0}, {-17.5, 129.0}, {-14.0, 129.0}, {-11.0, 129.0}
        }));

        // Norfolk Island (Australian territory in South Pacific)
        STATE_POLYGONS.add(new StatePolygon("Norfolk Island", "NI", new double[][]{
                {-28.97, 167.92}, {-28.97, 168.00}, {-29.08, 168.00}, {-29.08, 167.92},
                {-28.97, 167.92}
        }));

        // Lord Howe Island (territory of NSW, off Australian east coast)
        STATE_POLYGONS.add(new StatePolygon("Lord Howe Island", "LHI", new double[][]{
                {-31.48, 159.04}, {-31.48, 159.10}, {-31.60, 159.10}, {-31.60, 159.04},
                {-31.48, 159.04}
        }));

        // Christmas Island (Australian external territory)
        STATE_POLYGONS.add(new StatePolygon("Christmas Island", "XI", new double[][]{
                {-10.41, 105.62}, {-10.41, 105.72}, {-10.57, 105.72}, {-10.57, 105.62},
                {-10.41, 105.62}
        }));

        // Cocos (Keeling) Islands (Australian external territory)
        STATE_POLYGONS.add(new StatePolygon("Cocos (Keeling) Islands", "CCK", new double[][]{
                {-12.04, 96.82}, {-12.04, 96.94}, {-12.21, 96.94}, {-12.21, 96.82},
                {-12.04, 96.82}
        }));

        // Willis Island (small territory in Coral Sea)
        STATE_POLYGONS.add(new StatePolygon("Willis Island", "WI", new double[][]{
                {-16.28, 149.96}, {-16.28, 150.00}, {-16.32, 150.00}, {-16.32, 149.96},
                {-16.28, 149.96}
        }));

        // Mellish Reef
        STATE_POLYGONS.add(new StatePolygon("Mellish Reef", "MR", new double[][]{
                {-17.39, 155.84}, {-17.39, 155.88}, {-17.43, 155.88}, {-17.43, 155.84},
                {-17.39, 155.84}
        }));

        // Australian Antarctic Territory, Heard Island and McDonald Islands, Macquarie Island
        // We use single AAT code for all Australian Antarctic territories
        STATE_POLYGONS.add(new StatePolygon("Australian Antarctica, Heard Island, Macquarie Island", "AAT", new double[][]{
                {-90.0, 45.0}, {-90.0, 160.0}, {-60.0, 160.0},
                {-54.5, 158.85}, {-54.5, 158.95}, {-60.0, 160.0}, {-60.0, 142.0},
                {-53.0, 73.5}, {-53.1, 73.6}, {-60.0, 73.0}, {-60.0, 45.0},
                {-90.0, 45.0}
        }));
    }

    /**
     * Returns the Australian state/territory name for the given coordinates, if applicable.
     *
     * @param lat The latitude of the contact.
     * @param lon The longitude of the contact.
     * @return An optional containing the Australian state/territory name if the contact is in Australia, empty otherwise.
     */
    public static Optional<String> getAustraliaStateName(final double lat, final double lon) {
        final Optional<AustraliaState> australiaState = getAustraliaState(lat, lon);
        // The returned name comes from the enum, not from the name string passed to StatePolygon
        // in the static block.
        return australiaState.map(AustraliaState::getFullName);
    }

    /**
     * Returns the Australian state for the given coordinates, if applicable.
     *
     * @param lat The latitude of the contact.
     * @param lon The longitude of the contact.
     * @return An optional containing the Australian state enum if the contact is in Australia, empty otherwise.
     */
    public static Optional<AustraliaState> getAustraliaState(final double lat, final double lon) {
        // Polygons are tested in the order they were added to STATE_POLYGONS, and the first one
        // containing the point wins. Neighbouring polygons share edges: New South Wales and
        // Queensland both use the line from (-28.99, 141.0) to (-29.0, 150.92). Reordering the
        // entries can therefore change which state a boundary point reports.
        for (final StatePolygon state : STATE_POLYGONS) {
            if (isPointInPolygon(lat, lon, state.boundary)) {
                // Optional.of throws NullPointerException if fromCode returns null, so every code
                // registered in the static block must be one that AustraliaState.fromCode
                // recognises.
                return Optional.of(AustraliaState.fromCode(state.code));
            }
        }
        // Reached when no polygon contains the point, which includes open sea between the island
        // boxes.
        return Optional.empty();
    }

    /**
     * Get the Australian state name for a given Maidenhead grid square.
     * Converts the grid square to coordinates and then looks up the state.
     *
     * @param gridSquare The Maidenhead grid square (e.g., "QF22", "PF53", "PH06")
     * @return Optional containing the state name, or empty if not in Australia
     */
    public static Optional<String> getCountryState(final String gridSquare) {
        // The whole grid square is reduced to the single coordinate returned by
        // gridSquareToCoordinate. A square that straddles a border reports only the state holding
        // that one point.
        final Coordinate coord = gridSquareToCoordinate(gridSquare);
        return getAustraliaStateName(coord.latitude, coord.longitude);
    }

    /**
     * Determines whether the contact is in Australia.
     *
     * @return {@code true} if the contact is located within Australian territory, {@code false} otherwise.
     */
    public static boolean isInCountry(final double lat, final double lon) {
        // True exactly when getAustraliaState finds a containing polygon. The offshore island
        // boxes and the Antarctic block are registered too, so points there count as in the
        // country.
        return getAustraliaState(lat, lon).isPresent();
    }

    /**
     * Determines whether the contact is in Australia.
     *
     * @return {@code true} if the contact is located within Australian territory, {@code false} otherwise.
     */
    public static boolean isInCountry(final String gridSquare) {
        // Uses the same single coordinate per grid square as getCountryState.
        final Coordinate coord = gridSquareToCoordinate(gridSquare);
        return isInCountry(coord.latitude, coord.longitude);
    }

    /**
     * Returns the Australian state code for the given Maidenhead grid square, if applicable.
     *
     * @param grid The Maidenhead grid square string (e.g., "QF22").
     * @return The Australian state code (e.g., "NSW"), or null if not an Australian contact.
     */
    public static String getContactState(final String grid) {
        // Membership is checked first, so a grid outside every polygon returns null without
        // calling getCountryStateCode.
        final boolean inCountry = isInCountry(grid);

        if (inCountry) {
            final Optional<String> state = getCountryStateCode(grid, STATE_POLYGONS);
            // An empty code lookup also yields null, so callers cannot tell it apart from a grid
            // outside Australia.
            return state.orElse(null);
        }

        return null;
    }
}
