/*
 * Turns an entered or imported contact into a stored, enriched QSO record, then shows it and
 * shares it with the outside services the user has enabled. Each logQSO overload builds or takes a
 * QSO, fills in missing details in prepareToLog, writes it to the current logbook, updates the
 * view in displayData and then hands it to uploadData. prepareToLog adds country data, programme
 * references, QRZ data, locator data, earlier grid squares and derived states. The same helpers
 * also check the log form before saving (isValidLog) and split a typed callsign into its home
 * call, an operating-abroad prefix and a condition suffix (handleCallsign). A country lookup
 * service and a lazily created encouragement tracker are shared by every call.
 */
package uk.co.ralsavik.picondo.view.util;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.adif.ADIFWriter;
import uk.co.ralsavik.picondo.model.ai.core.MLRepositoryHelper;
import uk.co.ralsavik.picondo.model.ai.encourage.ActivityContext;
import uk.co.ralsavik.picondo.model.ai.encourage.EncouragementDelivery;
import uk.co.ralsavik.picondo.model.ai.encourage.EncouragementTracker;
import uk.co.ralsavik.picondo.model.api.ApiController;
import uk.co.ralsavik.picondo.model.country.CountryLookup;
import uk.co.ralsavik.picondo.model.country.CountryLookupService;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Country;
import uk.co.ralsavik.picondo.model.entity.Locator;
import uk.co.ralsavik.picondo.model.entity.Logbook;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.entity.Xota;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.lotw.LoTWSubmission;
import uk.co.ralsavik.picondo.model.pojo.AustraliaState;
import uk.co.ralsavik.picondo.model.pojo.ContactInfo;
import uk.co.ralsavik.picondo.model.pojo.ModeSubmode;
import uk.co.ralsavik.picondo.model.qrz.Callsign;
import uk.co.ralsavik.picondo.model.util.AustraliaUtils;
import uk.co.ralsavik.picondo.model.util.BattleRoyaleUtils;
import uk.co.ralsavik.picondo.model.util.CanadaUtils;
import uk.co.ralsavik.picondo.model.util.ContactInfoUtils;
import uk.co.ralsavik.picondo.model.util.CryptoUtils;
import uk.co.ralsavik.picondo.model.util.GeoUtils;
import uk.co.ralsavik.picondo.model.util.ModeUtils;
import uk.co.ralsavik.picondo.model.util.NetworkUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.TimeUtils;
import uk.co.ralsavik.picondo.model.util.USAUtils;
import uk.co.ralsavik.picondo.model.util.ValidFieldUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.data.CallsignData;
import uk.co.ralsavik.picondo.view.data.LogData;
import uk.co.ralsavik.picondo.view.data.QSOData;

public class LogQSOUtils {

    /**
     * One country lookup instance serves every method here: the QSO, the station callsign and the
     * form entries.
     */
    private static final CountryLookupService COUNTRY_LOOKUP_SERVICE = new CountryLookup();
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Created on first use by getTracker and then kept, so encouragement history builds up across
     * QSOs for the life of the class.
     */
    private static EncouragementTracker encouragementTracker;

    /**
     * Synchronized so that two threads asking at the same time still share a single tracker rather
     * than each creating one.
     */
    private static synchronized EncouragementTracker getTracker() {

        if (encouragementTracker == null) {

            encouragementTracker = new EncouragementTracker();
        }
        return encouragementTracker;
    }

    /**
     * Saves a contact typed into the log form. The QSO is built from the form, enriched, stored
     * under the logbook id held in the CURRENT_LOGBOOK_ID preference (1 if unset), and shown on
     * screen before any upload begins. Store errors are wrapped in AppException and stop the
     * method before anything is shown or sent. The QSO is passed on with fromWsjtx false, so the
     * Battle Royale opt-out never applies to it.
     */
    public static void logQSO(LogData logData, QSOData qsoData) throws AppException {

        QSO qso = transformLogData(logData);
        prepareToLog(qso, qsoData);
        long logbookId = PreferUtils.getLong("CURRENT_LOGBOOK_ID", 1);

        try {

            Access.getQSOAccess().create(qso, logbookId);
            // Marks the logbook as changed once the insert has succeeded.
            Access.getLogbookAccess().setUpdatedAt(logbookId, null);

        } catch (Exception e) {

            throw new AppException(e.getMessage(), e);
        }
        displayData(qso, qsoData);
        uploadData(qso, qsoData, false);
    }

    /**
     * Saves a QSO that already exists as an object. It is enriched first and only then checked
     * with isValidQSO, so fields filled in by prepareToLog count towards validity. A non-null
     * validation message is thrown as the error text and nothing is stored. The upload is flagged
     * fromWsjtx true, which lets the BATTLE_ROYALE_DO_NOT_UPLOAD preference hold back the Battle
     * Royale broadcast.
     */
    public static void logQSO(QSO qso, QSOData qsoData) throws AppException {

        prepareToLog(qso, qsoData);
        String qsoValidation = ValidUtils.isValidQSO(qso);
        if (qsoValidation != null) {

            throw new AppException(qsoValidation);
        }
        long logbookId = PreferUtils.getLong("CURRENT_LOGBOOK_ID", 1);

        try {

            Access.getQSOAccess().create(qso, logbookId);
            Access.getLogbookAccess().setUpdatedAt(logbookId, null);

        } catch (Exception e) {

            throw new AppException(e.getMessage(), e);
        }
        displayData(qso, qsoData);
        uploadData(qso, qsoData, true);
    }

