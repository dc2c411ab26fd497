/*
 * Parses ADIF text into QSO entities. readFile decodes the bytes as UTF-8, replacing malformed
 * sequences instead of failing, drops everything up to the first <eoh> tag, splits the rest at
 * each <eor> tag and hands every non-blank record to parseRecord. parseRecord uses parseFields to
 * pull name and value pairs out by their declared lengths and maps known names onto a QSO.Builder,
 * ignoring the rest. readContent takes the same path without stripping a header. A date or time
 * that cannot be parsed aborts the whole read with ADIFParseException, while a bad number only
 * leaves that field null.
 */
package uk.co.ralsavik.picondo.model.adif;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.entity.Xota;
import uk.co.ralsavik.picondo.model.pojo.ModeSubmode;
import uk.co.ralsavik.picondo.model.util.ModeUtils;

public class ADIFReader implements ADIFReaderService {

    /**
     * Matches a tag such as <BAND:3> or <QSO_DATE:8:D>: group 1 is the name, group 2 the decimal
     * length, and an optional type indicator after a second colon is accepted but dropped. The
     * value is not part of the match; parseFields reads it from the text after the tag.
     */
    private static final Pattern FIELD_PATTERN =
            Pattern.compile("<([^:>]+):([0-9]+)(?::[^>]+)?>", Pattern.CASE_INSENSITIVE);

    /**
     * Both markers are case-insensitive, so <EOH> and <eoh> match alike.
     */
    private static final Pattern END_OF_HEADER =
            Pattern.compile("<eoh>", Pattern.CASE_INSENSITIVE);

    /**
     * Used to split records, so the marker text itself never reaches parseRecord.
     */
    private static final Pattern END_OF_RECORD =
            Pattern.compile("<eor>", Pattern.CASE_INSENSITIVE);

    private static final DateTimeFormatter DATE_FORMATTER =
            DateTimeFormatter.ofPattern("yyyyMMdd");

    private static final DateTimeFormatter TIME_FORMATTER =
            DateTimeFormatter.ofPattern("HHmmss");

    /**
     * Used for four-digit times, with seconds set to zero, e.g. 1432 gives 14:32:00.
     */
    private static final DateTimeFormatter TIME_FORMATTER_SHORT =
            DateTimeFormatter.ofPattern("HHmm");

    private static final Logger LOGGER = LogManager.getLogger();

    public static class ADIFParseException extends Exception {
        public ADIFParseException(String message) {
            super(message);
        }

        public ADIFParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Reads the whole file into memory and decodes it leniently, so invalid UTF-8 bytes become
     * replacement characters rather than an exception; the text then goes through the
     * header-skipping readFile(String).
     */
    public List<QSO> readFile(Path filePath) throws IOException, ADIFParseException {
        byte[] bytes = Files.readAllBytes(filePath);
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        String content = decoder.decode(ByteBuffer.wrap(bytes)).toString();
        return readFile(content);
    }

    @Override
    public List<QSO> readFile(File file) throws IOException, ADIFParseException {
        return readFile(file.toPath());
    }

    @Override
    public List<QSO> readContent(String content) throws ADIFParseException {
        List<QSO> qsos = new ArrayList<>();
        // The split leaves a piece after the last <eor>, often only whitespace, which the blank
        // check below discards.
        String[] records = END_OF_RECORD.split(content);

        for (String record : records) {
            String trimmedRecord = record.trim();
            if (!trimmedRecord.isEmpty()) {
                QSO qso = parseRecord(trimmedRecord);
                if (qso != null) {
                    qsos.add(qso);
                }
            }
        }

        return qsos;
    }

    public List<QSO> readFile(String adifContent) throws ADIFParseException {
        List<QSO> qsos = new ArrayList<>();

        // Skip header if present
        String content = skipHeader(adifContent);

        // Split by end of record
        String[] records = END_OF_RECORD.split(content);

        // Counts only records that produced a QSO, so blank pieces and records without matched
        // fields are left out of the logged total.
        int count = 0;

        for (String record : records) {
            String trimmedRecord = record.trim();
            if (!trimmedRecord.isEmpty()) {
                QSO qso = parseRecord(trimmedRecord);
                if (qso != null) {
                    qsos.add(qso);
                    count++;
                }
            }
        }
        LOGGER.info("Read {} qso records", count);
        return qsos;
    }

    /**
     * Returns everything after the first <eoh>; text without one, such as content that starts
     * straight with a record, is returned unchanged.
     */
    private String skipHeader(String content) {
        Matcher matcher = END_OF_HEADER.matcher(content);
        if (matcher.find()) {
            return content.substring(matcher.end());
        }
        return content;
    }

