/*
 * Looks up SOTA summits by code through the DAO for display, and turns the SOTA summit CSV into
 * multi-row INSERT statements for the bulk loader in RemoteReadUtils. getSotaInfo and getSotaData
 * both query by summit code and rethrow SQLException as AppException. The first returns a compact
 * XotaInfo or null, and the second returns a list of labelled key/value rows or an empty list.
 * SotaProcessor parses each CSV line into a SummitEntry, renders it as one value tuple, and runs
 * one INSERT per batch against whatever table name it is given, which for the loader is the
 * staging table.
 */
package uk.co.ralsavik.picondo.view.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Sota;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.pojo.XotaInfo;
import uk.co.ralsavik.picondo.view.data.XotaData;

public class SotaUtils {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * When no summit has this code the result is null, not an empty object.
   */
  public static XotaInfo getSotaInfo(String xotaRef) {
    Optional<Sota> oSota;
    try {
      oSota = Access.getSotaAccess().findBySummitCode(xotaRef);
    } catch (SQLException e) {
      throw new AppException(e.getMessage(), e);
    }
    if (oSota.isPresent()) {
      Sota sota = oSota.get();
      return new XotaInfo(sota.getSummitCode(), sota.getSummitName(), sota.getLatitude(), sota.getLongitude());
    }
    return null;
  }

  /**
   * An unknown code gives an empty list; otherwise each entry holds a key, a display label and the
   * value as text, in the order of the adds below.
   */
  public static List<XotaData> getSotaData(String xotaRef) {
    List<XotaData> xotaInfo = new ArrayList<>();
    Optional<Sota> oSota;
    try {
      oSota = Access.getSotaAccess().findBySummitCode(xotaRef);
    } catch (SQLException e) {
      throw new AppException(e.getMessage(), e);
    }
    if (oSota.isPresent()) {
      Sota sota = oSota.get();
      xotaInfo.add(new XotaData("reference", "Summit Code", sota.getSummitCode()));
      xotaInfo.add(new XotaData("name", "Summit Name", sota.getSummitName()));
      xotaInfo.add(new XotaData("regionName", "Region Name", sota.getRegionName()));
      xotaInfo.add(new XotaData("associationName", "Association Name", sota.getAssociationName()));
      xotaInfo.add(new XotaData("points", "Points", String.valueOf(sota.getPoints())));
      xotaInfo.add(new XotaData("bonusPoints", "Bonus Points", String.valueOf(sota.getBonusPoints())));
      xotaInfo.add(new XotaData("totalPoints", "Total Points", String.valueOf(sota.getTotalPoints())));
      xotaInfo.add(new XotaData("altitudeFeet", "Altitude (feet)", String.valueOf(sota.getAltFt())));
      xotaInfo.add(new XotaData("altitudeMeters", "Altitude (meters)", String.valueOf(sota.getAltM())));
      xotaInfo.add(new XotaData("activationCount", "Activation Count", String.valueOf(sota.getActivationCount())));
      xotaInfo.add(new XotaData("activationDate", "Activation Date", String.valueOf(sota.getActivationDate())));
      xotaInfo.add(new XotaData("gridRef1", "Grid Reference 1", String.valueOf(sota.getGridRef1())));
      xotaInfo.add(new XotaData("gridRef2", "Grid Reference 2", String.valueOf(sota.getGridRef2())));
      xotaInfo.add(new XotaData("latitude", "Latitude", String.valueOf(sota.getLatitude())));
      xotaInfo.add(new XotaData("longitude", "Longitude", String.valueOf(sota.getLongitude())));
    }
    return xotaInfo;
  }