    /**
     * Blocks for at most five seconds on the QRZ lookup and returns null on every failure path: no
     * future, timeout, interruption or lookup error. Callers can therefore treat null simply as
     * "no extra data".
     */
    private static Callsign lookupQrz(String callsign) {

        CompletableFuture<Callsign> result = CallsignUtils.lookupInQRZ(callsign);

        if (result == null) {

            return null;
        }

        try {

            return result.get(5, TimeUnit.SECONDS);

        } catch (InterruptedException e) {

            // Restores the interrupt flag that get() cleared, so code higher up the thread can
            // still see that an interrupt was requested.
            Thread.currentThread().interrupt();

        } catch (Exception e) {

            LOGGER.warn("QRZ lookup skipped for {}: {}", callsign, e.getMessage());
        }
        return null;
    }

    /**
     * Fills in everything the user did not supply, in a fixed order. Later steps depend on earlier
     * ones: the callsign is normalised before the QRZ and database lookups, and the DXCC set from
     * the country lookup decides which state rules apply. Fields already filled are mostly left
     * alone, but zones, DXCC, operator, name and city are always overwritten from the lookup or
     * from preferences.
     */
    private static void prepareToLog(QSO qso, QSOData qsoData) throws AppException {

        Country country;
        try {

            country = COUNTRY_LOOKUP_SERVICE.lookupCountry(qso.getCall());

        } catch (Exception e) {

            throw new AppException(e.getMessage(), e);
        }
        if (country != null) {

            // A country the user chose is kept; only a blank one is replaced. Zones and DXCC are
            // always taken from the lookup.
            if (qso.getCountry() == null || qso.getCountry().isBlank()) {

                qso.setCountry(country.getName());
            }
            qso.setItuz(country.getItuZone());
            qso.setCqz(country.getCqZone());
            qso.setDxcc(country.getDxcc());
        }
        qso.setCall(qso.getCall().trim().toUpperCase());
        // Absent reports are stored as empty strings rather than null.
        if (ValidUtils.getIfPresent(qso.getRstSent()) == null) {

            qso.setRstSent("");
        }
        if (ValidUtils.getIfPresent(qso.getRstRcvd()) == null) {

            qso.setRstRcvd("");
        }
        if (ValidUtils.getIfPresent(qso.getBand()) == null) {

            // With no band given, it is derived from the frequency, e.g. a QSO carrying only a
            // frequency gets the band that getBandFromFrequency maps it to.
            qso.setBand(ValidUtils.getBandFromFrequency(qso.getFreq()));
        }
        qso.setMyName(PreferUtils.get("OPERATOR_NAME"));
        String opCall = PreferUtils.get("OPERATOR_CALLSIGN");
        // The operator callsign preference wins when it is non-blank; otherwise the station
        // callsign is used.
        String operator = (opCall != null && !opCall.isBlank())
                ? opCall
                : PreferUtils.get("STATION_CALLSIGN");
        qso.setOperator(operator);
        qso.setMyCity(PreferUtils.get("MY_QTH"));
        if (ValidUtils.getIfPresent(PreferUtils.get("MY_ANTENNA")) != null) {

            qso.setMyAntenna(PreferUtils.get("MY_ANTENNA"));
        }
        if (ValidUtils.getIfPresent(qso.getComment()) != null) {

            String comment = ValidUtils.getIfPresent(qso.getComment()).toUpperCase();

            // A comment such as "POTA@REF" carries the contact's programme reference
            if (comment.length() > 5
                    && comment.charAt(4) == '@'
                    && !comment.contains(" ")
                    && (comment.startsWith("POTA")
                    || comment.startsWith("SOTA")
                    || comment.startsWith("WWFF")
                    || comment.startsWith("QOTA"))) {

                // Example: a comment of "pota@k-1234" is upper-cased to "POTA@K-1234", split into
                // "POTA" and "K-1234", and sets the reference to "K-1234" and the programme id to
                // that of Xota.POTA. The comment itself is saved upper-cased.
                String[] split = comment.split("@");
                qso.setXotaRef(split[1]);
                qso.setXotaId(Xota.valueOf(split[0]).getId());
                qso.setComment(comment);
            }
        }
        // All external enrichment runs only when QTH, name or grid square is missing. When all
        // three are present, no QRZ, locator or earlier-QSO lookups are made, and the logbook's
        // profile and activity ids are not copied either.
        if (ValidUtils.getIfPresent(qso.getQth()) == null
                || ValidUtils.getIfPresent(qso.getName()) == null
                || ValidUtils.getIfPresent(qso.getGridsquare()) == null) {

            Callsign cs = lookupQrz(qso.getCall());

            try {

                if (cs != null) {

                    // QRZ data only fills gaps in QTH and name. The state, however, is replaced
                    // whenever QRZ has one.
                    if (ValidUtils.getIfPresent(qso.getQth()) == null && ValidUtils.getIfPresent(cs.getAddr2()) != null) {

                        qso.setQth(cs.getAddr2());
                    }
                    if (ValidUtils.getIfPresent(qso.getName()) == null) {

                        qso.setName(QRZUtils.getFullName(cs));
                    }
                    // A QRZ grid square is accepted only if it refines the current one; see
                    // updateGridsquareIfSameLocationOnly.
                    updateGridsquareIfSameLocationOnly(cs.getGrid(), qso);
                    if (ValidUtils.getIfPresent(cs.getImage()) != null) {

                        qsoData.setImage(cs.getImage());
                    }
                    if (ValidUtils.getIfPresent(cs.getState()) != null) {

                        qso.setState(cs.getState());
                    }
                }
                // A grid of fewer than six characters is still refined from the stored locator
                // table, and after that from an earlier QSO with the same call. Each source can
                // only extend the grid square, never replace it.
                if (ValidUtils.getIfPresent(qso.getGridsquare()) == null
                        || qso.getGridsquare().length() < 6) {

                    Locator locator = Access.getLocatorAccess().getLocatorByCallsign(qso.getCall());

                    if (locator != null) {

                        updateGridsquareIfSameLocationOnly(locator.getGridsquare(), qso);
                    }
                }
                Optional<Logbook> optionalLogbook = Access.getLogbookAccess()
                        .findByName(PreferUtils.get("CURRENT_LOGBOOK_NAME", "Default"));
                if (optionalLogbook.isPresent()) {

                    qso.setProfileId(optionalLogbook.get().getProfileId());
                    qso.setActivityId(optionalLogbook.get().getActivityId());
                }
                if (ValidUtils.getIfPresent(qso.getGridsquare()) == null
                        || qso.getGridsquare().length() < 6) {

                    String grid = Access.getQSOAccess().findGridsquareByCallsign(qso.getCall());
                    updateGridsquareIfSameLocationOnly(grid, qso);
                }
            } catch (SQLException e) {

                throw new AppException(e.getMessage(), e);
            }
        }
        // A state is derived from the grid square only when none is known yet. The DXCC value
        // picks the rule set: 291 uses USAUtils, 1 CanadaUtils and 150 AustraliaUtils, and any
        // other DXCC gets no derived state.
        if (ValidUtils.getIfPresent(qso.getState()) == null
                && ValidUtils.getIfPresent(qso.getGridsquare()) != null) {

            if (qso.getDxcc() == 291) {

                String state = USAUtils.getContactState(qso.getGridsquare());
                if (state != null) {

                    qso.setState(state);
                }
            } else if (qso.getDxcc() == 1) {

                String state = CanadaUtils.getContactState(qso.getGridsquare());
                if (state != null) {

                    qso.setState(state);
                }
            } else if (qso.getDxcc() == 150) {

                String state = AustraliaUtils.getContactState(qso.getGridsquare());
                if (state != null) {

                    qso.setState(state);
                }
            }
        }
        // For DXCC 150, when the grid gave no state, a last try derives it from the callsign
        // itself.
        if (ValidUtils.getIfPresent(qso.getState()) == null && qso.getDxcc() == 150) {

            AustraliaState state = AustraliaState.fromCallsign(qso.getCall());
            if (state != null) {

                qso.setState(state.getCode());
            }
        }
        // Zones and DXCC for the user's own station come from the station callsign preference, in
        // the same way as for the contact.
        Country myCountry = COUNTRY_LOOKUP_SERVICE.lookupCountry(PreferUtils.get("STATION_CALLSIGN"));
        if (myCountry != null) {

            if (qso.getMyCountry() == null || qso.getMyCountry().isBlank()) {

                qso.setMyCountry(myCountry.getName());
            }
            qso.setMyItuZone(myCountry.getItuZone());
            qso.setMyCqZone(myCountry.getCqZone());
            qso.setMyDxcc(myCountry.getDxcc());
        }
        // A serial number of 0 is treated the same as a missing one, so it is stored as null
        // rather than as zero.
        if (qso.getSrx() == null || qso.getSrx() == 0) {

            qso.setSrx(null);
        }
        if (qso.getStx() == null || qso.getStx() == 0) {

            qso.setStx(null);
        }
        // Upper-casing happens only here, after all grid comparisons. The startsWith check used
        // during enrichment therefore compares the case the values arrived in.
        if (qso.getGridsquare() != null) {

            qso.setGridsquare(qso.getGridsquare().toUpperCase());
        }
        // Programme details are copied to the view data only when a programme id is set, and each
        // reference only when it is present.
        if (qso.getXotaId() != null) {

            qsoData.setXotaId(qso.getXotaId());

            if (ValidUtils.getIfPresent(qso.getMyXotaRef()) != null) {

                qsoData.setMyRef(qso.getMyXotaRef());
            }
            if (ValidUtils.getIfPresent(qso.getXotaRef()) != null) {

                qsoData.setRef(qso.getXotaRef());
            }
        }
    }

