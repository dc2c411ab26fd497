/*
 * Resolves callsigns against QRZ through one session shared by all threads, and answers local
 * logbook and country questions about a callsign. Both lookupInQRZ variants run the lookup off the
 * calling thread and first obtain a session through authoriseSession when none is valid.
 * performCallsignLookup then queries with the session key and re-authenticates once if QRZ reports
 * a session timeout. authoriseSession decrypts the stored password with the APP_HASHCODE
 * preference and, after a rejected login, refuses the same credentials for five minutes. When QRZ
 * is not configured or unreachable, the callback variant draws a map marker from the fallback grid
 * square instead, while the future variant returns null.
 */
package uk.co.ralsavik.picondo.view.util;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import javafx.concurrent.Task;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.country.CountryLookup;
import uk.co.ralsavik.picondo.model.country.CountryLookupService;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Country;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.qrz.Callsign;
import uk.co.ralsavik.picondo.model.qrz.QRZClient;
import uk.co.ralsavik.picondo.model.qrz.QRZException;
import uk.co.ralsavik.picondo.model.qrz.QRZServiceManager;
import uk.co.ralsavik.picondo.model.qrz.Session;
import uk.co.ralsavik.picondo.model.util.CryptoUtils;
import uk.co.ralsavik.picondo.model.util.NetworkUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidFieldUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;

/**
 * Callsign lookup and QRZ integration utility class.
 * Handles QRZ.com authentication, callsign lookups, contact history, and country information.
 * The country lookup service is initialised lazily.
 *
 */
public class CallsignUtils {

	/**
	 * One service instance handles every login, lookup and session-cache invalidation.
	 */
	private static final QRZServiceManager qrzService                   = new QRZServiceManager();
	/**
	 * Created on the first call to lookupCountry or lookupCountryFlag and reused afterwards.
	 */
	private static CountryLookupService countryLookupService; // Lazy initialization

	/**
	 * volatile so a session stored by authoriseSession on one worker thread is seen by lookups on
	 * other threads that read it outside the lock.
	 */
	private static volatile Session qrzSession;

	private static final Logger LOGGER = LogManager.getLogger();

	// Re-login backoff: when QRZ rejects a login, do not re-authenticate
	// the same credentials for this long.
	private static final long LOGIN_RETRY_DELAY_MS = 300_000L; // 5 minutes
	/**
	 * Holds the username and encrypted password, joined by a colon, from the last rejected login;
	 * set to null after a successful login so the backoff no longer applies.
	 */
	private static String rejectedCredentials = null;
	private static long   loginRetryNotBefore  = 0L;

	private static void displayFallback(String inputCallsign, String maidenhead, String name) {
		// The marker is drawn only for a valid callsign with a six-character grid square that
		// passes the grid check, e.g. IO91wm; a four-character square such as IO91 draws nothing,
		// and no client is notified either way.
		if (ValidFieldUtils.isValidCallsign(inputCallsign) && (maidenhead != null) && (maidenhead.trim().length() == 6) && ValidUtils.isValidGridsquare(maidenhead)) {
			name = (ValidUtils.getIfPresent(name) != null ? ValidUtils.getIfPresent(name) : ""); // Default to blank at least if name is invalid
			ControllerRegistry.getInstance().getListController().drawTargetMarker(inputCallsign, ValidUtils.getIfPresent(maidenhead), name, null);
		}
	}

	public static void lookupInQRZ(QRZClient client, String inputCallsign, String maidenhead, String fallbackName) {

		// Callsigns shorter than three characters, or missing QRZ user or password preferences, go
		// straight to the fallback marker; a null callsign throws NullPointerException here.
		if ((inputCallsign.length() >= 3) && isQrzConfigured()) {

			// When QRZ is unreachable no task starts, so the client receives no qrzLookupResult
			// call.
			if (!NetworkUtils.isReachable(NetworkUtils.Remote.QRZ_XML)) {
				displayFallback(inputCallsign, maidenhead, fallbackName);
				return;
			}

			Task<Callsign> lookupTask = new Task<>() {
				@Override
				protected Callsign call() {
					if ((qrzSession == null) || (!qrzSession.isValid())) {
						// authoriseSession rechecks validity under its lock, so tasks racing here
						// log in only once.
						authoriseSession();
					}
					// Checked again because authoriseSession can return without setting a session
					// when credentials are absent.
					if ((qrzSession != null) && qrzSession.isValid()) {
						return performCallsignLookup(inputCallsign);
					} else {
						AppException re = new AppException("Failed to authorise QRZ session");
						LOGGER.error("Failed to authorise QRZ session", re);
						throw re;
					}
				}
			};

			// Task handlers run on the JavaFX application thread, so the client may update the UI
			// directly; success passes the callsign with a null error.
			lookupTask.setOnSucceeded(event -> {
				client.qrzLookupResult(lookupTask.getValue(), null);
			});
			lookupTask.setOnFailed(event -> {
				// Only the exception message reaches the client, paired with a null callsign.
				client.qrzLookupResult(null, lookupTask.getException().getMessage());
			});

			new Thread(lookupTask).start();
		} else {
			displayFallback(inputCallsign, maidenhead, fallbackName);
		}
	}

