/*
 * Builds per-category QSO counts for views by querying the statistics repository from Access,
 * passing inTimeMonths through unchanged. Each list method converts the repository's ItemCount
 * rows one by one, in the order received, into view objects: ActivityData for bands, zones and
 * regions, and DxccData for entities. An SQLException from the repository becomes an AppException
 * with the same message and cause. Because the catch always throws, the conversion loops never run
 * on the null starting value.
 */
package uk.co.ralsavik.picondo.view.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.pojo.ItemCount;
import uk.co.ralsavik.picondo.view.data.ActivityData;
import uk.co.ralsavik.picondo.view.data.DxccData;

/**
 * Activity statistics utility class.
 * Provides access to aggregated activity counting methods for bands, zones, regions, entities, and totals.
 *
 */
public class ActivityUtils {

	public static List<ActivityData> updateBandCounts(int inTimeMonths) {
		List<ItemCount> lActivityCounts = null;
		try {
			lActivityCounts = Access.getQSOStatisticsRepository().countByBand(inTimeMonths);
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
		// One ActivityData is made per ItemCount; an empty repository result yields an empty,
		// non-null list.
		List<ActivityData> lBandCounts = new ArrayList<>();
		for (ItemCount cc : lActivityCounts) {
			lBandCounts.add(ActivityData.fromItemCount(cc));
		}
		return lBandCounts;
	}

	public static List<ActivityData> updateZoneCounts(int inTimeMonths, String inItuZone) {
		List<ItemCount> lActivityCounts = null;
		try {
			// The zone string is handed to the repository as given, without trimming or checks.
			lActivityCounts = Access.getQSOStatisticsRepository().countByZone(inTimeMonths, inItuZone);
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
		List<ActivityData> lZoneCounts = new ArrayList<>();
		for (ItemCount cc : lActivityCounts) {
			lZoneCounts.add(ActivityData.fromItemCount(cc));
		}
		return lZoneCounts;
	}

	public static List<ActivityData> updateRegionCounts(int inTimeMonths, int inDxccEntityId) {
		List<ItemCount> lActivityCounts = null;
		try {
			// Region counts come from countByState, scoped by the DXCC entity id.
			lActivityCounts = Access.getQSOStatisticsRepository().countByState(inTimeMonths, inDxccEntityId);
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
		List<ActivityData> lRegionCounts = new ArrayList<>();
		for (ItemCount cc : lActivityCounts) {
			lRegionCounts.add(ActivityData.fromItemCount(cc));
		}
		return lRegionCounts;
	}

	public static List<DxccData> updateEntityCounts(int inTimeMonths) {
		List<ItemCount> lCountryCounts = null;
		try {
			lCountryCounts = Access.getQSOStatisticsRepository().countByCountry(inTimeMonths);
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
		List<DxccData> lDxccCounts = new ArrayList<>();
		for (ItemCount cc : lCountryCounts) {
			// Entity rows use DxccData.fromCountryCount rather than ActivityData, so this list has
			// a different element type from the band, zone and region lists.
			lDxccCounts.add(DxccData.fromCountryCount(cc));
		}
		return lDxccCounts;
	}

	public static int updateTotalCount(int inTimeMonths) {
		try {
			return Access.getQSOStatisticsRepository().countTotal(inTimeMonths);
		} catch (SQLException ex) {
			throw new AppException(ex.getMessage(), ex);
		}
	}

}
