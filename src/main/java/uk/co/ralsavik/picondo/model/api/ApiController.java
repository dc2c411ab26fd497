package uk.co.ralsavik.picondo.model.api;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.entity.QSO;

/**
 * ApiController is responsible for initializing and managing the Picondo API.
 * 
 */
public class ApiController {

	/**
	 * Logger
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * API Manager
	 */
	private ApiManager apiManager;

	/**
	 * Is Controller running?
	 */
	private boolean running = false;

	/**
	 * Initialize the controller.
	 */
	public void initialize() {

		// Load configuration
		final ApiConfiguration apiConfig = loadApiConfiguration();

		// Enable API
		apiConfig.setEnabled(true);

		// Set port
		apiConfig.setPort(7373);

		// Initialize API management
		final QSORepository qsoRepository = getQSORepository();
		// The manager receives this configuration after it has been enabled and given port 7373.
		// ApiManager.initialize starts the server only when isEnabled is true.
		apiManager = new ApiManager(qsoRepository, apiConfig);

		// Start the API service
		apiManager.initialize();
		
		// ApiManager.start catches and logs startup exceptions itself, so the outcome is read back
		// from the server's running flag instead of from an exception.
		if (apiManager.isRunning()) {
			LOGGER.info("Picondo services started successfully");
		}
		else {
			LOGGER.error("Picondo services failed to start");
		}

		// Update running state
		setRunning(true);
	}

	/**
	 * Is the Controller running
	 * 
	 * @return true if running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Set running state
	 * 
	 * @param running true if running
	 */
	public void setRunning(final boolean running) {
		this.running = running;
	}

	/**
	 * Call the API to notify a QSO was logged
	 * 
	 * @param qso QSO
	 */
	public void onQSOLogged(final QSO qso) {
		// Notify API of new QSO
		if (apiManager != null) {
			// Until initialize has created the manager, logged QSOs are ignored.
			apiManager.notifyQSOLogged(qso);
		}
	}

	/**
	 * Shutdown Controller
	 */
	public void shutdown() {
		// Before initialize has run there is no manager, so shutdown does nothing and the running
		// flag is left unchanged.
		if (apiManager != null) {
			apiManager.stop();
			setRunning(false);
		}
	}

	/**
	 * Load API configuration
	 * 
	 * @return API Configuration
	 */
	private ApiConfiguration loadApiConfiguration() {

		return new ApiConfiguration();

	}

	/**
	 * Create the QSO repository
	 * 
	 * @return QSO Repository
	 */
	private QSORepository getQSORepository() {
		return new QSORepository();
	}
}