    /**
     * Accepts the found grid when the QSO has none, or when the QSO holds a shorter grid and the
     * found one is exactly six characters and begins with it. Example: current "IO91" and found
     * "IO91WM" gives "IO91WM". Found "JO01AB" is ignored, because a square from somewhere else
     * never overrides what was logged. An already six-character grid is never changed.
     */
    public static void updateGridsquareIfSameLocationOnly(String foundGrid, QSO qso) {

        if (ValidUtils.getIfPresent(foundGrid) != null
                && (ValidUtils.getIfPresent(qso.getGridsquare()) == null
                || (qso.getGridsquare().length() < 6
                && foundGrid.length() == 6
                && foundGrid.startsWith(qso.getGridsquare())))) {

            qso.setGridsquare(foundGrid);
        }
    }

    /**
     * Notifies outside parties in a fixed order: the local API controller if it is running, then
     * LoTW, QRZ and Club Log (each only if enabled and reachable), then HamAward and Battle Royale
     * (only their preference is checked). An AppException from one step ends the method, so later
     * services are skipped for that QSO.
     */
    private static void uploadData(QSO qso, QSOData qsoData, boolean fromWsjtx) throws AppException {

        ApiController apiController = ControllerRegistry.getInstance().getAppController().getApiController();

        if (apiController != null && apiController.isRunning()) {

            apiController.onQSOLogged(qso);
        }

        if (PreferUtils.getBool("UPLOAD_TO_LOTW") && NetworkUtils.isReachable(NetworkUtils.Remote.LOTW)) {

            uploadDataToLoTW(qso, qsoData);
        }

        if (PreferUtils.getBool("UPLOAD_TO_QRZ") && NetworkUtils.isReachable(NetworkUtils.Remote.QRZ_LOG)) {

            uploadDataToQRZ(qso, qsoData);
        }

        if (PreferUtils.getBool("UPLOAD_TO_CLUBLOG") && NetworkUtils.isReachable(NetworkUtils.Remote.CLUBLOG)) {

            uploadDataToClublog(qso, qsoData);
        }

        if (PreferUtils.getBool("HAMAWARD_ENABLED")) {

            broadcastToHamConnect(qso, qsoData);
        }

        if (PreferUtils.getBool("BATTLE_ROYALE_ENABLED")) {

            broadcastToBattleRoyale(qso, fromWsjtx);
        }
    }

