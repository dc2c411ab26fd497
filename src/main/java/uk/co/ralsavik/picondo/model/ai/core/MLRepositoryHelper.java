/*
 * Answers questions about the logbook for the learning code by querying QSO data through
 * Access.getQSOAccess and reducing the results to counts, a country name, a distance band and an
 * elapsed time. Time windows come from the UTC clock, and a SQLException from the data layer is
 * rethrown unchecked.
 */
package uk.co.ralsavik.picondo.model.ai.core;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

import uk.co.ralsavik.picondo.model.country.CountryLookup;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

public class MLRepositoryHelper {
	
	public int countQSOsLastHour() {
		
		// Loads every QSO since one hour before now in UTC and counts them as the size of the
		// list.
		var oneHourAgo = LocalDateTime.now(ZoneOffset.UTC).minusHours(1);
        
		try {
			return Access.getQSOAccess().findSinceDateTime(oneHourAgo).size();
		} catch (SQLException e) {
			throw new AppException(e);
		}
	}
	
	public int countQSOsToday() {
		
		// The day starts at UTC midnight, not local midnight.
		var today = LocalDate.now(ZoneOffset.UTC);
        
        try {
        	return Access.getQSOAccess().findSinceDateTime(today.atStartOfDay()).size();
		} catch (SQLException e) {
			throw new AppException(e);
		}
	}
	
	// Country name when exactly one QSO exists for the DXCC entity, otherwise null
	public String getNewDxccName(int dxcc) {
        try {
        	long count = Access.getQSOAccess().countForDxcc(dxcc);
        	// A count of exactly 1 means this is the entity's first contact; 0 and 2 or more give
        	// null.
        	if (count != 1) {
        		return null;
        	}
        	
        	var cl = new CountryLookup();
        	
        	return cl.lookupCountryByDxcc(dxcc).getName();
        	
        } catch (SQLException e) {
			throw new AppException(e);
		}
	}
	
	/**
	 * Rounds a distance down to its thousand between 5000 and a cap of 10000: 7350 gives 7000,
	 * 12000 gives 10000, and anything below 5000, or NaN, gives 0.
	 */
	public int checkDxDistance(double distance) {
		
		// Now discretise...
        
		int dx = 0;
		
        if (distance >= 5000 && distance < 6000) {
        	dx = 5000;
        } else
        if (distance >= 6000 && distance < 7000) {
        	dx = 6000;
        } else
        if (distance >= 7000 && distance < 8000) {
        	dx = 7000;
        } else
        if (distance >= 8000 && distance < 9000) {
        	dx = 8000;
        } else
        if (distance >= 9000 && distance < 10000) {
        	dx = 9000;
        } else
        if (distance >= 10000) {
        	dx = 10000;
        }
        
        return dx;
	}
	
public int countTotalQSOs() {
        
        try {
        	// The logbook id comes from the CURRENT_LOGBOOK_ID preference and defaults to 1.
        	return Access.getQSOAccess().countByLogbook(PreferUtils.getLong("CURRENT_LOGBOOK_ID", 1));
		} catch (SQLException e) {
			throw new AppException(e);
		}
	}
	
	public int calculateMinutes() {
		
		QSO lastQSO = null;
		
		try {
			lastQSO = Access.getQSOAccess().findMostRecent();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
		if (lastQSO == null) {
			// With no QSO logged yet it reports 60 minutes.
			return 60;
		}
		
		// Joins the last QSO's date and time_on and measures against the UTC clock, which treats
		// them as UTC; the result is whole minutes, truncated.
		LocalDateTime lastTime = lastQSO.getQsoDate().atTime(lastQSO.getTimeOn());
		return (int) ChronoUnit.MINUTES.between(lastTime, LocalDateTime.now(ZoneOffset.UTC));
	}
}
