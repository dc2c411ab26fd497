/*
 * Runs the app's lookup commands and returns either a number, a local time or a list of ResultItem
 * rows for display. Gridsquare commands convert each Maidenhead locator to a latitude and
 * longitude pair through GeoUtils before measuring distance, bearing or sun times. Sun times are
 * computed in UTC for the current date and then shifted into the caller's zone. POTA, SOTA and
 * WWFF lookups also push the reference into the outdoors table and ask for a marker to be drawn
 * whenever data came back. DXCC lookups by code or by prefix share one row layout for each country
 * found.
 */
package uk.co.ralsavik.picondo.model.util;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import uk.co.ralsavik.picondo.model.command.ResultItem;
import uk.co.ralsavik.picondo.model.country.CountryLookup;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Country;
import uk.co.ralsavik.picondo.model.entity.Xota;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.data.XotaData;
import uk.co.ralsavik.picondo.view.util.PotaUtils;
import uk.co.ralsavik.picondo.view.util.SotaUtils;
import uk.co.ralsavik.picondo.view.util.WwffUtils;

public class CommandUtils {

	/**
	 * Multiplies by pi/180, so 180 degrees gives pi and 90 gives pi/2.
	 */
	public static double toRadians(double deg) {
		return deg * Math.PI / 180;
	}

	/**
	 * Inverse of toRadians: pi gives 180.
	 */
	public static double toDegrees(double rad) {
		return rad * 180 / Math.PI;
	}

	/**
	 * Calculates the distance between two Maidenhead gridsquares.
	 */
	public static double distanceCommand(String gridsquare1, String gridsquare2) {
		double lat1 = 0.0;
		double long1 = 0.0;
		double lat2 = 0.0;
		double long2 = 0.0;
		// Index 0 of the returned pair is latitude and index 1 is longitude, which overwrite the
		// zero initialisers above.
		double[] coord = GeoUtils.maidenheadToLatLon(gridsquare1);
		lat1 = coord[0];
		long1 = coord[1];
		coord = GeoUtils.maidenheadToLatLon(gridsquare2);
		lat2 = coord[0];
		long2 = coord[1];
		return GeoUtils.distance(lat1, long1, lat2, long2);
	}

	/**
	 * Calculates the bearing from the first Maidenhead gridsquare to the second.
	 */
	public static double bearingCommand(String gridsquare1, String gridsquare2) {
		double lat1 = 0.0;
		double long1 = 0.0;
		double lat2 = 0.0;
		double long2 = 0.0;
		double[] coord = GeoUtils.maidenheadToLatLon(gridsquare1);
		lat1 = coord[0];
		long1 = coord[1];
		coord = GeoUtils.maidenheadToLatLon(gridsquare2);
		lat2 = coord[0];
		long2 = coord[1];
		return GeoUtils.bearing(lat1, long1, lat2, long2);
	}

	/**
	 * A null time from GeoUtils means no sunrise was computed for today, and it is returned as
	 * null instead of being converted.
	 */
	public static LocalTime sunriseCommand(String gridSquare, ZoneId targetZone) {
		double[] latLon = GeoUtils.maidenheadToLatLon(gridSquare);
		LocalTime sunrise = GeoUtils.sunriseUtc(latLon[0], latLon[1], LocalDate.now());
		return sunrise == null ? null : convertUTCToLocalZone(sunrise, targetZone);
	}

	public static LocalTime sunsetCommand(String gridSquare, ZoneId targetZone) {
		double[] latLon = GeoUtils.maidenheadToLatLon(gridSquare);
		LocalTime sunset = GeoUtils.sunsetUtc(latLon[0], latLon[1], LocalDate.now());
		return sunset == null ? null : convertUTCToLocalZone(sunset, targetZone);
	}

	public static LocalTime dawnCommand(String gridSquare, ZoneId targetZone) {
		double[] latLon = GeoUtils.maidenheadToLatLon(gridSquare);
		LocalTime dawn = GeoUtils.dawnUtc(latLon[0], latLon[1], LocalDate.now());
		return dawn == null ? null : convertUTCToLocalZone(dawn, targetZone);
	}

	public static LocalTime duskCommand(String gridSquare, ZoneId targetZone) {
		double[] latLon = GeoUtils.maidenheadToLatLon(gridSquare);
		LocalTime dusk = GeoUtils.duskUtc(latLon[0], latLon[1], LocalDate.now());
		return dusk == null ? null : convertUTCToLocalZone(dusk, targetZone);
	}

	/**
	 * The reference is upper-cased for the lookup but passed on as typed, so the header row echoes
	 * the user's input.
	 */
	public static List<ResultItem> potaCommand(String reference) {
		List<XotaData> potaList = PotaUtils.getPotaData(reference.toUpperCase());
		return buildXotaData(potaList, Xota.POTA, reference);
	}