    /**
     * Sends the contact as XML by multicast. The contact's call is written as "***" in the logs. A
     * failed send is logged and rethrown so the caller sees it.
     */
    private static void broadcastToHamConnect(QSO qso, QSOData qsoData) throws AppException {

        ContactInfo contactInfo = ContactInfoUtils.fromQSO(qso);
        try {

            HamAwardUtils.sendMulticastMessage(ContactInfoUtils.toXml(contactInfo));

            LOGGER.debug("[HamAward] QSO with {} on {} - Successful broadcast", "***",
                    contactInfo.getTimestamp());

        } catch (Exception e) {

            LOGGER.error("[HamAward] QSO with {} on {} - Failed to broadcast: {}", "***",
                    contactInfo.getTimestamp(),
                    e.getMessage());

            throw new AppException(MessageFormat.format("[HamAward] Failed to broadcast: {0}", e.getMessage()));
        }
    }

    private static void broadcastToBattleRoyale(QSO qso, boolean fromWsjtx) throws AppException {

        // Holds back only QSOs that came from WSJT-X while the do-not-upload preference is set;
        // log-form entries are always sent.
        if (!(fromWsjtx && PreferUtils.getBool("BATTLE_ROYALE_DO_NOT_UPLOAD"))) {

            // The ADIF writer works on a list, so the single QSO is wrapped in a one-element list
            // to get its ADIF text.
            List<QSO> oneQSO = new ArrayList<>();
            oneQSO.add(qso);

            String message = new ADIFWriter().writeToString(oneQSO);

            if (ValidUtils.getIfPresent(message) != null) {

                BattleRoyaleUtils.sendUnicastMessage(message);
            }
        }
    }