    /**
     * Returns null when no field tag matched, and callers skip that record. Each QSO gets
     * createdAt and updatedAt set to the current UTC time at the moment its record is parsed.
     */
    private QSO parseRecord(String recordContent) throws ADIFParseException {
        if (recordContent.trim().isEmpty()) {
            return null;
        }

        Map<String, String> fields = parseFields(recordContent);

        if (fields.isEmpty()) {
            return null;
        }

        QSO.Builder builder = QSO.builder();
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        builder.createdAt(now).updatedAt(now);

        // Holds a submode split out of the MODE value; it is applied after build only when no
        // SUBMODE field set one, so an explicit SUBMODE wins whatever order the map yields the
        // fields in.
        String subMode= null;
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            // Upper-casing lets <call:4> and <CALL:4> map alike, since parseFields keeps names as
            // written. A name repeated within one record keeps only its last value, because
            // parseFields stores fields in a map.
            String fieldName = entry.getKey().toUpperCase();
            String fieldValue = entry.getValue();

            try {
                switch (fieldName) {
                    case "CALL":
                        builder.call(fieldValue);
                        break;
                    case "RST_SENT":
                        builder.rstSent(fieldValue);
                        break;
                    case "RST_RCVD":
                        builder.rstRcvd(fieldValue);
                        break;
                    case "QSO_DATE":
                        builder.qsoDate(parseDate(fieldValue));
                        break;
                    case "TIME_ON":
                        builder.timeOn(parseTime(fieldValue));
                        break;
                    case "QSO_DATE_OFF":
                        builder.qsoDateOff(parseDate(fieldValue));
                        break;
                    case "TIME_OFF":
                        builder.timeOff(parseTime(fieldValue));
                        break;
                    case "GRIDSQUARE":
                        builder.gridsquare(fieldValue);
                        break;
                    case "FREQ":
                        builder.freq(fieldValue);
                        break;
                    case "BAND":
                        builder.band(fieldValue);
                        break;
                    case "MODE":
                        // ModeUtils turns the MODE text into a mode plus a possible submode; only
                        // the mode goes to the builder here.
                        ModeSubmode modeSubmode = ModeUtils.getModeSubmode(fieldValue);
                        builder.mode(modeSubmode.getMode());
                        subMode = modeSubmode.getSubmode();
                        break;
                    case "SUBMODE":
                        builder.subMode(fieldValue);
                        break;
                    case "STATION_CALLSIGN":
                        builder.stationCallsign(fieldValue);
                        break;
                    case "MY_GRIDSQUARE":
                        builder.myGridsquare(fieldValue);
                        break;
                    case "TX_PWR":
                        // parseInt gives null for text that is not an integer, so a bad number is
                        // stored as null rather than aborting the record; the same holds for every
                        // numeric field below.
                        builder.txPwr(parseInt(fieldValue));
                        break;
                    case "COMMENT":
                        builder.comment(fieldValue);
                        break;
                    case "NAME":
                        builder.name(fieldValue);
                        break;
                    case "OPERATOR":
                        builder.operator(fieldValue);
                        break;
                    case "PROP_MODE":
                        builder.propMode(fieldValue);
                        break;
                    // Each POTA or SOTA reference also sets xotaId; when one record carries both
                    // programmes, whichever entry the map yields last decides the id.
                    case "MY_POTA_REF":
                        builder.myXotaRef(fieldValue);
                        builder.xotaId(Xota.POTA.getId());
                        break;
                    case "POTA_REF":
                        builder.xotaRef(fieldValue);
                        builder.xotaId(Xota.POTA.getId());
                        break;
                    case "MY_SOTA_REF":
                        builder.myXotaRef(fieldValue);
                        builder.xotaId(Xota.SOTA.getId());
                        break;
                    case "SOTA_REF":
                        builder.xotaRef(fieldValue);
                        builder.xotaId(Xota.SOTA.getId());
                        break;
                    case "SRX":
                        builder.srx(parseInt(fieldValue));
                        break;
                    case "STX":
                        builder.stx(parseInt(fieldValue));
                        break;
                    case "SRX_STRING":
                        builder.srxString(fieldValue);
                        break;
                    case "STX_STRING":
                        builder.stxString(fieldValue);
                        break;
                    case "QTH":
                        builder.qth(fieldValue);
                        break;
                    case "COUNTRY":
                        builder.country(fieldValue);
                        break;
                    case "CQZ":
                        builder.cqz(parseInt(fieldValue));
                        break;
                    case "ITUZ":
                        builder.ituz(parseInt(fieldValue));
                        break;
                    case "MY_ANTENNA":
                        builder.myAntenna(fieldValue);
                        break;
                    case "MY_RIG":
                        builder.myRig(fieldValue);
                        break;
                    case "MY_NAME":
                        builder.myName(fieldValue);
                        break;
                    case "MY_ITU_ZONE":
                        builder.myItuZone(parseInt(fieldValue));
                        break;
                    case "MY_CQ_ZONE":
                        builder.myCqZone(parseInt(fieldValue));
                        break;
                    case "MY_COUNTRY":
                        builder.myCountry(fieldValue);
                        break;
                    case "MY_CITY":
                        builder.myCity(fieldValue);
                        break;
                    case "MY_DXCC":
                        builder.myDxcc(parseInt(fieldValue));
                        break;
                    case "DXCC":
                        builder.dxcc(parseInt(fieldValue));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                throw new ADIFParseException("Error parsing field " + fieldName + " with value '" + fieldValue + "': " + e.getMessage(), e);
            }
        }

        QSO qso = builder.build();

        // the mode may have carried a submode; use it when no SUBMODE field was supplied
        if (qso.getSubMode() == null && subMode != null) {
            qso.setSubMode(subMode);
        }

        return qso;
    }

