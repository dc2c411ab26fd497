package uk.co.ralsavik.picondo.model.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Point-in-state lookup over a country's STATE_POLYGONS (each subclass keeps its own), where list
 * order decides which state wins on overlap.
 */
public class StateUtils {

    // Represents a coordinate point (latitude, longitude)
    public static class Coordinate {
        public final double latitude;
        public final double longitude;

        public Coordinate(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /**
         * String.format without a Locale uses the default format locale, so the decimal separator
         * may be a comma.
         */
        @Override
        public String toString() {
            return String.format("%.4f°%s, %.4f°%s",
                    Math.abs(latitude), (latitude >= 0 ? "N" : "S"),
                    Math.abs(longitude), (longitude >= 0 ? "E" : "W"));
        }
    }

    /**
     * Each points row is read as {latitude, longitude} and must hold at least two values.
     */
    protected static class StatePolygon {
        String name;
        String code;
        List<Coordinate> boundary;

        StatePolygon(String name, String code, double[][] points) {
            this.name = name;
            this.code = code;
            this.boundary = new ArrayList<>();
            for (double[] point : points) {
                this.boundary.add(new Coordinate(point[0], point[1]));
            }
        }
    }

    /**
     * Converts a Maidenhead grid square locator to latitude and longitude coordinates.
     *
     * @param gridSquare The maidenhead grid square locator (4 or 6 characters)
     * @return A Coordinate object containing the latitude and longitude
     * @throws IllegalArgumentException if the grid square is less than 4 characters
     */
    public static Coordinate gridSquareToCoordinate(String gridSquare) {
        // Only the first four or six characters are read. Letters are uppercased, but characters
        // are not range-checked, so bad input gives out-of-range coordinates rather than an error.
        // For example, "IO91" gives lon (8*20-180) + 9*2 + 1 = -1 and lat (14*10-90) + 1 + 0.5 =
        // 51.5.
        if (gridSquare == null || gridSquare.length() < 4) {
            throw new IllegalArgumentException("Grid square must be at least 4 characters");
        }

        // Convert to uppercase for consistency
        String grid = gridSquare.toUpperCase();

        // First pair of characters - longitude
        double lon = ((grid.charAt(0) - 'A') * 20.0) - 180.0;
        // First pair of characters - latitude
        double lat = ((grid.charAt(1) - 'A') * 10.0) - 90.0;

        // Second pair of characters - longitude
        lon += (grid.charAt(2) - '0') * 2.0;
        // Second pair of characters - latitude
        lat += (grid.charAt(3) - '0') * 1.0;

        // If we have a 6-character locator
        if (grid.length() >= 6) {
            // Third pair of characters - longitude
            lon += (grid.charAt(4) - 'A') * (2.0 / 24.0);
            // Third pair of characters - latitude
            lat += (grid.charAt(5) - 'A') * (1.0 / 24.0);

            // For the center of the grid square, add half the finest resolution
            lon += (1.0 / 24.0);
            // A subsquare is 2/24 degree wide and 1/24 degree tall, so these add half of each. For
            // example, "IO91WM" gives lon -2 + 22*2/24 + 1/24 = -0.125 and lat 51 + 12/24 + 0.5/24
            // ≈ 51.521.
            lat += (0.5 / 24.0);
        } else {
            // For the center of the grid square when using only 4 characters
            // Add half the cell size (2 degrees for longitude, 1 degree for latitude)
            lon += 1.0;
            lat += 0.5;
        }

        return new Coordinate(lat, lon);
    }

    /**
     * Calculates whether a point is inside a polygon using the Ray Casting algorithm.
     * The algorithm works by counting how many times a ray from the point crosses the polygon boundary.
     * If the number is odd, the point is inside the polygon.
     *
     * @param lat The latitude of the point to check
     * @param lon The longitude of the point to check
     * @param polygon The list of coordinates defining the polygon
     * @return true if the point is inside the polygon, false otherwise
     */
    protected static boolean isPointInPolygon(double lat, double lon, List<Coordinate> polygon) {
        boolean inside = false;

        // j starts at the last vertex and then trails i, so the closing edge from last to first is
        // tested and the first point need not be repeated. An empty polygon gives false.
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            // Extract coordinates of the endpoints of the current line segment
            double lat_i = polygon.get(i).latitude;
            double lon_i = polygon.get(i).longitude;
            double lat_j = polygon.get(j).latitude;
            double lon_j = polygon.get(j).longitude;

            // Check if the ray crosses this segment
            if (((lon_i > lon) != (lon_j > lon)) &&
                    (lat < (lat_j - lat_i) * (lon - lon_i) / (lon_j - lon_i) + lat_i)) {
                inside = !inside;
            }
        }

        return inside;
    }


    /**
     * Determine which state contains the given coordinates.
     *
     * The first of the given polygons containing the point wins.
     *
     * @param lat The latitude coordinate to check
     * @param lon The longitude coordinate to check
     * @param polygons The country's states
     * @return The state code if the point is in a state, or Optional.empty() if not found
     */
    protected static Optional<String> getCountryStateCode(double lat, double lon, List<StatePolygon> polygons) {
        for (StatePolygon state : polygons) {
            if (isPointInPolygon(lat, lon, state.boundary)) {
                return Optional.of(state.code);
            }
        }
        return Optional.empty(); // Point is not within any known state
    }

    /**
     * Overloaded method that accepts a Maidenhead grid square instead of separate lat/lon values.
     *
     * @param gridSquare The maidenhead grid square locator (at least 4 characters)
     * @param polygons The country's states
     * @return The state code containing the grid square's centre, or Optional.empty() if not found
     * @throws IllegalArgumentException if the grid square is less than 4 characters
     */
    protected static Optional<String> getCountryStateCode(String gridSquare, List<StatePolygon> polygons) {
        // Only the centre of the square is tested, so a square spanning a border reports the state
        // holding its centre.
        Coordinate coord = gridSquareToCoordinate(gridSquare);
        return getCountryStateCode(coord.latitude, coord.longitude, polygons);
    }

}
