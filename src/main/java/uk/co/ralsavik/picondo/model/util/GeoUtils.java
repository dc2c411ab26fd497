package uk.co.ralsavik.picondo.model.util;

import java.time.LocalDate;
import java.time.LocalTime;

/**
 * Pure Java geo utilities:
 * <ul>
 *   <li>Great-circle distance + initial bearing between two lat/lon points;</li>
 *   <li>Maidenhead grid-square → centre coordinates conversion;</li>
 *   <li>Compass bearing → sixteen-point cardinal label conversion;</li>
 *   <li>Astronomical sunrise/sunset/dawn/dusk times via the NOAA solar algorithm.</li>
 * </ul>
 */
public class GeoUtils {

	/** Mean Earth radius in kilometres. */
	private static final double EARTH_RADIUS_KM = 6371.0;

	private static double toRadians(double degrees) {
		return Math.toRadians(degrees);
	}

	private static double toDegrees(double radians) {
		return Math.toDegrees(radians);
	}

	/**
	 * Returns the great-circle distance in kilometres between two geographic
	 * coordinates using the Haversine formula.
	 *
	 * @param lat1 latitude  of the first point in decimal degrees
	 * @param lon1 longitude of the first point in decimal degrees
	 * @param lat2 latitude  of the second point in decimal degrees
	 * @param lon2 longitude of the second point in decimal degrees
	 * @return distance in kilometres
	 */
	public static double distance(double lat1, double lon1,
	                              double lat2, double lon2) {
		final double dLat  = toRadians(lat2 - lat1);
		final double dLon  = toRadians(lon2 - lon1);
		final double rLat1 = toRadians(lat1);
		final double rLat2 = toRadians(lat2);

		final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(rLat1) * Math.cos(rLat2)
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// c is the central angle in radians. Example: a one-degree latitude step gives a ≈ 7.6e-5
		// and c ≈ 0.01745, so the result is about 111.2 km.
		final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

		return EARTH_RADIUS_KM * c;
	}

	/**
	 * Returns the initial bearing (azimuth) from the first point to the second
	 * point in degrees (0 = North, 90 = East, 180 = South, 270 = West).
	 *
	 * @param lat1 latitude  of the origin point in decimal degrees
	 * @param lon1 longitude of the origin point in decimal degrees
	 * @param lat2 latitude  of the destination point in decimal degrees
	 * @param lon2 longitude of the destination point in decimal degrees
	 * @return bearing in degrees, range [0, 360)
	 */
	public static double bearing(double lat1, double lon1,
	                             double lat2, double lon2) {
		final double rLat1 = toRadians(lat1);
		final double rLat2 = toRadians(lat2);
		final double dLon  = toRadians(lon2 - lon1);

		final double y = Math.sin(dLon) * Math.cos(rLat2);
		final double x = Math.cos(rLat1) * Math.sin(rLat2)
				- Math.sin(rLat1) * Math.cos(rLat2) * Math.cos(dLon);

		final double brng = Math.atan2(y, x);
		// atan2 returns (-180, 180]; adding 360 and taking the remainder maps this to [0, 360), so
		// -90 becomes 270.
		return (toDegrees(brng) + 360) % 360;
	}