	private static boolean isQrzConfigured() {
		return (PreferUtils.get("QRZ_PASSWORD") != null &&
				PreferUtils.get("QRZ_USER") != null);
	}

	/**
	 * Returns null instead of a future when the callsign is under three characters or QRZ is not
	 * configured or unreachable, so callers must test for null.
	 */
	public static CompletableFuture<Callsign> lookupInQRZ(String inputCallsign) {
		if ((inputCallsign.length() >= 3) && isQrzConfigured()) {

			if (!NetworkUtils.isReachable(NetworkUtils.Remote.QRZ_XML)) {
				return null;
			}

			CompletableFuture<Callsign> future = new CompletableFuture<>();

			// Any exception from authorising or looking up, including AppException, completes the
			// future exceptionally rather than escaping the worker.
			Executors.newCachedThreadPool().submit(() -> {
				try {
					if ((qrzSession == null) || (!qrzSession.isValid())) {
						authoriseSession();
					}
					Callsign callsign = performCallsignLookup(inputCallsign);
					future.complete(callsign);
				} catch (Exception e) {
					future.completeExceptionally(e);
				}
				return future;
			});
			return future;
		}
		return null;
	}

	/** Maximum retry attempts after session timeout (1 = one re-auth attempt) */
	private static final int MAX_RETRY_ATTEMPTS = 1;

	/**
	 * Performs callsign lookup with automatic session re-authentication and retry on timeout.
	 * 
	 * <p>Attempts the lookup and only re-authenticates if a timeout error is received.
	 * 
	 * @param inputCallsign the callsign to lookup
	 * @return the Callsign result
	 * @throws AppException if lookup fails after retry attempts
	 */
	private static Callsign performCallsignLookup(String inputCallsign) throws AppException {
		Callsign callsign = null;
		int attempts = 0;

		// Trace: attempt 0 looks up; a timeout makes attempts 1, which is not above
		// MAX_RETRY_ATTEMPTS, so the code re-authenticates and loops; a second timeout makes
		// attempts 2 and throws. At most two lookups are made.
		while (attempts <= MAX_RETRY_ATTEMPTS) {
			try {
				callsign = qrzService.lookupCallsign(qrzSession.getSessionKey(), inputCallsign);
				break; // Success, exit retry loop
			} catch (QRZServiceManager.QRZSessionTimeoutException ste) {
				attempts++;
				if (attempts > MAX_RETRY_ATTEMPTS) {
					LOGGER.error("QRZ session timeout persists after re-authentication attempt");
					throw new AppException("QRZ session expired and re-authentication failed", ste);
				}

				LOGGER.warn("QRZ session timeout detected (attempt {}/{}), invalidating cache and re-authenticating...", attempts, MAX_RETRY_ATTEMPTS);

				// Invalidate the cached session before re-authenticating
				String qrzUsername = PreferUtils.get("QRZ_USER");
				// Clears the service's cached session for these credentials using the decrypted
				// password; any failure is only logged, so re-authentication still goes ahead.
				String qrzEncryptedPassword = PreferUtils.get("QRZ_PASSWORD");
				if ((qrzUsername != null) && (qrzEncryptedPassword != null)) {
					CryptoUtils cryptoUtils = new CryptoUtils();
					try {
						String qrzPassword = cryptoUtils.decrypt(qrzEncryptedPassword, PreferUtils.get("APP_HASHCODE"));
						qrzService.invalidateSession(qrzUsername, qrzPassword);
					} catch (Exception e) {
						LOGGER.warn("Failed to invalidate session cache: {}", e.getMessage());
					}
				}

				// Re-authenticate
				qrzSession = null;
				// qrzSession was cleared just above so the validity check at the top of
				// authoriseSession cannot skip the new login.
				authoriseSession();

				// authoriseSession may return without setting a session, so a missing or invalid
				// one ends the retry here.
				if ((qrzSession == null) || (!qrzSession.isValid())) {
					throw new AppException("Failed to re-authenticate QRZ session after timeout", ste);
				}

				LOGGER.info("QRZ session re-authenticated successfully, retrying lookup for {}", inputCallsign);
			} catch (QRZException | IOException e) {
				throw new AppException(String.format("Failed to lookup callsign %s in QRZ", inputCallsign), e);
			}
		}

		return callsign;
	}

