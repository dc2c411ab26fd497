package uk.co.ralsavik.picondo.model.api;

import java.time.LocalDate;
import java.util.List;

/**
 * Service interface for QSO API operations
 * 
 */
public interface ApiService {
	
    /**
     * Find QSOs by callsign
     */
    List<QSOData> findByCallsign(String callsign, LocalDate startDate, LocalDate endDate);

    /**
     * Find QSOs by date
     */
    List<QSOData> findByStartDate(LocalDate date, LocalDate endDate);

    /**
     * Find QSOs by mode
     */
    List<QSOData> findByMode(String mode, LocalDate startDate, LocalDate endDate);

    /**
     * Find QSOs by band
     */
    List<QSOData> findByBand(String band, LocalDate startDate, LocalDate endDate);
}