	/**
	 * Converts a Maidenhead locator (2, 4, 6 or 8 characters) into the
	 * geographic centre of the indicated grid square.
	 *
	 * @param locator Maidenhead locator string (case-insensitive)
	 * @return double[]{latitude, longitude} of the grid-square centre
	 */
	public static double[] maidenheadToLatLon(String locator) {
		// No length or character check is made. Fewer than two characters throws
		// StringIndexOutOfBoundsException, and an odd length is read as the next lower even
		// length. Example: "IO91" gives lon -180+8*20+9*2 = -2 and lat -90+14*10+1 = 51, so the
		// centre is (51.5, -1.0).
		locator = locator.toUpperCase();

		// Fields (first pair, A–R)
		double lon = -180.0 + (locator.charAt(0) - 'A') * 20.0;
		double lat =  -90.0 + (locator.charAt(1) - 'A') * 10.0;

		if (locator.length() >= 4) {
			// Squares (second pair, 0–9)
			lon += (locator.charAt(2) - '0') * 2.0;
			lat += (locator.charAt(3) - '0') * 1.0;
		}

		if (locator.length() >= 6) {
			// Sub-squares (third pair, a–x)
			lon += (locator.charAt(4) - 'A') * (2.0 / 24.0);
			lat += (locator.charAt(5) - 'A') * (1.0 / 24.0);
		}

		if (locator.length() >= 8) {
			// Extended squares (fourth pair, 0–9)
			lon += (locator.charAt(6) - '0') / 240.0 * 2.0;
			lat += (locator.charAt(7) - '0') / 240.0 * 1.0;
		}

		// Centre the result within the grid square
		double lonSize = 20.0, latSize = 10.0;
		if (locator.length() >= 4) { lonSize = 2.0;           latSize = 1.0;            }
		if (locator.length() >= 6) { lonSize = 2.0 / 24;      latSize = 1.0 / 24;       }
		if (locator.length() >= 8) { lonSize = 2.0 / 240;     latSize = 1.0 / 240;      }

		lon += lonSize / 2.0;
		lat += latSize / 2.0;

		return new double[]{ lat, lon };
	}

	/**
	 * Converts a compass bearing (0–360°) to a sixteen-point cardinal direction
	 * label: N, NNE, NE, ENE, E, ESE, SE, SSE, S, SSW, SW, WSW, W, WNW, NW, NNW.
	 *
	 * @param bearingDeg bearing in degrees (0 = North, clockwise)
	 * @return sixteen-point compass label
	 */
	public static String bearingToDirection(double bearingDeg) {
		// This normalises bearings down to -360. Each label covers 22.5° centred on its direction,
		// and N wraps across 0.
		bearingDeg = (bearingDeg + 360) % 360;
		if (bearingDeg >= 348.75 || bearingDeg < 11.25)  return "N";
		if (bearingDeg < 33.75)  return "NNE";
		if (bearingDeg < 56.25)  return "NE";
		if (bearingDeg < 78.75)  return "ENE";
		if (bearingDeg < 101.25) return "E";
		if (bearingDeg < 123.75) return "ESE";
		if (bearingDeg < 146.25) return "SE";
		if (bearingDeg < 168.75) return "SSE";
		if (bearingDeg < 191.25) return "S";
		if (bearingDeg < 213.75) return "SSW";
		if (bearingDeg < 236.25) return "SW";
		if (bearingDeg < 258.75) return "WSW";
		if (bearingDeg < 281.25) return "W";
		if (bearingDeg < 303.75) return "WNW";
		if (bearingDeg < 326.25) return "NW";
		return "NNW";
	}

	// -------------------------------------------------------------------------
	// Sunrise / sunset via NOAA solar algorithm
	// -------------------------------------------------------------------------

	/**
	 * Returns the UTC sunrise time for the given coordinates and date.
	 * Returns {@code null} if the sun does not rise on the given day (polar).
	 */
	public static LocalTime sunriseUtc(double lat, double lon, LocalDate date) {
		final Double t = solarEventUtc(lat, lon, date, true, 90.833);
		// UT is below 24, so the seconds stay under 86400; fractional seconds are truncated.
		return t == null ? null : LocalTime.ofSecondOfDay((long)(t * 3600));
	}

	/**
	 * Returns the UTC sunset time for the given coordinates and date.
	 * Returns {@code null} if the sun does not set on the given day (polar).
	 */
	public static LocalTime sunsetUtc(double lat, double lon, LocalDate date) {
		final Double t = solarEventUtc(lat, lon, date, false, 90.833);
		return t == null ? null : LocalTime.ofSecondOfDay((long)(t * 3600));
	}