    /**
     * Returns null rather than a future when any of the five LoTW settings is missing, so callers
     * must check for null before chaining on the result. The stored password is decrypted with the
     * APP_HASHCODE preference as the key, and a decryption error is thrown as AppException before
     * anything is sent.
     */
    public static CompletableFuture<Void> uploadDataToLoTW(QSO qso, QSOData qsoData) throws AppException {

        String myCallsign = PreferUtils.get("STATION_CALLSIGN");
        String tqslPath = PreferUtils.get("TQSL_PATH");
        String myQth = PreferUtils.get("MY_QTH");
        String lotwUsername = PreferUtils.get("LOTW_USERNAME");
        String encryptedPassword = PreferUtils.get("LOTW_PASSWORD");

        if (myCallsign == null || tqslPath == null
                || myQth == null || lotwUsername == null
                || encryptedPassword == null) {

            LOGGER.error("Required information for LoTW upload cannot be null");
            return null;
        }

        CryptoUtils cryptoUtils = new CryptoUtils();
        String password;

        try {

            password = cryptoUtils.decrypt(encryptedPassword, PreferUtils.get("APP_HASHCODE"));

        } catch (Exception e) {

            throw new AppException(e.getMessage(), e);
        }

        LoTWSubmission lotw = new LoTWSubmission(myCallsign, tqslPath);

        return lotw.submitQSO(qso, myQth, lotwUsername, password)
                .thenAccept(statusCode -> {
                    // A status code of 1 marks the view's LoTW state as 1. Any other code, or an
                    // exception in the submission, marks it as -1.
                    if (statusCode == 1) {

                        LOGGER.debug("[LoTW] QSO with {} on {} - Successful upload", qsoData.getCallsign(),
                                TimeUtils.getFormattedRecentDates(qsoData.getDateTime()));

                        qsoData.setLotw(1);

                    } else {

                        LOGGER.error("[LoTW] QSO with {} on {} - Failed upload", qsoData.getCallsign(),
                                TimeUtils.getFormattedRecentDates(qsoData.getDateTime()));

                        qsoData.setLotw(-1);
                    }
                }).exceptionally(throwable -> {

                    LOGGER.error("[LoTW] QSO with {} on {} - Failed upload: {}", qsoData.getCallsign(),
                            TimeUtils.getFormattedRecentDates(qsoData.getDateTime()),
                            throwable.getMessage());

                    qsoData.setLotw(-1);
                    return null;
                });
    }

    /**
     * Missing Club Log settings are only logged, and the upload is skipped without an error. When
     * all settings are present, the password is decrypted the same way as for LoTW before
     * ClublogUtils submits the QSO and reports back to the view data.
     */
    private static void uploadDataToClublog(QSO qso, QSOData qsoData) throws AppException {

        String myCallsign = PreferUtils.get("STATION_CALLSIGN");
        String myQth = PreferUtils.get("MY_QTH");
        String clublogUsername = PreferUtils.get("CLUBLOG_USERNAME");
        String encryptedPassword = PreferUtils.get("CLUBLOG_PASSWORD");

        if (myCallsign == null || myQth == null
                || clublogUsername == null || encryptedPassword == null) {

            LOGGER.error("Required information for Clublog upload cannot be null");

        } else {

            CryptoUtils cryptoUtils = new CryptoUtils();
            String password;

            try {

                password = cryptoUtils.decrypt(encryptedPassword, PreferUtils.get("APP_HASHCODE"));

            } catch (Exception e) {

                throw new AppException(e.getMessage(), e);
            }

            ClublogUtils clublogUtils = new ClublogUtils(clublogUsername, password, myCallsign,
                    "YOUR_CLUBLOG_API_KEY");
            clublogUtils.submitQSOWithUIFeedback(qso, qsoData);
        }
    }

    /**
     * The station, QTH, user and password settings only decide whether the submission runs;
     * QRZUtils.submitQSO itself is given just the QSO and its view data.
     */
    private static void uploadDataToQRZ(QSO qso, QSOData qsoData) throws AppException {

        String myCallsign = PreferUtils.get("STATION_CALLSIGN");
        String myQth = PreferUtils.get("MY_QTH");
        String qrzUsername = PreferUtils.get("QRZ_USER");
        String encryptedPassword = PreferUtils.get("QRZ_PASSWORD");

        if (myCallsign == null || myQth == null
                || qrzUsername == null || encryptedPassword == null) {

            LOGGER.error("Required information for QRZ upload cannot be null");
        } else {

            QRZUtils.submitQSO(qso, qsoData);
        }
    }

    /**
     * The total-count check runs on the calling thread. All view and controller updates are queued
     * with Platform.runLater, so they run on the JavaFX application thread after this method
     * returns.
     */
    private static void displayData(QSO qso, QSOData qsoData) {

        FeedbackUtils.checkTotalCount();

        Platform.runLater(() -> {

            qsoData.copyFromQSO(qso);
            // The computed distance is also passed to the encouragement check; it is -1 when the
            // QSO has no grid square.
            double distance = logDistanceBearing(qsoData, qso.getGridsquare());
            String displayedMode = ModeUtils.getDisplayedMode(qso);
            qsoData.setMode(displayedMode);
            ControllerRegistry.getInstance().getActivityController()
                    .updateDays(PreferUtils.getInt("ACTIVITY_COUNT_DAYS", 1));
            ControllerRegistry.getInstance().getSearchController().populateComboBoxes();
            forEncouragementTrackerAfterQSOSaved(qso, getTracker(), distance);
        });
    }

    /**
     * Converts both Maidenhead squares to latitude and longitude and stores distance and bearing
     * as text with grouping and one decimal, e.g. 1234.56 becomes "1,234.6 km" in the default
     * locale. With no remote grid the view fields are left unchanged and -1 is returned.
     */
    private static double logDistanceBearing(QSOData qsoData, String remoteGridsquare) {

        double distance = -1;

        if (remoteGridsquare != null && !remoteGridsquare.isBlank()) {

            double[] myGeo = GeoUtils.maidenheadToLatLon(PreferUtils.getMyGridsquare());
            double[] remoteGeo = GeoUtils.maidenheadToLatLon(remoteGridsquare);

            distance = GeoUtils.distance(myGeo[0], myGeo[1], remoteGeo[0], remoteGeo[1]);
            double bearing = GeoUtils.bearing(myGeo[0], myGeo[1], remoteGeo[0], remoteGeo[1]);
            qsoData.setDistance(String.format("%,.1f km", distance));
            qsoData.setBearing(String.format("%,.1f", bearing));
        }
        return distance;
    }