    /**
     * Walks every tag in the record and takes exactly the declared number of characters after it
     * as the value, e.g. <BAND:3>20m gives BAND=20m. If the record ends early the value is cut to
     * what remains and a warning is logged; a declared length of 0 adds no entry.
     */
    private Map<String, String> parseFields(String recordContent) throws ADIFParseException {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD_PATTERN.matcher(recordContent);

        int lastEnd = 0;
        while (matcher.find()) {
            String fieldName = matcher.group(1).trim();
            String lengthStr = matcher.group(2).trim();

            try {
                // The pattern only admits digits, so this fails only when the length is too large
                // for an int, and that is reported as an invalid length.
                int expectedLength = Integer.parseInt(lengthStr);
                int valueStart = matcher.end();

                // Calculate actual available length
                int availableLength = recordContent.length() - valueStart;
                // e.g. a tag declaring 8 with only 5 characters left yields a 5-character value.
                int actualLength = Math.min(expectedLength, availableLength);

                // Log a warning if we had to truncate
                if (actualLength < expectedLength) {
                    LOGGER.warn("Field {} expected {} characters but only {} available",
                            fieldName, expectedLength, availableLength);
                }

                // Skip empty fields
                if (actualLength <= 0) {
                    continue;
                }

                String fieldValue = recordContent.substring(valueStart, valueStart + actualLength);

                // Only add non-empty fields
                if (actualLength > 0) {
                    fields.put(fieldName, fieldValue);
                }
                lastEnd = valueStart + actualLength;
            } catch (NumberFormatException e) {
                throw new ADIFParseException("Invalid length specification for field " + fieldName + ": " + lengthStr);
            }
        }

        return fields;
    }

    /**
     * Blank input means no date; anything else must be exactly YYYYMMDD or the read aborts with
     * ADIFParseException.
     */
    private LocalDate parseDate(String dateStr) throws ADIFParseException {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return null;
        }

        try {
            return LocalDate.parse(dateStr.trim(), DATE_FORMATTER);
        } catch (DateTimeParseException e) {
            throw new ADIFParseException("Invalid date format: " + dateStr + ". Expected YYYYMMDD", e);
        }
    }

    /**
     * After trimming only six or four digits are accepted; another length, such as 143 or 14325,
     * is rejected outright before any parsing is tried.
     */
    private LocalTime parseTime(String timeStr) throws ADIFParseException {
        if (timeStr == null || timeStr.trim().isEmpty()) {
            return null;
        }

        // Trim whitespace
        String trimmed = timeStr.trim();

        try {
            // Handle both 6-digit (HHMMSS) and 4-digit (HHMM) formats
            if (trimmed.length() == 6) {
                return LocalTime.parse(trimmed, TIME_FORMATTER);
            } else if (trimmed.length() == 4) {
                // Use SS as 00
                return LocalTime.parse(trimmed, TIME_FORMATTER_SHORT);
            } else {
                throw new ADIFParseException("Invalid time format: " + timeStr + ". Expected HHMMSS or HHMM");
            }
        } catch (DateTimeParseException e) {
            throw new ADIFParseException("Invalid time format: " + timeStr, e);
        }
    }

    /**
     * Unlike parseDate and parseTime this never throws: blank or non-numeric text such as 5W gives
     * null.
     */
    private Integer parseInt(String value) throws ADIFParseException {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }

        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
