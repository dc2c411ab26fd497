/*
 * Looks up WWFF references through the Access DAO and turns one row into view objects, and loads
 * WWFF reference data from CSV rows into a database table. The two lookups share the same query
 * but differ on a miss: getWwffInfo returns null, while getWwffData returns an empty list. During
 * loading, WwffEntry.fromCsvLine parses each row. processBatch then binds all kept rows into one
 * multi-row prepared INSERT. fromCsvLine doubles single quotes in some text columns, and text()
 * collapses them back before binding.
 */
package uk.co.ralsavik.picondo.view.util;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Wwff;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.pojo.XotaInfo;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.data.XotaData;

public class WwffUtils {
	
	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Returns only reference, name, latitude and longitude of the matching row, or null when no
	 * row has this reference; an SQLException is rethrown as an unchecked AppException carrying
	 * the same message.
	 */
	public static XotaInfo getWwffInfo(String xotaRef) {
		
		Optional<Wwff> oWwff;
		try {
			oWwff = Access.getWwffAccess().findByReference(xotaRef);
		} catch(SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
		
		if(oWwff.isPresent()) {
			Wwff wwff = oWwff.get();		
			return new XotaInfo(wwff.getReference(), wwff.getName(), wwff.getLatitude(), wwff.getLongitude());
		} else {
			return null;
		}
	}
	
	/**
	 * Builds key, label and value triples for every stored field, in the order added below. An
	 * unknown reference gives an empty list rather than null, so callers can iterate without a
	 * check.
	 */
	public static List<XotaData> getWwffData(String xotaRef) {
		
		List<XotaData> xotaInfo = new ArrayList<>();
		
		Optional<Wwff> oWwff;
		try {
			oWwff = Access.getWwffAccess().findByReference(xotaRef);
		} catch(SQLException e) {
			throw new AppException(e.getMessage(), e);
		}
		
		if(oWwff.isPresent()) {
			Wwff wwff = oWwff.get();
			xotaInfo.add(new XotaData("reference", "Reference", wwff.getReference()));
			xotaInfo.add(new XotaData("name", "Name", wwff.getName()));
			xotaInfo.add(new XotaData("region", "Region", wwff.getRegion()));
			xotaInfo.add(new XotaData("county", "County", wwff.getCounty()));
			xotaInfo.add(new XotaData("country", "Country", wwff.getCountry()));
			xotaInfo.add(new XotaData("continent", "Continent", wwff.getContinent()));
			xotaInfo.add(new XotaData("program", "Program", wwff.getProgram()));			
			// The count and the coordinates below are turned into text with String.valueOf because
			// XotaData takes a string value.
			xotaInfo.add(new XotaData("qsoCount", "QSO Count", String.valueOf(wwff.getQsoCount())));
			xotaInfo.add(new XotaData("status", "Status", wwff.getStatus()));
			xotaInfo.add(new XotaData("state", "State", wwff.getState()));
			xotaInfo.add(new XotaData("dxcc", "Dxcc", wwff.getDxcc()));
			xotaInfo.add(new XotaData("specialFlags", "Special Flags", wwff.getSpecialFlags()));
			xotaInfo.add(new XotaData("iaruLocator", "Iaru Locator", wwff.getIaruLocator()));
			xotaInfo.add(new XotaData("iota", "Iota", wwff.getIota()));
			xotaInfo.add(new XotaData("iucnCat", "Iucn Cat", wwff.getIucnCat()));
			xotaInfo.add(new XotaData("lastActivated", "Last Activated", wwff.getLastAct()));
			xotaInfo.add(new XotaData("notes", "Notes", wwff.getNotes()));
			xotaInfo.add(new XotaData("website", "Website", wwff.getWebsite()));
			xotaInfo.add(new XotaData("latitude", "Latitude", String.valueOf(wwff.getLatitude())));
			xotaInfo.add(new XotaData("longitude", "Longitude", String.valueOf(wwff.getLongitude())));		
		}
		
		return xotaInfo;
	}
	
	/**
	 * Process WWFF data
	 */
	public static class WwffProcessor implements RemoteReadUtils.DataProcessor {
		/**
		 * Kept rows go into a single statement with one 26-placeholder group each, so two kept
		 * rows give 52 parameters and one executeUpdate. The table name is concatenated into the
		 * SQL text; only the values are bound.
		 */
		@Override
		public void processBatch(List<String> rows, Connection connection, String table) {
			
			StringBuilder builder = new StringBuilder();
			builder.append("INSERT INTO " + table + " (reference, status, name, program, dxcc, state, county, continent, iota, iaru_locator, " +
						   "latitude, longitude, iucn_cat, valid_from, valid_to, notes, last_mod, change_log, review_flag, " +
						   "special_flags, website, country, region, dxcc_enum, qso_count, last_act) VALUES ");
			
			List<WwffEntry> entries = new ArrayList<>();
			// matches() must cover the whole string, so this pattern is true for any reference
			// with at least one space anywhere in it.
			final String containsSpaceRegex = ".* .*";
			for(String row : rows) {
				WwffEntry wwffEntry = WwffEntry.fromCsvLine(row);
				// references containing a space are skipped
				if(wwffEntry.reference.matches(containsSpaceRegex)) {
					continue;
				}
				entries.add(wwffEntry);
			}
			
			// With no tuples the SQL would end at "VALUES ", so nothing is prepared or executed.
			if(entries.isEmpty()) {
				return;
			}
			
			// The 26 here must equal both the column list above and the number of set calls per
			// entry below, or the parameter indexes shift.
			String placeholders = "(" + String.join(", ", Collections.nCopies(26, "?")) + ")";
			for(int i = 0;i < entries.size();i++) {
				builder.append("\n").append(placeholders);
				if(i < entries.size() - 1) {
					builder.append(",");
				}
			}
			
			try(PreparedStatement statement = connection.prepareStatement(builder.toString())) {
				// The index keeps counting across entries, so entry k (from 0) starts at parameter
				// 26k+1.
				int index = 1;
				for(WwffEntry wwffEntry : entries) {
					statement.setString(index++, text(wwffEntry.reference));
					statement.setString(index++, text(wwffEntry.status));
					// Name is bound as parsed; fromCsvLine never doubles quotes at this position,
					// so there is nothing to collapse.
					statement.setString(index++, wwffEntry.name);
					statement.setString(index++, text(wwffEntry.program));
					statement.setString(index++, text(wwffEntry.dxcc));
					statement.setString(index++, text(wwffEntry.state));
					statement.setString(index++, text(wwffEntry.county));
					statement.setString(index++, text(wwffEntry.continent));
					statement.setString(index++, text(wwffEntry.iota));
					statement.setString(index++, text(wwffEntry.iaruLocator));
					// Blank numeric fields were already set to "-1" by fromCsvLine. Any other
					// non-numeric text throws NumberFormatException, which is caught below, so the
					// whole batch fails.
					statement.setBigDecimal(index++, number(wwffEntry.latitude));
					statement.setBigDecimal(index++, number(wwffEntry.longitude));
					statement.setString(index++, text(wwffEntry.iucnCat));
					statement.setString(index++, text(wwffEntry.validFrom));
					statement.setString(index++, text(wwffEntry.validTo));
					statement.setString(index++, text(wwffEntry.notes));
					statement.setString(index++, text(wwffEntry.lastMod));
					statement.setString(index++, text(wwffEntry.changeLog));
					statement.setBigDecimal(index++, number(wwffEntry.reviewFlag));
					statement.setString(index++, text(wwffEntry.specialFlags));
					statement.setString(index++, text(wwffEntry.website));
					statement.setString(index++, text(wwffEntry.country));
					statement.setString(index++, text(wwffEntry.region));
					statement.setBigDecimal(index++, number(wwffEntry.dxccEnum));
					statement.setBigDecimal(index++, number(wwffEntry.qsoCount));
					statement.setString(index++, text(wwffEntry.lastAct));
				}
				statement.executeUpdate();				
			} catch(SQLException | NumberFormatException e) {
				throw new AppException("Error while saving WWFF reference data", e);				
			}
		}
		
		/**
		 * Reverses the quote doubling from fromCsvLine, for example "King''s Wood" becomes "King's
		 * Wood". Values are never null, because every part comes from split or the padding.
		 */
		private static String text(String value) {
			return value.replace("''", "'");
		}
		
		/**
		 * Trims first because BigDecimal rejects surrounding spaces, so " 51.5 " parses to 51.5.
		 */
		private static BigDecimal number(String value) {
			return new BigDecimal(value.trim());
		}
	}
	
	/**
	 * Local record to store WWFF entry
	 */
	record WwffEntry(String reference, String status, String name, String program, String dxcc, String state, String county, 
					 String continent, String iota, String iaruLocator, String latitude, String longitude, String iucnCat,
					 String validFrom, String validTo, String notes, String lastMod, String changeLog, String reviewFlag, 
					 String specialFlags, String website, String country, String region, String dxccEnum, String qsoCount,
					 String lastAct) {
		
		/**
		 * The split regex matches a comma only when an even number of double quotes follows it to
		 * the end of the line, meaning the comma is outside a quoted field. For example, A,"x,
		 * y",B gives three parts. split also drops trailing empty fields, and the padding below
		 * restores them up to 26.
		 */
		static WwffEntry fromCsvLine(String line) {			
			// split on commas outside double quotes
			String[] parts = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
			
			if (parts.length < 26) {
		        String[] newParts = new String[26];
		        System.arraycopy(parts, 0, newParts, 0, parts.length);
		        for(int i = parts.length;i < 26;i++) {
		        	newParts[i] = "";
		        }
		        parts = newParts;
		    }
			for(int i = 0;i < parts.length;i++) {				
				// Removes one leading and one trailing double quote only; quotes inside the field
				// stay.
				parts[i] = parts[i].replaceAll("^\"|\"$", "");
				// Positions 10, 11, 18, 23 and 24 are latitude, longitude, reviewFlag, dxccEnum
				// and qsoCount; blanks become -1 so number() can parse them.
				if(parts[i].isBlank() && (i == 10 || i == 11 || i == 18 || i == 23 || i== 24)) {
					parts[i] = "-1";
				}
				// Whitespace-only text columns in the first list become "". Non-blank columns in
				// the second list, which also includes 21 (country), get each single quote
				// doubled, for example "King's" becomes "King''s".
				if(parts[i].isBlank() && (i == 8 || i == 12 || i == 15 || i == 17 || i == 19 || i == 20 || i == 22 || i == 25)) {
					parts[i] = "";					
				} else if(!parts[i].isBlank() && (i == 8 || i == 12 || i == 15 || i == 17 || i == 19 || i == 20 || i == 21 || i == 22 || i == 25) && parts[i].contains("'")) {
					parts[i] = parts[i].replaceAll("'", "''");
				}				
			}
			
	        // Positions map to record components in CSV column order; a row with more than 26
	        // parts keeps only the first 26.
	        return new WwffEntry(
                parts[0],  // reference
                parts[1],  // status
                parts[2],  // name
                parts[3],  // program
                parts[4],  // dxcc
                parts[5],  // state
                parts[6],  // county
                parts[7],  // continent
                parts[8],  // iota
                parts[9],  // iaruLocator
                parts[10], // latitude
                parts[11], // longitude
                parts[12], // iucnCat
                parts[13], // validFrom
                parts[14], // validTo
                parts[15], // notes
                parts[16], // lastMod
                parts[17], // changeLog
                parts[18], // reviewFlag
                parts[19], // specialFlags
                parts[20], // website
                parts[21], // country
                parts[22], // region
                parts[23], // dxccEnum
                parts[24], // qsoCount
                parts[25]  // lastAct
			);
	    }
		
	    /**
	     * Builds a literal INSERT into the fixed table wwff with String.format. Text values are
	     * wrapped in single quotes, and numeric columns become -1 when ValidUtils.getIfPresent
	     * returns null. Name, notes and changeLog have their single quotes doubled here.
	     */
	    String toInsertSQL() {
	        return String.format("INSERT INTO wwff (reference, status, name, program, dxcc, state, county, continent, iota, iaru_locator, latitude, " +
	                        "longitude, iucn_cat, valid_from, valid_to, notes, last_mod, change_log, review_flag, special_flags, website, " +
	                        "country, region, dxcc_enum, qso_count, last_act) VALUES " +
	                        "('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %s, %s, '%s', '%s', '%s', '%s', '%s', '%s', %s, '%s', " +
	                        "'%s', '%s', '%s', %s, %s, '%s');",
	                        reference, status, name.replace("'", "''"), program, dxcc, state, county, continent, iota,
	                        iaruLocator, ValidUtils.getIfPresent(latitude) != null ? latitude : -1, 
	                        ValidUtils.getIfPresent(longitude) != null ? longitude : -1, iucnCat, validFrom, validTo,
	                        notes.replace("'", "''"), lastMod, changeLog.replace("'", "''"), 
	                        ValidUtils.getIfPresent(reviewFlag) != null ? reviewFlag : -1, specialFlags, website, country, region,
	                        ValidUtils.getIfPresent(dxccEnum) != null ? dxccEnum : -1, 
	                        ValidUtils.getIfPresent(qsoCount) != null ? qsoCount : -1, lastAct);
	    }
	}
	
}
