/*
 * Resolves a latitude and longitude, or a grid square converted to one, to a US state or the
 * District of Columbia by testing the point against hand-drawn outlines. The static initializer
 * fills STATE_POLYGONS with 51 rings when the class loads. Each ring is a closed list of
 * {latitude, longitude} pairs whose last pair repeats its first. getUSState is the one lookup: it
 * walks the rings in registration order and returns the first that contains the point. The name,
 * presence and grid-square methods are thin layers over it, and getContactState checks presence
 * through it before passing this class's list to the inherited getCountryStateCode.
 */
package uk.co.ralsavik.picondo.model.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import uk.co.ralsavik.picondo.model.pojo.USAState;

/**
 * Extends StateUtils, which supplies the static isPointInPolygon, gridSquareToCoordinate and
 * getCountryStateCode helpers called here without a qualifier; this class adds only static members
 * built around its own STATE_POLYGONS.
 */
public class USAUtils extends StateUtils {

    // Each country keeps its own outlines, so that one country's lookup never finds another's.
    protected static final List<StatePolygon> STATE_POLYGONS = new ArrayList<>();

    static {
        // The outlines are approximations, and neighbouring ones overlap. Take (34.5, -85.3): it
        // lies west of Alabama's -85.0 edge. It also lies east of Georgia's western edge, which
        // runs from (32.0, -84.9) to (35.0, -85.6) and is near -85.48 at that latitude. So it
        // falls inside both rings. getUSState returns the first match, so the order of these adds
        // decides such points, and reordering them can change results.
        // DC is registered first, so for points in its box it is matched before any other ring
        // that also covers them.
        STATE_POLYGONS.add(new StatePolygon("District of Columbia", "DC", new double[][] {
            {38.996, -77.119}, {38.996, -76.909}, {38.791, -76.909}, {38.791, -77.119}, {38.996, -77.119}
        }));
        
        // After DC, the rings are added in alphabetical order of full name, so an overlap goes to
        // the alphabetically earlier state. For example, (33.0, -88.3) lies east of Alabama's
        // -88.5 western edge. It also lies west of Mississippi's eastern edge, which runs from
        // (35.0, -88.1) to (30.2, -88.5) and is near -88.27 at latitude 33.0. Alabama is checked
        // first, so the point resolves to AL.
        STATE_POLYGONS.add(new StatePolygon("Alabama", "AL", new double[][] {
            {35.0, -88.5}, {35.0, -85.0}, {32.5, -85.0}, {32.0, -84.9}, {31.0, -85.0}, 
            {30.2, -87.6}, {30.2, -88.5}, {35.0, -88.5}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Alaska", "AK", new double[][] {
            {71.5, -156.0}, {71.0, -141.0}, {60.0, -141.0}, {54.5, -130.0}, {51.5, -130.0}, 
            {51.5, -179.0}, {52.5, -180.0}, {71.5, -156.0}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Arizona", "AZ", new double[][] {
            {37.0, -114.0}, {37.0, -109.0}, {31.3, -109.0}, {31.3, -111.0}, {32.5, -114.8}, {37.0, -114.0}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Arkansas", "AR", new double[][] {
            {36.5, -94.6}, {36.5, -90.0}, {33.0, -90.0}, {33.0, -94.0}, {33.7, -94.6}, {36.5, -94.6}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("California", "CA", new double[][] {
            {42.0, -124.21}, {42.0, -120.01}, {41.18, -120.01}, {40.0, -120.01}, {39.0, -120.01}, {38.5, -120.01}, {37.7, -118.37},
            {36.97, -118.37}, {36.15, -117.16}, {35.79, -116.1}, {35.0, -114.63}, {34.3, -114.14},
            {33.52, -114.14}, {32.72, -114.72}, {32.53, -117.12}, {32.67, -117.24}, {32.97, -117.65},
            {33.48, -118.37}, {34.04, -119.5}, {34.45, -120.47}, {35.79, -121.32}, {36.97, -122.39}, {37.7, -122.51},
            {38.11, -123.0}, {39.0, -123.82}, {40.0, -124.08}, {41.18, -124.21}, {42.0, -124.21}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Colorado", "CO", new double[][] {
            {41.0, -109.0}, {41.0, -102.0}, {37.0, -102.0}, {37.0, -109.0}, {41.0, -109.0}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Connecticut", "CT", new double[][] {
            {42.05, -73.7}, {42.0, -71.8}, {41.0, -71.8}, {41.0, -73.7}, {42.05, -73.7}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Delaware", "DE", new double[][] {
            {39.8, -75.8}, {39.8, -75.0}, {38.5, -75.0}, {38.5, -75.8}, {39.8, -75.8}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Florida", "FL", new double[][] {
            {31.0, -87.63}, {31.0, -85.0}, {30.71, -84.87}, {30.36, -83.11}, {30.05, -82.04}, {29.68, -81.43},
            {29.48, -80.93}, {29.0, -80.59}, {28.5, -80.55}, {27.5, -80.04}, {26.5, -80.04}, {25.2, -80.28},
            {24.55, -81.09}, {24.54, -81.81}, {25.12, -81.71}, {25.84, -81.71}, {26.72, -82.04}, {27.5, -82.65},
            {28.5, -82.93}, {29.5, -83.73}, {29.85, -84.87}, {30.0, -85.5}, {30.1, -86.57}, {30.43, -87.52},
            {30.71, -87.63}, {31.0, -87.63}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Georgia", "GA", new double[][] {
            {35.0, -85.6}, {35.0, -83.0}, {34.0, -81.0}, {32.0, -81.0}, {30.7, -81.5},
            {30.4, -82.0}, {31.0, -84.9}, {32.0, -84.9}, {35.0, -85.6}
        }));
        
        // Hawaii is a single rectangle around the island chain, so every point inside it, open
        // water such as (20.0, -157.0) included, resolves to HI.
        STATE_POLYGONS.add(new StatePolygon("Hawaii", "HI", new double[][] {
            {22.5, -160.5}, {22.5, -154.8}, {18.9, -154.8}, {18.9, -160.5}, {22.5, -160.5}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Idaho", "ID", new double[][] {
            {49.0, -116.9}, {49.0, -111.0}, {44.0, -111.0}, {42.0, -111.0}, {42.0, -117.0},
            {45.6, -116.9}, {49.0, -116.9}
        }));
        
        // Illinois's western edge at -91.5 lies west of Iowa's eastern edge at -90.1. At latitude
        // 41.5, Illinois's eastern edge is near -87.6, so (41.5, -91.0) is inside both rings;
        // Illinois comes first, so the answer is IL.
        STATE_POLYGONS.add(new StatePolygon("Illinois", "IL", new double[][] {
            {42.5, -91.5}, {42.5, -87.5}, {41.8, -87.5}, {37.0, -89.1}, {37.0, -91.5}, {42.5, -91.5}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Indiana", "IN", new double[][] {
            {41.8, -87.5}, {41.8, -84.8}, {37.8, -84.8}, {37.8, -87.5}, {38.0, -87.9}, {41.8, -87.5}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Iowa", "IA", new double[][] {
            {43.5, -96.6}, {43.5, -90.1}, {40.4, -90.1}, {40.4, -95.8}, {43.0, -96.6}, {43.5, -96.6}
        }));
        
        // Missouri's western edge runs from (36.5, -94.6) to (40.0, -95.6) and reaches about
        // -95.03 at latitude 38.0, while Kansas ends at -94.6. So (38.0, -94.8) is inside both
        // rings and, with Kansas earlier in the list, resolves to KS.
        STATE_POLYGONS.add(new StatePolygon("Kansas", "KS", new double[][] {
            {40.0, -102.0}, {40.0, -94.6}, {37.0, -94.6}, {37.0, -102.0}, {40.0, -102.0}
        }));
        
        // For (36.55, -88.0), Kentucky's southern edge from (36.6, -84.3) to (36.5, -89.5) is near
        // 36.53, so the point is just inside Kentucky. It is also inside Tennessee's 35.0 to 36.6
        // band, and Kentucky wins by order. The -82.0 eastern edge likewise overlaps the Virginia
        // and West Virginia rings, as at (38.0, -82.5).
        STATE_POLYGONS.add(new StatePolygon("Kentucky", "KY", new double[][] {
            {39.1, -89.6}, {39.1, -82.0}, {36.6, -82.0}, {36.6, -84.3}, {36.5, -89.5}, {39.1, -89.6}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Louisiana", "LA", new double[][] {
            {33.0, -94.0}, {33.0, -91.2}, {31.0, -91.2}, {30.0, -89.7}, {29.0, -89.0}, 
            {29.0, -93.9}, {30.5, -93.9}, {33.0, -94.0}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Maine", "ME", new double[][] {
            {47.5, -69.0}, {47.5, -66.9}, {43.0, -66.9}, {43.0, -71.0}, {45.3, -71.0}, {47.5, -69.0}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Maryland", "MD", new double[][] {
            {39.72, -79.49}, {39.72, -75.05}, {39.56, -75.05}, {39.45, -75.42}, {39.36, -76.03}, 
            {39.05, -76.03}, {38.45, -76.03}, {38.02, -76.4}, {37.97, -75.7}, {38.01, -75.05}, {38.45, -75.69},
            {38.56, -75.99}, {39.0, -76.3}, {39.3, -76.6}, {39.34, -77.72}, {39.48, -79.49}, {39.72, -79.49}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Massachusetts", "MA", new double[][] {
            {42.89, -73.51}, {42.89, -71.8}, {42.75, -71.8}, {42.4, -70.8}, {41.46, -70.5}, {41.24, -70.05},
            {41.24, -70.62}, {41.46, -71.12}, {42.02, -71.79}, {42.03, -71.79}, {42.05, -73.48}, {42.75, -73.25}, {42.89, -73.51}
        }));
        
        // The western edge from (41.7, -87.5) to (45.5, -87.0) is near -87.2 at latitude 44.0. So
        // (44.0, -87.0) falls inside this ring and also inside Wisconsin, whose eastern edge is
        // -86.8; Michigan is checked earlier and is returned.
        STATE_POLYGONS.add(new StatePolygon("Michigan", "MI", new double[][] {
            {48.3, -90.4}, {48.0, -83.5}, {45.0, -82.4}, {41.7, -82.4}, {41.7, -84.8}, {41.7, -87.5},
            {45.5, -87.0}, {47.5, -88.5}, {48.3, -90.4}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Minnesota", "MN", new double[][] {
            {49.4, -97.2}, {49.0, -94.9}, {46.0, -92.0}, {43.5, -91.2}, {43.5, -96.6}, {49.4, -97.2}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Mississippi", "MS", new double[][] {
            {35.0, -91.7}, {35.0, -88.1}, {30.2, -88.5}, {30.2, -91.7}, {35.0, -91.7}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Missouri", "MO", new double[][] {
            {40.6, -95.8}, {40.6, -89.1}, {36.5, -89.1}, {36.0, -90.5}, {36.5, -94.6},
            {40.0, -95.6}, {40.6, -95.8}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Montana", "MT", new double[][] {
            {49.0, -116.0}, {49.0, -104.0}, {45.0, -104.0}, {45.0, -111.0}, {44.4, -111.5}, {45.0, -116.0}, {49.0, -116.0}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Nebraska", "NE", new double[][] {
            {43.0, -104.0}, {43.0, -95.3}, {40.0, -95.3}, {40.0, -102.0}, {41.0, -104.0}, {43.0, -104.0}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Nevada", "NV", new double[][] {
            {42.0, -120.0}, {42.0, -114.0}, {37.0, -114.0}, {35.0, -114.6}, {36.0, -117.0}, {38.0, -120.0}, {42.0, -120.0}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("New Hampshire", "NH", new double[][] {
            {45.3, -72.5}, {45.3, -70.6}, {42.7, -70.6}, {42.7, -72.5}, {45.3, -72.5}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("New Jersey", "NJ", new double[][] {
            {41.4, -75.6}, {41.4, -73.9}, {38.9, -73.9}, {38.9, -75.6}, {41.4, -75.6}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("New Mexico", "NM", new double[][] {
            {37.0, -109.0}, {37.0, -103.0}, {32.0, -103.0}, {31.3, -106.5}, {31.3, -109.0}, {37.0, -109.0}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("New York", "NY", new double[][] {
            {45.0, -79.8}, {45.0, -73.3}, {42.0, -73.3}, {40.5, -73.9}, {40.5, -74.3}, {41.0, -75.5}, {42.0, -79.8}, {45.0, -79.8}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("North Carolina", "NC", new double[][] {
            {36.59, -84.32}, {36.59, -83.11}, {36.63, -82.28}, {36.54, -80.9}, {36.54, -78.5}, {36.3, -77.9}, {35.75, -76.7}, {35.23, -76.03}, {34.99, -76.48}, 
            {34.85, -76.93}, {34.05, -77.93}, {33.85, -78.55}, {34.0, -79.0}, {34.8, -80.9}, {35.18, -81.68}, {35.2, -82.27}, {35.4, -82.64}, {35.57, -83.11}, {35.75, -83.65}, {36.02, -84.32}, {36.59, -84.32}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("North Dakota", "ND", new double[][] {
            {49.0, -104.0}, {49.0, -96.6}, {45.9, -96.6}, {45.9, -104.0}, {49.0, -104.0}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Ohio", "OH", new double[][] {
            {42.3, -84.8}, {42.0, -80.5}, {38.4, -80.5}, {38.4, -84.8}, {42.3, -84.8}
        }));
        
        // Oklahoma's southern edge at 33.6 lies below Texas's northern edge, which holds at 33.9
        // between -96.0 and -94.04. So (33.8, -95.0) is inside both rings and, as Oklahoma
        // precedes Texas, resolves to OK.
        STATE_POLYGONS.add(new StatePolygon("Oklahoma", "OK", new double[][] {
            {37.0, -103.0}, {37.0, -94.4}, {33.6, -94.4}, {33.6, -100.0}, {36.5, -103.0}, {37.0, -103.0}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Oregon", "OR", new double[][] {
            {46.3, -124.6}, {46.0, -116.5}, {42.0, -116.5}, {42.0, -124.6}, {46.3, -124.6}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Pennsylvania", "PA", new double[][] {
            {42.3, -80.5}, {42.0, -74.7}, {39.7, -74.7}, {39.7, -80.5}, {42.3, -80.5}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Rhode Island", "RI", new double[][] {
            {42.0, -71.9}, {42.0, -71.1}, {41.3, -71.1}, {41.3, -71.9}, {42.0, -71.9}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("South Carolina", "SC", new double[][] {
            {35.2, -83.4}, {35.2, -78.5}, {33.0, -78.5}, {32.0, -79.0}, {32.0, -81.0}, {35.0, -83.4}, {35.2, -83.4}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("South Dakota", "SD", new double[][] {
            {45.9, -104.0}, {45.9, -96.6}, {42.5, -96.5}, {43.0, -104.0}, {45.9, -104.0}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Tennessee", "TN", new double[][] {
            {36.6, -90.3}, {36.6, -81.6}, {35.0, -81.6}, {35.0, -84.9}, {35.0, -90.3}, {36.6, -90.3}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Texas", "TX", new double[][] {
            {36.5, -103.04}, {36.5, -100.0}, {34.75, -100.0}, {34.3, -99.5}, {33.9, -98.5}, {33.62, -97.14},
            {33.9, -96.0}, {33.9, -94.04}, {33.56, -94.04}, {33.01, -94.04}, {31.78, -94.04}, {31.0, -94.04}, {30.23, -93.74},
            {29.77, -93.84}, {29.36, -93.89}, {28.94, -95.36}, {28.5, -96.6}, {28.0, -97.14}, {27.38, -97.37},
            {26.4, -97.37}, {26.07, -97.37}, {26.05, -97.52}, {26.12, -98.25}, {26.35, -99.09}, {26.87, -99.5},
            {27.54, -100.0}, {28.29, -100.5}, {29.28, -101.41}, {29.77, -102.31},
            {29.98, -103.04}, {31.78, -106.53}, {31.99, -106.53}, {32.0, -103.04}, {36.5, -103.04}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Utah", "UT", new double[][] {
            {42.0, -114.0}, {42.0, -109.0}, {37.0, -109.0}, {37.0, -114.0}, {42.0, -114.0}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Vermont", "VT", new double[][] {
            {45.0, -73.4}, {45.0, -71.5}, {42.7, -71.5}, {42.7, -73.4}, {45.0, -73.4}
        }));
        
        // Virginia's ring reaches north to 39.46 and west to -83.67, covering much of the West
        // Virginia box added after it. At latitude 38.5 the ring's eastern side is near -76.2, so
        // (38.5, -80.0) is inside Virginia and inside West Virginia's box, and resolves to VA.
        STATE_POLYGONS.add(new StatePolygon("Virginia", "VA", new double[][] {
            {39.46, -83.67}, {39.46, -79.49}, {39.36, -77.72}, {39.05, -76.03}, {38.02, -76.4}, {37.97, -75.7}, {37.43, -76.3}, {37.2, -76.45}, {36.54, -75.96}, {36.54, -76.7}, {36.54, -78.5}, {36.54, -80.9}, {36.63, -82.28}, {36.63, -83.11}, {37.2, -83.67}, {38.2, -83.67}, {39.46, -83.67}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Washington", "WA", new double[][] {
            {49.0, -124.8}, {49.0, -116.9}, {45.6, -116.9}, {45.6, -124.0}, {49.0, -124.8}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("West Virginia", "WV", new double[][] {
            {40.6, -82.6}, {40.6, -77.7}, {37.2, -77.7}, {37.2, -82.6}, {40.6, -82.6}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Wisconsin", "WI", new double[][] {
            {47.3, -92.9}, {47.0, -86.8}, {42.5, -86.8}, {42.5, -91.2}, {47.3, -92.9}
        }));
        
        STATE_POLYGONS.add(new StatePolygon("Wyoming", "WY", new double[][] {
            {45.0, -111.0}, {45.0, -104.0}, {41.0, -104.0}, {41.0, -111.0}, {45.0, -111.0}
        }));
    }
    
    /**
     * The name comes from USAState.getFullName for the matched code, not from the name string
     * given to StatePolygon. The result is empty when getUSState finds no ring.
     */
    public static Optional<String> getUSStateName(double lat, double lon) {
        Optional<USAState> usState = getUSState(lat, lon);
        return usState.map(USAState::getFullName);
    }
    
    /**
     * Tests the rings one by one in list order and stops at the first hit, which is why
     * registration order settles overlaps. A point outside every ring scans the whole list and
     * returns empty.
     */
    public static Optional<USAState> getUSState(double lat, double lon) {
        for (StatePolygon state : STATE_POLYGONS) {
            if (isPointInPolygon(lat, lon, state.boundary)) {
                // Only the two-letter code passes from the ring to the result, through
                // USAState.fromCode. Optional.of rejects null, so if fromCode returned null for a
                // code, this would throw NullPointerException instead of returning empty.
                return Optional.of(USAState.fromCode(state.code));
            }
        }
        return Optional.empty();
    }
    
    /**
     * Converts the grid square with the inherited gridSquareToCoordinate and returns the full
     * state name, or empty when the coordinate is in no ring.
     */
    public static Optional<String> getCountryState(String gridSquare) {
        Coordinate coord = gridSquareToCoordinate(gridSquare);
        return getUSStateName(coord.latitude, coord.longitude);
    }
    
    /**
     * True exactly when getUSState matches some ring, so it shares that scan and its first-match
     * order.
     */
    public static boolean isInCountry(double lat, double lon) {
        return getUSState(lat, lon).isPresent();
    }
    
    public static boolean isInCountry(String gridSquare) {
        Coordinate coord = gridSquareToCoordinate(gridSquare);
        return isInCountry(coord.latitude, coord.longitude);
    }
    
    /**
     * Returns null, not an empty Optional, when the grid is outside every US ring or when
     * getCountryStateCode finds nothing. The presence check converts the grid and scans the rings
     * once. The lookup then receives this class's own list, so only US outlines are searched.
     */
    public static String getContactState(String grid) {
        boolean inCountry = USAUtils.isInCountry(grid);
        if (inCountry) {
            Optional<String> state = getCountryStateCode(grid, STATE_POLYGONS);
            return state.orElse(null);
        }
        return null;
    }
}