  public static class SotaProcessor implements RemoteReadUtils.DataProcessor {
    @Override
    public void processBatch(List<String> rows, Connection connection, String table) {
      // The statement names sota, which is swapped for the given table just before execution, so
      // the column order here must match the order of values in toInsertSQL.
      final StringBuilder builder = new StringBuilder();

      builder.append("INSERT INTO sota (summit_code, association_name, region_name, summit_name, ");
      builder.append("alt_m, alt_ft, grid_ref1, grid_ref2, longitude, latitude, points, bonus_points, ");
      builder.append("valid_from, valid_to, activation_count, activation_date, activation_call) ");
      builder.append("VALUES ");
      int size = rows.size();
      // count is 1-based, so every tuple except the last is followed by a comma and the last by a
      // semicolon; for example, three lines give "(..),(..),(..);".
      int count = 1;

      for (String line : rows) {
        SummitEntry entry = SummitEntry.fromCsvLine(line);
        builder.append(entry.toInsertSQL());
        if (count < size) {
          builder.append(",");
        } else {
          builder.append(";");
        }
        count++;
      }
      try (Statement statement = connection.createStatement()) {
        // replaceFirst changes only the first occurrence of "INSERT INTO sota ", which is the
        // prefix built above, so the value tuples are not touched.
        statement.executeUpdate(builder.toString().replaceFirst("INSERT INTO sota ", "INSERT INTO " + table + " "));
      } catch (SQLException e) {
        throw new AppException("Error while saving SOTA reference data", e);
      }
    }
  }

  /**
   * The components follow the CSV column order and all stay strings; the numeric ones are written
   * into the SQL without quotes.
   */
  record SummitEntry(String summitCode, String associationName, String regionName, String summitName, String altM, String altFt,
                     String gridRef1, String gridRef2, String longitude, String latitude, String points,
                     String bonusPoints, String validFrom, String validTo, String activationCount, String activationDate,
                     String activationCall) {

    /**
     * Matches an optional sign followed by forms such as 12, 12., .5 or 3.2e-4; empty text and any
     * other form fail.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");

    private static boolean isNumber(String value) {
      return value != null && NUMBER.matcher(value).matches();
    }

    static SummitEntry fromCsvLine(String line) {
      // Regex split that respects quoted fields
      String[] parts = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");

      for (int i = 0; i < parts.length; i++) {
        // Remove surrounding double quotes if present
        parts[i] = parts[i].replaceAll("^\"|\"$", "");

        // Indexes 4 to 11 (altitudes, grid refs, longitude, latitude, points, bonus points) and 14
        // (activation count) go into the SQL unquoted, so a non-numeric value becomes -1; for
        // example, an empty altitude is stored as -1.
        if (((i >= 4 && i <= 11) || i == 14) && !isNumber(parts[i])) {
          // Then the field is invalid
          parts[i] = "-1";
        }
      }

      // Lines with more than 17 fields are cut to 17; a shorter line leaves its missing trailing
      // fields null.
      String[] fullParts = new String[17];
      System.arraycopy(parts, 0, fullParts, 0, Math.min(parts.length, 17));

      return new SummitEntry(fullParts[0], fullParts[1], fullParts[2], fullParts[3], fullParts[4], fullParts[5],
          fullParts[6], fullParts[7], fullParts[8], fullParts[9], fullParts[10], fullParts[11],
          fullParts[12], fullParts[13], fullParts[14], fullParts[15], fullParts[16]);
    }

    private static String escape(String value) {
      // Doubling single quotes lets the value sit inside a quoted SQL string literal; for example,
      // O'Hill becomes O''Hill. A null passes through unchanged.
      return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds one parenthesised tuple in the column order of the INSERT in SotaProcessor, with text
     * fields quoted and escaped and numeric fields added as they are.
     */
    String toInsertSQL() {
      var sql = new StringBuilder();

      sql.append("('").append(escape(summitCode)).append("', ");

      sql.append("'").append(associationName.replace("'", "''")).append("', ");
      sql.append("'").append(regionName.replace("'", "''")).append("', ");
      sql.append("'").append(summitName.replace("'", "''")).append("', ");

      sql.append(altM).append(", ");
      sql.append(altFt).append(", ");

      sql.append(gridRef1).append(", ");
      sql.append(gridRef2).append(", ");

      sql.append(longitude).append(", ");
      sql.append(latitude).append(", ");
      sql.append(points).append(", ");
      sql.append(bonusPoints).append(", ");

      sql.append("'").append(escape(validFrom)).append("', ");
      sql.append("'").append(escape(validTo)).append("', ");

      sql.append(activationCount).append(", ");

      // Handle optional/nullable fields
      if (activationDate != null) {
        sql.append("'").append(escape(activationDate)).append("', ");
      } else {
        // A null activation date or call is written as the SQL NULL keyword instead of a quoted
        // string.
        sql.append("NULL, ");
      }

      if (activationCall != null) {
        sql.append("'").append(escape(activationCall)).append("'");
      } else {
        sql.append("NULL");
      }

      sql.append(")");

      return sql.toString();
    }
  }

}