	public static List<ResultItem> sotaCommand(String reference) {
		List<XotaData> sotaList = SotaUtils.getSotaData(reference.toUpperCase());
		return buildXotaData(sotaList, Xota.SOTA, reference);
	}

	public static List<ResultItem> wwffCommand(String reference) {
		List<XotaData> wwffList = WwffUtils.getWwffData(reference.toUpperCase());
		return buildXotaData(wwffList, Xota.WWFF, reference);
	}

	/**
	 * Builds a header row from the scheme name and reference, then one row per field, and only the
	 * first data row gets true as its third argument.
	 */
	private static List<ResultItem> buildXotaData(List<XotaData> xotaList, Xota xota, String xotaRef) {
		List<ResultItem> result = new ArrayList<>();
		result.add(new ResultItem(xota.name(), xotaRef));
		boolean firstLine = true;
		for (XotaData xd : xotaList) {
			result.add(new ResultItem(xd.getField(), xd.getValue(), firstLine));
			firstLine = false;
		}
		// A size above 1 means at least one data row came back, so an empty lookup leaves the
		// table and marker untouched.
		if (result.size() > 1) {
			ControllerRegistry.getInstance().getOutdoorsController().updateRefDataInTable(1, xota, xotaRef.toUpperCase());
			ControllerRegistry.getInstance().getListController().drawXotaMarker();
		}
		return result;
	}

	/**
	 * The code is upper-cased for the query but echoed as typed, and any lookup failure is
	 * rethrown as AppException.
	 */
	public static List<ResultItem> dxccCodeCommand(String dxcc) {
		List<ResultItem> list = new ArrayList<>();
		List<Country> countryList;
		try {
			countryList = Access.getCountryAccess().getCountryByCode(dxcc.toUpperCase());
		} catch (Exception e) {
			throw new AppException(e.getMessage(), e);
		}
		list.add(new ResultItem("dxcc-code", dxcc));
		// A null or empty result gives a single Unknown entity row after the header.
		if (countryList == null || countryList.isEmpty()) {
			list.add(new ResultItem("Entity", "Unknown", true));
		} else {
			prepareCountryItems(countryList, list);
		}
		return list;
	}

	/**
	 * Appends eight rows per country: seven field rows, with only the Entity row flagged true,
	 * then an empty separator, so two matches give sixteen rows.
	 */
	private static void prepareCountryItems(List<Country> countryList, List<ResultItem> list) {
		for (Country country : countryList) {
			list.add(new ResultItem("Entity", country.getName(), true));
			list.add(new ResultItem("Code", country.getCode()));
			list.add(new ResultItem("Continent", country.getContinent()));
			list.add(new ResultItem("DXCC", String.valueOf(country.getDxcc())));
			list.add(new ResultItem("CQ Zone", String.valueOf(country.getCqZone())));
			list.add(new ResultItem("ITU Zone", String.valueOf(country.getItuZone())));
			list.add(new ResultItem("ITU Region", String.valueOf(country.getItuRegion())));
			list.add(ResultItem.getEmpty());
		}
	}

	public static List<ResultItem> dxccPrefixCommand(String prefix) {
		List<ResultItem> list = new ArrayList<>();
		CountryLookup lookupService = new CountryLookup();
		List<Country> countryList = new ArrayList<>();
		Country country;
		try {
			// Any exception from the lookup is wrapped in AppException, while a null country
			// becomes the Unknown row.
			country = lookupService.lookupCountry(prefix + "000"); // 000 pads the prefix into a callsign for the lookup
		} catch (Exception e) {
			throw new AppException(e.getMessage(), e);
		}
		list.add(new ResultItem("dxcc-prefix", prefix));
		if (country == null) {
			list.add(new ResultItem("Entity", "Unknown", true));
		} else {
			// The single match is wrapped in a list so it uses the same rows as a code lookup.
			countryList.add(country);
			prepareCountryItems(countryList, list);
		}
		return list;
	}

	/**
	 * Attaches today's date to the UTC time, moves to the same instant in the target zone and
	 * drops the date, so 05:00 UTC becomes 07:00 in a UTC+2 zone and 23:00 UTC becomes 01:00 with
	 * the day change discarded.
	 */
	private static LocalTime convertUTCToLocalZone(LocalTime timeUtc, ZoneId targetZone) {
		LocalDate today = LocalDate.now();
		ZonedDateTime utcDateTime = ZonedDateTime.of(today, timeUtc, ZoneId.of("UTC"));
		ZonedDateTime targetDateTime = utcDateTime.withZoneSameInstant(targetZone);
		return targetDateTime.toLocalTime();
	}
}