    /**
     * The form may hold "call;name" for who-is-next. Only the part before the first semicolon is
     * kept, e.g. "G4ABC;Bob" gives "G4ABC", and absent input gives null.
     */
    public static String getCallsignEvenWithWhoIsNext(String callsign) {

        String inputCall = ValidUtils.getIfPresent(callsign);

        return inputCall == null ? null : inputCall.split(";", 2)[0];
    }

    /**
     * Builds a QSO from the form fields. Start and end are both set to the same current UTC date
     * and time. The current logbook is found by name (default "Default"), and orElseThrow fails
     * with NoSuchElementException when no logbook has that name.
     */
    public static QSO transformLogData(LogData logData) {

        ZonedDateTime utcZoned = TimeUtils.getUTCZonedDateTime();
        LocalDate utcDate = utcZoned.toLocalDate();
        LocalTime utcTime = utcZoned.toLocalTime();
        Logbook currentLogbook;

        try {

            currentLogbook = Access.getLogbookAccess()
                    .findByName(PreferUtils.get("CURRENT_LOGBOOK_NAME", "Default"))
                    .orElseThrow();

        } catch (SQLException e) {

            throw new AppException(e);
        }
        QSO.Builder qsob = QSO.builder();

        qsob.call(getCallsignEvenWithWhoIsNext(logData.getCallsign()))
                .rstSent(ValidUtils.getIfPresent(logData.getSent()))
                .rstRcvd(ValidUtils.getIfPresent(logData.getReceived()))
                .name(ValidUtils.getIfPresent(logData.getName()))
                .comment(ValidUtils.getIfPresent(logData.getComment()))
                .qsoDateOff(utcDate)
                .timeOff(utcTime)
                .qsoDate(utcDate)
                .timeOn(utcTime)
                .qth(ValidUtils.getIfPresent(logData.getQth()))
                .country(ValidUtils.getIfPresent(logData.getCountry()))
                .band(ValidUtils.getIfPresent(logData.getBand()))
                .freq(ValidUtils.getIfPresent(String.format(Locale.ROOT, "%.6f", ValidUtils.getDouble(logData.getFrequency()))))
                .gridsquare(ValidUtils.getIfPresent(logData.getGridsquare()))
                .operator(ValidUtils.getIfPresent(logData.getOperatorCallsign()))
                .stationCallsign(PreferUtils.get("STATION_CALLSIGN"))
                .myName(PreferUtils.get("OPERATOR_NAME"))
                .myGridsquare(PreferUtils.getMyGridsquare());

        // The form profile picks the extra fields: 1 adds exchange serials and strings with the
        // logbook's profile and activity ids. Values 2 to 5 set the POTA, SOTA, WWFF or QOTA
        // programme with both references trimmed and only the profile id. Any other value adds
        // none of these.
        if (logData.getProfile() == 1) {

            qsob.srx(logData.getSrx())
                    .stx(logData.getStx())
                    .srxString(logData.getSrxString())
                    .stxString(logData.getStxString())
                    .profileId(currentLogbook.getProfileId())
                    .activityId(currentLogbook.getActivityId());

        } else if (logData.getProfile() == 2) {

            qsob.xotaId(Xota.POTA.getId())
                    .xotaRef(logData.getXotaRef().trim())
                    .myXotaRef(logData.getMyXotaRef().trim())
                    .profileId(currentLogbook.getProfileId());

        } else if (logData.getProfile() == 3) {

            qsob.xotaId(Xota.SOTA.getId())
                    .xotaRef(logData.getXotaRef().trim())
                    .myXotaRef(logData.getMyXotaRef().trim())
                    .profileId(currentLogbook.getProfileId());

        } else if (logData.getProfile() == 4) {

            qsob.xotaId(Xota.WWFF.getId())
                    .xotaRef(logData.getXotaRef().trim())
                    .myXotaRef(logData.getMyXotaRef().trim())
                    .profileId(currentLogbook.getProfileId());

        } else if (logData.getProfile() == 5) {

            qsob.xotaId(Xota.QOTA.getId())
                    .xotaRef(logData.getXotaRef().trim())
                    .myXotaRef(logData.getMyXotaRef().trim())
                    .profileId(currentLogbook.getProfileId());
        }

        // Power is only set when the form's power text is present; the number itself comes from
        // getTxPowerNumber.
        if (ValidUtils.getIfPresent(logData.getTxPower()) != null) {

            qsob.txPwr(logData.getTxPowerNumber());
        }

        // A mode entry can yield a mode, a submode or both, and each is set only when present.
        ModeSubmode modeSubmode = ModeUtils.getModeSubmode(logData.getMode());
        if (modeSubmode.hasMode()) {

            qsob.mode(modeSubmode.getMode());
        }

        if (modeSubmode.hasSubmode()) {

            qsob.subMode(modeSubmode.getSubmode());
        }

        try {

            // The lookup uses the raw form callsign, not the who-is-next-stripped one used for the
            // call field.
            Country country = COUNTRY_LOOKUP_SERVICE.lookupCountry(logData.getCallsign());
            if (country != null) {

                qsob.ituz(country.getItuZone())
                        .cqz(country.getCqZone())
                        .dxcc(country.getDxcc());

                // The looked-up country name is used only when the form's country field is
                // non-blank; otherwise the country stays as entered.
                if (ValidUtils.getIfPresent(logData.getCountry()) != null) {

                    qsob.country(country.getName());
                }
            }
        } catch (Exception e) {

            throw new AppException(e.getMessage(), e);
        }
        // Own-station country data is filled only when a station callsign preference exists.
        String stationCallsign = PreferUtils.get("STATION_CALLSIGN");
        if (stationCallsign != null) {

            try {

                Country country = COUNTRY_LOOKUP_SERVICE.lookupCountry(stationCallsign);

                qsob.myItuZone(country.getItuZone())
                        .myCqZone(country.getCqZone())
                        .myCountry(country.getName())
                        .myDxcc(country.getDxcc());

            } catch (Exception e) {

                throw new AppException(e.getMessage(), e);
            }
        }
        String myQth = PreferUtils.get("MY_QTH");
        if (myQth != null && !myQth.isBlank()) {

            qsob.myCity(myQth);
        }
        return qsob.build();
    }