	/**
	 * Returns the UTC civil dawn time (sun centre at −6°) for the given
	 * coordinates and date.
	 * Returns {@code null} if the sun does not rise to −6° on the given day.
	 */
	public static LocalTime dawnUtc(double lat, double lon, LocalDate date) {
		final Double t = solarEventUtc(lat, lon, date, true, 96.0);
		return t == null ? null : LocalTime.ofSecondOfDay((long)(t * 3600));
	}

	/**
	 * Returns the UTC civil dusk time (sun centre at −6°) for the given
	 * coordinates and date.
	 * Returns {@code null} if the sun does not set to −6° on the given day.
	 */
	public static LocalTime duskUtc(double lat, double lon, LocalDate date) {
		final Double t = solarEventUtc(lat, lon, date, false, 96.0);
		return t == null ? null : LocalTime.ofSecondOfDay((long)(t * 3600));
	}

	/**
	 * NOAA solar algorithm — computes UTC hours (0–24) for a solar event.
	 *
	 * @param rising  true for sunrise/dawn, false for sunset/dusk
	 * @param zenith  sun centre zenith angle in degrees (90.833 = standard
	 *                sunrise/sunset correction; 96 = civil twilight)
	 * @return UTC hours as a fractional double, or null if the event does
	 *         not occur on this day at this location
	 */
	private static Double solarEventUtc(double lat, double lon, LocalDate date,
	                                    boolean rising, double zenith) {
		final int n = date.getDayOfYear();
		final double lngHour = lon / 15.0;
		// t approximates the day of year at the event, taken as 06:00 local for rising and 18:00
		// for setting. Longitude converts at 15° per hour, so lon 30 is 2 h.
		final double t = rising ? n + (6.0 - lngHour) / 24.0
		                        : n + (18.0 - lngHour) / 24.0;

		// Sun mean anomaly
		final double M = 0.9856 * t - 3.289;

		// Sun true longitude (degrees)
		double L = M + 1.916 * Math.sin(Math.toRadians(M))
		             + 0.02  * Math.sin(Math.toRadians(2 * M)) + 282.634;
		// Java's % keeps the sign of the dividend, so adding 360 and taking the remainder again
		// brings negatives into [0, 360).
		L = ((L % 360) + 360) % 360;

		// Right ascension (degrees), then convert to hours
		double RA = Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(L))));
		RA = ((RA % 360) + 360) % 360;
		// Adjust RA to the same quadrant as L
		final double Lquadrant  = Math.floor(L  / 90.0) * 90.0;
		final double RAquadrant = Math.floor(RA / 90.0) * 90.0;
		RA += Lquadrant - RAquadrant;
		RA /= 15.0;

		// Sun declination
		final double sinDec = 0.39782 * Math.sin(Math.toRadians(L));
		final double cosDec = Math.cos(Math.asin(sinDec));

		// Local hour angle
		final double cosH = (Math.cos(Math.toRadians(zenith))
		                     - sinDec * Math.sin(Math.toRadians(lat)))
		                    / (cosDec * Math.cos(Math.toRadians(lat)));

		// |cosH| > 1 means the sun's centre never crosses this zenith that day (polar day or
		// night).
		if (cosH > 1.0 || cosH < -1.0) return null; // sun never rises/sets here

		// For rising, 360 - H places the event before local solar noon.
		double H = rising ? 360.0 - Math.toDegrees(Math.acos(cosH))
		                  : Math.toDegrees(Math.acos(cosH));
		H /= 15.0;

		// Local mean time
		final double T = H + RA - 0.06571 * t - 6.622;

		// UTC
		double UT = (T - lngHour) % 24.0;
		// % can return a negative value here, so 24 is added to bring it into [0, 24).
		if (UT < 0) UT += 24.0;

		return UT;
	}
}