	/**
	 * synchronized so only one thread logs in at a time; a thread that waited finds the new
	 * session at the validity check and returns without a second login.
	 */
	private static synchronized void authoriseSession() throws AppException {
		if (!isQrzConfigured()) { return; }
		if ((qrzSession != null) && (qrzSession.isValid())) { return; }
		CryptoUtils cryptoUtils = new CryptoUtils();
		String qrzUsername = PreferUtils.get("QRZ_USER");
		String qrzEncryptedPassword = PreferUtils.get("QRZ_PASSWORD");
		if ((qrzUsername == null) || (qrzEncryptedPassword == null)) { return; }

		// Keyed on the encrypted password, so saving a different password in settings changes the
		// key and lifts the backoff at once.
		String credentials = qrzUsername + ":" + qrzEncryptedPassword;

		// If this exact credential pair recently failed, don't retry until the backoff window expires
		if (credentials.equals(rejectedCredentials) && System.currentTimeMillis() < loginRetryNotBefore) {
			throw new AppException("QRZ login paused after a failed attempt. Please check your QRZ username and password in Settings.");
		}

		try {
			String qrzPassword = cryptoUtils.decrypt(qrzEncryptedPassword, PreferUtils.get("APP_HASHCODE"));
			qrzSession = qrzService.authenticate(qrzUsername, qrzPassword, App.APP_NAME);
			rejectedCredentials = null; // Clear backoff on success
			LOGGER.info("QRZ session authenticated successfully");
		} catch (QRZException ex) {
			// Rejected login — record backoff window to prevent an auto-retry loop
			rejectedCredentials = credentials;
			loginRetryNotBefore = System.currentTimeMillis() + LOGIN_RETRY_DELAY_MS;
			throw new AppException(ex.getMessage(), ex);
		} catch (Exception ex) {
			throw new AppException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns null for a null or short callsign or a failed query, keeping those cases distinct
	 * from a real count of 0.
	 */
	public static Integer lookupContactCount(String callsign) {
		if ((callsign != null) && (callsign.length() >= 3)) {
			int count;
	        try {
				List<QSO> qsos = Access.getQSOAccess().findByCallsign(callsign);
				count = qsos.size();
	        } catch (Exception ex) {
	            LOGGER.error(ex.getMessage(), ex);
	            return null;
	        }
	        return count;
		} else {
			if (callsign == null) {
	            LOGGER.error("Callsign was null");
			}
			return null;
		}
	}

	public static String lookupContactHistory(String callsign) {
		// A null callsign throws NullPointerException here; a callsign shorter than three
		// characters returns null.
		if (callsign.length() >= 3) {

			LocalDate date = null;

	        QSO qso;
	        try {
	        	qso = Access.getQSOAccess().findLatestByCallsign(callsign);
	        	if (qso != null) {
	        		date = qso.getQsoDate();
	        	}
	        } catch (Exception ex) {
	            LOGGER.error(ex.getMessage(), ex);
	            return null;
	        }

			// A matching QSO without a date is treated like no QSO and gets the first-contact
			// message.
			if ((qso != null) && (date != null)) {
				String mode = qso.getMode();
				String subMode = qso.getSubMode();
				String band   = qso.getBand();
				// The submode, when present, is shown in place of the mode.
				String displayMode = ((subMode != null) ? subMode : mode);

				// Today and yesterday are judged on the UTC calendar date, not local time.
				if (date.isEqual(LocalDate.now(ZoneOffset.UTC))) {
					return String.format(I18NUtils.get("log.last_qso_today"), callsign, band, displayMode);

				} else if (date.isEqual(LocalDate.now(ZoneOffset.UTC).minusDays(1))) {
					return String.format(I18NUtils.get("log.last_qso_yester"), callsign, band, displayMode);

				} else {
					// The date is supplied three times so the format string can use it in up to
					// three placeholders.
					return String.format(I18NUtils.get("log.last_qso"), callsign, band, displayMode, date, date, date);
				}
			} else {
				return String.format(I18NUtils.get("log.first_qso"), callsign);
			}
		} else {
			return null;
		}
	}

	/**
	 * Creates the CountryLookup on first use, then delegates to it.
	 */
	public static Country lookupCountry(String inputCallsign) {
		if (countryLookupService == null) {
			countryLookupService = new CountryLookup();
		}
		return countryLookupService.lookupCountry(inputCallsign);
	}




	public static String lookupCountryFlag(String country, String callsign) {
		if (countryLookupService == null) {
			countryLookupService = new CountryLookup();
		}
		return countryLookupService.getCountryFlag(country, callsign);
	}

}