    /**
     * Checks the form and collects one translated message per problem, each ended by a newline, so
     * several problems are reported together. Returns null when everything passes. An invalid
     * callsign stops the DXCC check, and the programme references are checked only for profiles 2
     * to 5.
     */
    public static String isValidLog(String callsign, String sent, String received, String freq, String mode,
                                    String gridsquare, int profileId, int xotaId, String xotaRef, String myXotaRef) {

        StringBuilder builder = new StringBuilder();
        callsign = getCallsignEvenWithWhoIsNext(callsign);
        if (ValidUtils.getIfPresent(callsign) == null || callsign.length() < 3
                || (!ValidFieldUtils.isValidCallsign(callsign))) {

            builder.append(I18NUtils.get("log.no_callsign")).append('\n');

        } else {

            // The callsign is rejected when its home DXCC is not positive, or when it has an
            // abroad prefix whose DXCC is not positive.
            CallsignData contact = handleCallsign(callsign);

            if (contact.getCallDxcc() <= 0 || contact.getAbroadPrefix() != null &&
                    contact.getAbroadDxcc() <= 0) {

                builder.append(MessageFormat.format(I18NUtils.get("log.no_dxcc"), callsign)).append('\n');
            }
        }

        // A null grid square is allowed; only a given one that fails validation is reported.
        if (gridsquare != null && !ValidUtils.isValidGridsquare(gridsquare)) {

            builder.append(I18NUtils.get("log.invalid_grid"));
            builder.append("\n");
        }

        if (!ValidUtils.isValidRST(sent)) {

            builder.append(I18NUtils.get("log.no_sent"));
            builder.append("\n");
        }

        if (!ValidUtils.isValidRST(received)) {

            builder.append(I18NUtils.get("log.no_received"));
            builder.append("\n");
        }

        if (ValidUtils.getIfPresent(freq) == null || freq.isBlank()) {

            builder.append(I18NUtils.get("log.no_freq"));
            builder.append("\n");

        } else {

            try {

                // A frequency that maps to no band is reported the same way as a missing one,
                // while an exception from the band lookup is only logged and adds no message.
                String band = ValidUtils.getBandFromFrequency(freq);

                if (band == null) {

                    builder.append(I18NUtils.get("log.no_freq"));
                    builder.append("\n");
                }
            } catch (AppException e) {

                LOGGER.error(e.getMessage(), e);
            }
        }

        if (ValidUtils.getIfPresent(mode) == null || mode.isBlank()) {

            builder.append(I18NUtils.get("log.no_mode"));
            builder.append("\n");
        }
        if (profileId == 2 || profileId == 3 || profileId == 4 || profileId == 5) {

            String result = isValidXota(Xota.getXota(xotaId), xotaRef, myXotaRef);

            if (result != null) {

                builder.append(result);
            }
        }
        return !builder.isEmpty() ? builder.toString() : null;
    }

    /**
     * Both the contact's reference and the user's own reference are checked against the same
     * programme. One message naming the programme is written if either fails.
     */
    private static String isValidXota(Xota xota, String xotaRef, String myXotaRef) {

        StringBuilder builder = new StringBuilder();
        boolean validXota = ValidUtils.isValidXota(xota, xotaRef);
        boolean validMyXota = ValidUtils.isValidXota(xota, myXotaRef);

        if (!validXota || !validMyXota) {

            builder.append(String.format(I18NUtils.get("log.invalid_xota"), xota.name()));
            builder.append("\n");
        }
        // With no failure the builder is empty and goes through getIfPresent, which the caller
        // compares with null.
        return ValidUtils.getIfPresent(builder.toString());
    }

