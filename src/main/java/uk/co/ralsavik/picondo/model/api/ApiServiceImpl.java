/*
 * Validates query arguments, runs the matching QSORepository lookup and converts each stored QSO
 * into a QSOData for the API. Each method throws ApiException on bad input before touching the
 * repository. Any repository or conversion failure is wrapped in an ApiException with a per-query
 * message, which ApiServer answers as a 400.
 */
package uk.co.ralsavik.picondo.model.api;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.QSO;

/**
 * Implementation of the API service
 * 
 */
public class ApiServiceImpl implements ApiService {

    private final QSORepository qsoRepository;

    public ApiServiceImpl(final QSORepository qsoRepository) {
        this.qsoRepository = qsoRepository;
    }

    @Override
    public List<QSOData> findByCallsign(final String callsign, final LocalDate startDate, final LocalDate endDate) {
        if (callsign == null || callsign.trim().isEmpty()) {
            throw new ApiException("Callsign cannot be empty");
        }

        // These date rules are shared by all the queries: either date may be null, but an end date
        // without a start date is refused, as is an end date earlier than the start date. Equal
        // dates pass.
        if (endDate != null && startDate != null && endDate.isBefore(startDate)) {
            throw new ApiException("End date cannot be before start date");
        }

        if (endDate != null && startDate == null) {
            throw new ApiException("End date cannot be present without a start date");
        }

        // The validation throws sit outside this try, so their messages reach the client
        // unchanged. Only failures inside it, including those from toApiQSO, are replaced by the
        // generic message.
        try {
            // The callsign is uppercased so that lowercase input matches, but it is not trimmed,
            // so surrounding spaces go to the repository as given.
            final List<QSO> qsos = qsoRepository.findByCallsign(callsign.toUpperCase(), startDate, endDate);
            return qsos.stream()
                    .map(this::toApiQSO)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new ApiException("Error querying QSOs by callsign", e);
        }
    }

    @Override
    public List<QSOData> findByStartDate(final LocalDate startDate, final LocalDate endDate) {
    	
    	// Unlike the other queries, the start date is mandatory here.
    	if (startDate == null) {
            throw new ApiException("Start date cannot be null");
    	}
    	
        if (endDate != null && startDate != null && endDate.isBefore(startDate)) {
            throw new ApiException("End date cannot be before start date");
        }

        if (endDate != null && startDate == null) {
            throw new ApiException("End date cannot be present without a start date");
        }

        try {
            final List<QSO> qsos = qsoRepository.findByStartDate(startDate, endDate);
            return qsos.stream()
                    .map(this::toApiQSO)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new ApiException("Error querying QSOs by date", e);
        }
    }

    @Override
    public List<QSOData> findByMode(final String mode, final LocalDate startDate, final LocalDate endDate) {
        if (mode == null || mode.trim().isEmpty()) {
            throw new ApiException("Mode cannot be empty");
        }

        if (endDate != null && startDate != null && endDate.isBefore(startDate)) {
            throw new ApiException("End date cannot be before start date");
        }

        if (endDate != null && startDate == null) {
            throw new ApiException("End date cannot be present without a start date");
        }

        try {
            // Mode is uppercased before the lookup; for example, "ft8" becomes "FT8".
            final List<QSO> qsos = qsoRepository.findByMode(mode.toUpperCase(), startDate, endDate);
            return qsos.stream()
                    .map(this::toApiQSO)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new ApiException("Error querying QSOs by mode and date range", e);
        }
    }

    @Override
    public List<QSOData> findByBand(final String band, final LocalDate startDate, final LocalDate endDate) {
        if (band == null || band.trim().isEmpty()) {
            throw new ApiException("Band cannot be empty");
        }

        if (endDate != null && startDate != null && endDate.isBefore(startDate)) {
            throw new ApiException("End date cannot be before start date");
        }

        if (endDate != null && startDate == null) {
            throw new ApiException("End date cannot be present without a start date");
        }

        try {
            // Band is lowercased before querying, as bands are stored; for example, "20M" is queried as "20m".
            final List<QSO> qsos = qsoRepository.findByBand(band.toLowerCase(), startDate, endDate);
            return qsos.stream()
                    .map(this::toApiQSO)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new ApiException("Error querying QSOs by band and date range", e);
        }
    }

    /**
     * Convert QSO domain model to API model
     */
    private QSOData toApiQSO(final QSO qso) {
        // Frequency text is parsed as a double and throws NumberFormatException if it is not
        // numeric. A null srx or stx becomes 0. The profile name comes from the Profile constant
        // at index profileId and throws if the index is out of range. ApiManager.notifyQSOLogged
        // repeats this mapping, so a change here should be made there too.
        return new QSOData(
                qso.getCall(),
                qso.getQsoDate(),
                qso.getTimeOn(),
                Double.parseDouble(qso.getFreq()),
                qso.getMode(),
                qso.getRstRcvd(),
                qso.getRstSent(),
                qso.getSrx() != null ? qso.getSrx() : 0,
                qso.getStx() != null ? qso.getStx() : 0,
                qso.getSrxString(),
                qso.getStxString(),
                qso.getXotaRef(),
                qso.getMyXotaRef(),
                Profile.values()[qso.getProfileId()].name()
        );
    }
}
