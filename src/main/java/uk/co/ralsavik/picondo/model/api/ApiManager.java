package uk.co.ralsavik.picondo.model.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.QSO;

/**
 * Manages the API server lifecycle and provides integration points with the application.
 *
 */
public class ApiManager {
	
	/**
	 * Logger
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * API Configuration
	 */
	private final ApiConfiguration configuration;

	/**
	 * API Server
	 */
	private final ApiServer apiServer;

	/**
	 * Constructor
	 * 
	 * @param repository QSO repository
	 * @param configuration API configuration
	 */
	public ApiManager(final QSORepository repository, final ApiConfiguration configuration) {
		this.configuration = configuration;
		// The service and server are built once here. Restart reuses this same server instance and
		// configuration object.
		final ApiService apiService = new ApiServiceImpl(repository);
		this.apiServer = new ApiServer(configuration, apiService);
	}

	/**
	 * Initialize and optionally start the API server
	 */
	public void initialize() {
		if (configuration.isEnabled()) {
			// When disabled, nothing starts and isRunning stays false.
			start();
		}
	}

	/**
	 * Start the API server
	 */
	public void start() {
		try {
			// ApiServer.start throws ApiException on failure. It is logged and swallowed here so
			// callers carry on, and isRunning reports the outcome.
			apiServer.start();
			LOGGER.info("API Manager initialized successfully");
		} catch (Exception e) {
			LOGGER.error("Failed to start API server", e);
		}
	}

	/**
	 * Stop the API server
	 */
	public void stop() {
		apiServer.stop();
	}

	/**
	 * Check if the API server is running
	 * 
	 * @return true if running
	 */
	public boolean isRunning() {
		return apiServer.isRunning();
	}

	/**
	 * Notify that a QSO was logged (broadcasts to WebSocket clients)
	 * 
	 * @param qso QSO
	 */
	public void notifyQSOLogged(final QSO qso) {

		// Events are broadcast only while the server runs; otherwise they are dropped without
		// logging.
		if (!isRunning()) {
			return;
		}

		// A conversion error, such as a non-numeric frequency string or a profile id outside the
		// Profile values, is logged and no event is sent. Missing serial numbers become 0.
		try {
			// Convert to API QSO
			final QSOData apiQso = new QSOData(qso.getCall(), qso.getQsoDate(), qso.getTimeOn(), Double.parseDouble(qso.getFreq()),
					qso.getMode(), qso.getRstRcvd(), qso.getRstSent(), qso.getSrx() != null ? qso.getSrx() : 0,
					qso.getStx() != null ? qso.getStx() : 0, qso.getSrxString(), qso.getStxString(), qso.getXotaRef(),
					qso.getMyXotaRef(), Profile.values()[qso.getProfileId()].name());

			// Create event and broadcast
			final QSOLoggedEvent event = new QSOLoggedEvent(apiQso);
			apiServer.broadcastQSOLogged(event);

			LOGGER.debug("Broadcasted QSO logged event for {}", qso.getCall());
		} catch (Exception e) {
			LOGGER.error("Error broadcasting QSO logged event", e);
		}
	}

	/**
	 * Get number of connected WebSocket clients
	 * 
	 * @return number of clients
	 */
	public int getConnectedClients() {
		return apiServer.getConnectedClients();
	}

	/**
	 * Get the current configuration
	 * 
	 * @return ApiConfiguration
	 */
	public ApiConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Restart the API server with updated configuration
	 */
	public void restart() {
		// Stop only logs a warning if the server is not running. The server starts again only if
		// the configuration is still enabled.
		stop();
		if (configuration.isEnabled()) {
			start();
		}
	}
}
