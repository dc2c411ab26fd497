/*
 * Offers date-bounded QSO lookups by callsign, mode, band or date range alone. Each lookup turns
 * its arguments into a fresh SearchCriteria and passes it to the QSOSearchRepository obtained from
 * Access. The search methods are package-private, so only classes in this package can call them.
 */
package uk.co.ralsavik.picondo.model.api;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dao.QSOSearchRepository;
import uk.co.ralsavik.picondo.model.dao.SearchCriteria;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;

public class QSORepository {
    
    private QSOSearchRepository searchRepository;

    public QSORepository() {
        // A SQLException here is wrapped in AppException, which must be unchecked because the
        // constructor declares no throws. Construction therefore fails outright instead of leaving
        // searchRepository null.
        try {
            this.searchRepository = Access.getQSOSearchRepository();
        } catch (SQLException e) {
            throw new AppException(e);
        }
    }

    List<QSO> findByCallsign(final String callsign, final LocalDate startDate, final LocalDate endDate) {
        // A new criteria object per call keeps searches independent; filters that are not set stay
        // at whatever SearchCriteria defaults to.
        SearchCriteria criteria = new SearchCriteria();
        criteria.setCallsign(callsign);
        criteria.setStartDate(startDate);
        criteria.setEndDate(endDate);
        return searchRepository.search(criteria);
    }

    List<QSO> findByStartDate(final LocalDate startDate, final LocalDate endDate) {
        SearchCriteria criteria = new SearchCriteria();
        criteria.setStartDate(startDate);
        criteria.setEndDate(endDate);
        return searchRepository.search(criteria);
    }

    List<QSO> findByMode(final String mode, final LocalDate startDate, final LocalDate endDate) {
        SearchCriteria criteria = new SearchCriteria();
        criteria.setMode(mode);
        criteria.setStartDate(startDate);
        criteria.setEndDate(endDate);
        return searchRepository.search(criteria);
    }

    List<QSO> findByBand(final String band, final LocalDate startDate, final LocalDate endDate) {
        SearchCriteria criteria = new SearchCriteria();
        criteria.setBand(band);
        criteria.setStartDate(startDate);
        criteria.setEndDate(endDate);
        return searchRepository.search(criteria);
    }


}
