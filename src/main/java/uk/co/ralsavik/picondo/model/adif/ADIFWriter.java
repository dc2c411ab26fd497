/*
 * Serialises a collection of QSO records as ADIF text: an optional header block closed by <EOH>,
 * then one block of <name:length>value fields per record closed by <eor>. writeFile and
 * writeToString both route through writeToWriter, which calls writeHeader and then writeQSO for
 * each record, and every field ends up in writeField, which builds the length prefix. The
 * includeHeader, programId and programVersion fields are read on every write, so setIncludeHeader
 * must be called before writing to take effect.
 */
package uk.co.ralsavik.picondo.model.adif;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.AppMetadata;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.entity.Xota;
import uk.co.ralsavik.picondo.model.err.AppException;

public class ADIFWriter implements ADIFWriterService {
    
    private static final String ADIF_VERSION = "3.1.5";
    private static final String PROGRAM_ID = AppMetadata.APP_NAME;
    private static final String PROGRAM_VERSION = AppMetadata.APP_VERSION;
    
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HHmmss");
    
    /**
     * Yields the name, the value length and the value, then a newline; for a comment "hello" it
     * gives "<comment:5>hello".
     */
    public static final String FIELD_PATTERN = "<%s:%s>%s\n";
    
    private boolean includeHeader = true;
    /**
     * The no-argument constructor keeps the upper-cased application name, while the two-argument
     * constructor stores the given id without upper-casing it.
     */
    private String programId = PROGRAM_ID.toUpperCase();
    private String programVersion = PROGRAM_VERSION;
    
    private static final Logger LOGGER = LogManager.getLogger();

    public ADIFWriter() {
    }

    public ADIFWriter(String programId, String programVersion) {
        this.programId = programId;
        this.programVersion = programVersion;
    }
    
    /**
     * Returns this so it can be chained, as in new ADIFWriter().setIncludeHeader(false).
     */
    public ADIFWriter setIncludeHeader(boolean includeHeader) {
        this.includeHeader = includeHeader;
        return this;
    }
    