    /**
     * Splits a typed callsign into who-is-next text, a condition suffix, a home call and an
     * optional operating-abroad prefix, and looks up a country for the call and for the prefix.
     * Returns null only for null input.
     */
    public static CallsignData handleCallsign(String callsign) {

        if (callsign == null) {

            return null;
        }

        // Check for occurrence of callsign + ";" + name
        int lookWhoIsNextIndex = callsign.indexOf(";");
        CallsignData callsignData;

        // The who-is-next part is split off only when the semicolon comes after at least three
        // characters; with an earlier semicolon the whole text is treated as the callsign.
        if (lookWhoIsNextIndex >= 3) {

            callsignData = new CallsignData(callsign.substring(0, lookWhoIsNextIndex));
            callsignData.setWhoIsNext(callsign.substring(lookWhoIsNextIndex + 1));
            callsign = callsign.substring(0, lookWhoIsNextIndex);

        } else {

            callsignData = new CallsignData(callsign);
        }

        String firstPart = null;
        String suffixPart = null;
        // The position of the last separator decides how the suffix is split off below.
        int index = callsign.lastIndexOf((char) 47);

        // Handles the QRP and QRO endings and any one-character suffix. Example: with nine
        // characters and the separator at index 7, the first seven characters form the call part
        // and the last character the suffix. The condition and suffix are recorded only when
        // CallsignData.Condition recognises that suffix.
        if (callsign.endsWith("/QRP") || callsign.endsWith("/QRO") || (index == callsign.length() - 2
                && callsign.length() >= 2)) {

            firstPart = callsign.substring(0, index);
            suffixPart = callsign.substring(index + 1);
            CallsignData.Condition c = CallsignData.Condition.fromSuffix(suffixPart);

            if (c != null) {

                callsignData.setCondition(c);
                callsignData.setSuffix(suffixPart);
            }

        } else if (index == callsign.length() - 3 && callsign.length() >= 3) {

            firstPart = callsign.substring(0, callsign.length() - 3);
            suffixPart = callsign.substring(callsign.length() - 2);
            CallsignData.Condition c = CallsignData.Condition.fromSuffix(suffixPart);

            if (c != null) {

                callsignData.setCondition(c);
                callsignData.setSuffix(suffixPart);
            }

        } else {

            firstPart = callsign;
        }

        // With no separator left, the whole first part is the home call and gets the only country
        // lookup.
        if (!firstPart.contains("/")) {

            callsignData.setCallsign(firstPart);
            Country country = CallsignUtils.lookupCountry(callsignData.getCallsign());

            if (country != null) {

                callsignData.setCallCountry(country.getName());
                callsignData.setCallDxcc(country.getDxcc());
                callsignData.setCallCode(country.getCode());
            }

        } else {

            // With a separator, the text before the first one is taken as the abroad prefix and
            // the text after it as the call. An empty call part returns early with no country
            // data.
            int preIndex = firstPart.indexOf((char) 47);
            String callPart = firstPart.substring(preIndex + 1);
            if (ValidUtils.getIfPresent(callPart) == null) {

                return callsignData;
            }

            callsignData.setCallsign(callPart);
            Country country = CallsignUtils.lookupCountry(callsignData.getCallsign());
            if (country != null) {

                callsignData.setCallCountry(country.getName());
                callsignData.setCallDxcc(country.getDxcc());
                callsignData.setCallCode(country.getCode());
            }
            callsignData.setAbroadPrefix(firstPart.substring(0, preIndex));
            country = CallsignUtils.lookupCountry(callsignData.getAbroadPrefix());
            if (country != null) {

                callsignData.setAbroadCountry(country.getName());
                callsignData.setAbroadDxcc(country.getDxcc());
                callsignData.setAbroadCode(country.getCode());
            }
        }
        return callsignData;
    }

    /**
     * Gathers recent activity figures from the repository into an ActivityContext, asks the
     * tracker which messages fit, and shows them in the log view's message area. Delivery is gated
     * by the INTELLI_MESSAGE preference, which defaults to true. The context is recorded as shown
     * after delivery whatever the preference, so the tracker's history keeps advancing.
     */
    public static void forEncouragementTrackerAfterQSOSaved(QSO qso, EncouragementTracker tracker, double distance) {

        MLRepositoryHelper helper = new MLRepositoryHelper();

        ActivityContext context = ActivityContext.builder()
                .qsosInLastHour(helper.countQSOsLastHour())
                .qsosToday(helper.countQSOsToday())
                .minutesSinceLastQSO(helper.calculateMinutes())
                .isContestMode(qso.getProfileId() == Profile.CONTEST.ordinal())
                .longDistance(helper.checkDxDistance(distance))
                .newDxcc(helper.getNewDxccName(qso.getDxcc()))
                .totalQSOs(helper.countTotalQSOs())
                .fromCurrentTime(LocalDateTime.now())
                .build();

        List<String> messages = tracker.checkForEncouragement(context);

        EncouragementDelivery.deliver(messages,
                () -> PreferUtils.getBool("INTELLI_MESSAGE", true),
                message -> ControllerRegistry.getInstance().getLogController()
                        .updateIntelliMessage(message, "star", false));

        tracker.recordMessageShown(context);
    }
}
