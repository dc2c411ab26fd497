/*
 * Lookups in the country table. Each is a single-parameter SELECT run through one shared helper
 * that maps every row to a Country. Each call takes its own connection from Access and closes it,
 * along with the statement and result set, before returning.
 */
package uk.co.ralsavik.picondo.model.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import uk.co.ralsavik.picondo.model.entity.Country;

/**
 * Reads the DXCC entities of the country table.
 */
public class CountryAccess extends AbstractAccess {

    /**
     * Null when no entity has this number, as for the -1 of an unmatched callsign.
     */
    public Country getCountryByDxccCode(int dxcc) throws SQLException {
        // Only the first match is returned; with no match the result is null rather than an
        // exception.
        List<Country> countries = query("SELECT * FROM country WHERE dxcc = ?", dxcc);
        return countries.isEmpty() ? null : countries.getFirst();
    }

    /**
     * Entities whose name starts with the given text, by name.
     */
    public List<Country> getCountryByStarts(String starts) throws SQLException {
        // The text is bound as a parameter and joined to '%' in SQL, so "Uni" matches names
        // starting with "Uni"; a '%' or '_' inside the text still acts as a wildcard.
        return query("SELECT * FROM country WHERE name LIKE ? || '%' ORDER BY name", starts);
    }

    /**
     * Several entities can share an ISO code, as England and Scotland share GB.
     */
    public List<Country> getCountryByCode(String code) throws SQLException {
        return query("SELECT * FROM country WHERE code = ? ORDER BY name", code);
    }

    public Country getCountryByName(String name) throws SQLException {
        // Null when no row has exactly this name.
        List<Country> countries = query("SELECT * FROM country WHERE name = ?", name);
        return countries.isEmpty() ? null : countries.getFirst();
    }

    private List<Country> query(String sql, Object value) throws SQLException {
        List<Country> countries = new ArrayList<>();
        try (Connection conn = Access.getConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            // setObject lets the same helper bind both the int DXCC number and the String
            // arguments.
            stmt.setObject(1, value);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    countries.add(new Country(rs.getInt("id"), rs.getString("name"), rs.getString("code"),
                            rs.getString("continent"), rs.getInt("itu_region"), rs.getInt("itu_zone"),
                            rs.getInt("cq_zone"), rs.getInt("dxcc")));
                }
            }
        }
        return countries;
    }
}