    @Override
    public void writeFile(Collection<QSO> qsos, File file) throws IOException {
        // Checks the parent folder first, so an unwritable destination fails early with this
        // message.
        if (!file.getParentFile().canWrite()) {
            throw new IOException("Target folder cannot be written");
        }
        
        // The file is created or truncated and written as UTF-8, and try-with-resources closes,
        // and so flushes, the buffered writer once every record is out.
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            writeToWriter(qsos, writer);
        }
    }
    
    @Override
    public String writeToString(Collection<QSO> qsos) {
        StringWriter stringWriter = new StringWriter();
        // writeToWriter declares IOException, so it is rethrown here as the unchecked
        // AppException, and writeToString declares no checked exception.
        try {
            writeToWriter(qsos, stringWriter);
        } catch (IOException e) {
            // StringWriter shouldn't throw IOException, but just in case
            throw new AppException("Unexpected IOException with StringWriter", e);
        }
        return stringWriter.toString();
    }
    
    /**
     * Neither closes nor flushes the writer, so the caller owns it. An empty collection yields
     * only the header, or nothing at all when includeHeader is false.
     */
    public void writeToWriter(Collection<QSO> qsos, Writer writer) throws IOException {
        if (includeHeader) {
            writeHeader(writer);
        }
        
        for (QSO qso : qsos) {
            writeQSO(qso, writer);
        }
        
        LOGGER.debug("Wrote {} qso records", qsos.size());
    }
    
    private void writeHeader(Writer writer) throws IOException {
        writeField(writer, "ADIF_VER", ADIF_VERSION);
        writeField(writer, "PROGRAMID", programId);
        writeField(writer, "PROGRAMVERSION", programVersion);
        writeField(writer, "CREATED_TIMESTAMP", LocalDateTime.now(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyyMMdd HHmmss")));
        // Header values go straight to writeField, so unlike record values they are not trimmed,
        // and a null or empty program id or version drops that header field.
        writer.write("<EOH>\n\n");
    }
    
    /**
     * Writes the tags in a fixed order and skips any null, empty or whitespace-only value, so a
     * record holds anywhere from none to all of these tags before its <eor>.
     */
    private void writeQSO(QSO qso, Writer writer) throws IOException {
        writeFieldIfNotNull(writer, "call", qso.getCall());
        writeFieldIfNotNull(writer, "rst_sent", qso.getRstSent());
        writeFieldIfNotNull(writer, "rst_rcvd", qso.getRstRcvd());
        // formatDate and formatTime pass null through, so a missing date or time drops the tag
        // instead of writing an empty one.
        writeFieldIfNotNull(writer, "qso_date", formatDate(qso.getQsoDate()));
        writeFieldIfNotNull(writer, "time_on", formatTime(qso.getTimeOn()));
        writeFieldIfNotNull(writer, "qso_date_off", formatDate(qso.getQsoDateOff()));
        writeFieldIfNotNull(writer, "time_off", formatTime(qso.getTimeOff()));
        writeFieldIfNotNull(writer, "gridsquare", qso.getGridsquare());
        writeFieldIfNotNull(writer, "freq", qso.getFreq());
        writeFieldIfNotNull(writer, "band", qso.getBand());
        writeFieldIfNotNull(writer, "mode", qso.getMode());
        writeFieldIfNotNull(writer, "submode", qso.getSubMode());
        writeFieldIfNotNull(writer, "station_callsign", qso.getStationCallsign());
        
        // My fields
        writeFieldIfNotNull(writer, "my_gridsquare", qso.getMyGridsquare());
        writeFieldIfNotNull(writer, "tx_pwr", qso.getTxPwr());
        
        // Comment, name and operator
        writeFieldIfNotNull(writer, "comment", qso.getComment());
        writeFieldIfNotNull(writer, "name", qso.getName());
        writeFieldIfNotNull(writer, "operator", qso.getOperator());
        
        // Prop mode
        writeFieldIfNotNull(writer, "prop_mode", qso.getPropMode());
        
        // XOTA fields
        if (qso.getXotaId() != null && qso.getXotaId() == Xota.POTA.getId()) {
            writeFieldIfNotNull(writer, "my_pota_ref", qso.getMyXotaRef());
            writeFieldIfNotNull(writer, "pota_ref", qso.getXotaRef());
        } else
        if (qso.getXotaId() != null && qso.getXotaId() == Xota.SOTA.getId()) {
            writeFieldIfNotNull(writer, "my_sota_ref", qso.getMyXotaRef());
            writeFieldIfNotNull(writer, "sota_ref", qso.getXotaRef());
        } else 
        if (qso.getXotaId() != null && qso.getXotaId() == Xota.WWFF.getId()) {
            writeFieldIfNotNull(writer, "my_wwff_ref", qso.getMyXotaRef());
            writeFieldIfNotNull(writer, "wwff_ref", qso.getXotaRef());
        }
        
        // Serial
        
        writeFieldIfNotNull(writer, "srx", qso.getSrx());
        writeFieldIfNotNull(writer, "stx", qso.getStx());
        writeFieldIfNotNull(writer, "srx_string", qso.getSrxString());
        writeFieldIfNotNull(writer, "stx_string", qso.getStxString());
        
        // Location info
        
        writeFieldIfNotNull(writer, "qth", qso.getQth());
        writeFieldIfNotNull(writer, "country", qso.getCountry());
        writeFieldIfNotNull(writer, "dxcc", qso.getDxcc());
        writeFieldIfNotNull(writer, "cqz", qso.getCqz());
        writeFieldIfNotNull(writer, "ituz", qso.getItuz());
        
        // MyGear
        
        writeFieldIfNotNull(writer, "my_antenna", qso.getMyAntenna());
        writeFieldIfNotNull(writer, "my_rig", qso.getMyRig());
        
        // My information
        
        writeFieldIfNotNull(writer, "my_name", qso.getMyName());
        writeFieldIfNotNull(writer, "my_itu_zone", qso.getMyItuZone());
        writeFieldIfNotNull(writer, "my_cq_zone", qso.getMyCqZone());
        writeFieldIfNotNull(writer, "my_country", qso.getMyCountry());
        writeFieldIfNotNull(writer, "my_city", qso.getMyCity());
        writeFieldIfNotNull(writer, "my_dxcc", qso.getMyDxcc());
        
        // End of record
        
        writer.write("<eor>\n\n");
    }    
    
    /**
     * Takes any object and uses its trimmed toString, so a value of " 59 " is written as
     * "<rst_sent:2>59", and a whitespace-only string is skipped.
     */
    private void writeFieldIfNotNull(Writer writer, String fieldName, Object value) throws IOException {
        if (value != null) {
            String stringValue = value.toString().trim();
            if (!stringValue.isEmpty()) {
                writeField(writer, fieldName, stringValue);
            }
        }
    }
    
    private void writeField(Writer writer, String fieldName, String value) throws IOException {
        if (value == null || value.isEmpty()) {
            return;
        }
        
        // The length is String.length(), the count of UTF-16 chars in the value, not the number of
        // UTF-8 bytes that writeFile produces from it.
        writer.write(String.format(FIELD_PATTERN, fieldName, value.length(), value));
    }
    
    private String formatDate(LocalDate date) {
        return date != null ? date.format(DATE_FORMATTER) : null;
    }
    
    private String formatTime(LocalTime time) {
        return time != null ? time.format(TIME_FORMATTER) : null;
    }
}
