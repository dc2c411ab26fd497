/*
 * Runs the HTTP and WebSocket side of the API. Start builds a Javalin app whose before-handlers
 * screen each request by IP blocklist, rate limit and API key. The query routes then turn path and
 * query parameters into ApiService calls and wrap the results as ApiQueryResponse JSON. Failed key
 * checks feed FailedAuthTracker, which can push an IP onto the IpBlocklist. The running flag gates
 * start, stop and broadcasting. A stopped server can be started again because stop marks the
 * blocklist for replacement.
 */
package uk.co.ralsavik.picondo.model.api;

import io.javalin.Javalin;
import io.javalin.config.JavalinConfig;
import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.HttpStatus;
import io.javalin.http.UnauthorizedResponse;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.util.ValidUtils;

/**
 * HTTP API server using Javalin with WebSocket support and security features.
 *
 */
public class ApiServer {
	
	/**
	 * Logger
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * API Configuration
	 */
	private final ApiConfiguration configuration;

	/**
	 * API Service
	 */
	private final ApiService apiService;

	/**
	 * WebSocket Manager
	 */
	private final WebSocketManager webSocketManager;

	/**
	 * Rate Limiter
	 */
	private final RateLimiter rateLimiter;

	/**
	 * IP Blocklist
	 */
	private IpBlocklist ipBlocklist;

	/**
	 * Has the IP blocklist been shut down by stop?
	 */
	private boolean ipBlocklistShutdown = false;

	/**
	 * Failed Auth Tracker
	 */
	private final FailedAuthTracker failedAuthTracker;

	/**
	 * Javalin app (server)
	 */
	private Javalin app;

	/**
	 * Is running?
	 */
	private boolean running = false;

	/**
	 * Constructor
	 * 
	 * @param configuration API configuration
	 * @param apiService API service
	 */
	public ApiServer(final ApiConfiguration configuration, final ApiService apiService) {
		this.configuration = configuration;
		this.apiService = apiService;
		this.webSocketManager = new WebSocketManager();
		// The rate limiter and failure tracker get their limits once, at construction, while the
		// route handlers read the configuration on every request.
		this.rateLimiter = new RateLimiter(configuration.getRateLimitMaxRequests(), configuration.getRateLimitWindow());
		this.ipBlocklist = new IpBlocklist();
		this.failedAuthTracker = new FailedAuthTracker(configuration.getMaxFailedAuthAttempts(),
				configuration.getFailedAuthWindowSeconds());
	}

	/**
	 * Start the API server
	 */
	public void start() {
		// A second start only logs a warning and does not create another Javalin app over the
		// first.
		if (running) {
			LOGGER.warn("API server is already running");
			return;
		}

		// When disabled, start returns without error and running stays false, so isRunning reports
		// the server as down.
		if (!configuration.isEnabled()) {
			LOGGER.info("API server is disabled in configuration");
			return;
		}

		try {
			// Stop shuts the blocklist down, so a start after stop swaps in a new IpBlocklist
			// instead of reusing the shut-down one.
			if (ipBlocklistShutdown) {
				ipBlocklist = new IpBlocklist();
				ipBlocklistShutdown = false;
			}
			// All before-handlers and routes are registered inside this callback, and the
			// before-handlers run in the order configureRoutes adds them.
			app = Javalin.create(config -> {
				config.startup.showJavalinBanner = false;
				config.http.defaultContentType = "application/json";

				// CORS: only allow requests from configured origin
				config.bundledPlugins.enableCors(cors -> cors.addRule(it -> {
					// The single allowed host is built from the bind address and port; for
					// example, bind address A and port 7373 give "A:7373".
					it.allowHost(configuration.getBindAddress() + ":" + configuration.getPort());
				}));

				configureRoutes(config);
			});

			// If binding throws here, running stays false and the catch below reports the failure.
			app.start(configuration.getBindAddress(), configuration.getPort());
			running = true;
			LOGGER.info("Picondo API server started on {}:{}", configuration.getBindAddress(), configuration.getPort());
			LOGGER.info("Rate limiting: {} (max {} requests per {})",
					configuration.isRateLimitEnabled() ? "enabled" : "disabled", configuration.getRateLimitMaxRequests(),
					configuration.getRateLimitWindow());
			LOGGER.info("IP blocking: {}", configuration.isIpBlockingEnabled() ? "enabled" : "disabled");
		} catch (Exception e) {
			LOGGER.error("Failed to start API server", e);
			// The failure is rethrown as ApiException so the caller sees it; ApiManager.start
			// catches it and logs it.
			throw new ApiException("Failed to start API server", e);
		}
	}

	/**
	 * Stop the API server
	 */
	public void stop() {
		// Stopping a server that was never started, or is already stopped, only logs a warning, so
		// calling stop twice does no harm.
		if (!running) {
			LOGGER.warn("API server is not running");
			return;
		}

		try {
			// Open WebSocket clients are closed first. The blocklist is then shut down and flagged
			// for replacement, and only after that does the Javalin app stop.
			webSocketManager.closeAll();
			ipBlocklist.shutdown();
			ipBlocklistShutdown = true;
			if (app != null) {
				app.stop();
			}
			// If any step above throws, running stays true and the catch only logs, so a later
			// stop will try the whole sequence again.
			running = false;
			LOGGER.info("Picondo API server stopped");
		} catch (Exception e) {
			LOGGER.error("Error stopping API server", e);
		}
	}

	/**
	 * Is the server running
	 * 
	 * @return boolean true if running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Broadcast QSO logged event
	 * 
	 * @param event QSOLoggedEvent
	 */
	public void broadcastQSOLogged(final QSOLoggedEvent event) {
		// Events that arrive while the server is stopped are dropped without error.
		if (!running) {
			return;
		}
		webSocketManager.broadcastQSOLogged(event);
	}

	/**
	 * Get connected clients
	 * 
	 * @return int connected count
	 */
	public int getConnectedClients() {
		return webSocketManager.getClientCount();
	}

	/**
	 * Configure API routes and WebSocket endpoints
	 * 
	 * @param config JavalinConfig
	 */
	private void configureRoutes(final JavalinConfig config) {
		// IP blocking check
		if (configuration.isIpBlockingEnabled()) {
			// This handler is registered first, so a blocked IP gets a 403 on every path,
			// /api/health included, before logging, rate limiting or key checks run.
			config.routes.before(ctx -> {
				final String ip = getClientIp(ctx);
				if (ipBlocklist.isBlocked(ip)) {
					LOGGER.warn("Blocked IP attempted access: {}", ip);
					ctx.status(HttpStatus.FORBIDDEN);
					ctx.json(ApiQueryResponse.error("Access denied: " + ipBlocklist.getBlockReason(ip)));
					// This stops the later before-handlers and the endpoint handler from running
					// for this request.
					ctx.skipRemainingHandlers();
				}
			});
		}

		// Request logging middleware
		if (configuration.isLogRequests()) {
			// This runs after the IP check, so a request refused by the blocklist is not logged
			// here.
			config.routes.before(ctx -> LOGGER.debug("API Request: {} {} from {}", ctx.method(), ctx.path(), getClientIp(ctx)));
		}

		// Rate limiting - apply to all /api/* routes
		if (configuration.isRateLimitEnabled()) {
			config.routes.before("/api/*", ctx -> {
				final String identifier = getClientIp(ctx);
				if (!rateLimiter.allowRequest(identifier)) {
					ctx.status(HttpStatus.TOO_MANY_REQUESTS);
					ctx.header("X-RateLimit-Limit", String.valueOf(configuration.getRateLimitMaxRequests()));
					ctx.header("X-RateLimit-Remaining", "0");
					ctx.header("Retry-After", String.valueOf(rateLimiter.getTimeUntilReset(identifier).getSeconds()));
					ctx.json(ApiQueryResponse.error("Rate limit exceeded. Please try again later."));
					ctx.skipRemainingHandlers();
					return;
				}
				// Add rate limit headers for successful requests
				ctx.header("X-RateLimit-Limit", String.valueOf(configuration.getRateLimitMaxRequests()));
				// The remaining count is read after allowRequest has already counted this request.
				ctx.header("X-RateLimit-Remaining", String.valueOf(rateLimiter.getRemainingRequests(identifier)));
			});
		}

		// API key validation - apply to all /api/* routes
		if (configuration.isRequireApiKey()) {
			// This check runs after the rate limiter, so requests with a bad key still use up the
			// caller's allowance.
			config.routes.before("/api/*", ctx -> {
				// Skip health check
				if (ctx.path().equals("/api/health")) {
					return;
				}

				// The X-API-Key header takes precedence; the apiKey query parameter is read only
				// when the header is absent.
				String apiKey = ctx.header("X-API-Key");
				if (apiKey == null) {
					apiKey = ctx.queryParam("apiKey");
				}

				// A missing or non-matching key ends the request with a 401 through
				// handleFailedAuth.
				if (!isValidApiKey(apiKey)) {
					handleFailedAuth(ctx);
				}
			});
		}

		// WebSocket IP blocking and API key validation
		if (configuration.isIpBlockingEnabled() || configuration.isRequireApiKey()) {
			// These checks run before the /api/events upgrade. Only the apiKey query parameter is
			// read here, not the header, and the rate limiter is not consulted.
			config.routes.wsBeforeUpgrade("/api/events", ctx -> {
				final String ip = getClientIp(ctx);

				// Check IP blocklist
				if (configuration.isIpBlockingEnabled() && ipBlocklist.isBlocked(ip)) {
					LOGGER.warn("Blocked IP attempted WebSocket connection: {}", ip);
					// Throwing ForbiddenResponse rejects the upgrade with a 403 before any
					// WebSocket handler runs.
					throw new ForbiddenResponse("Access denied");
				}

				// Check API key
				if (configuration.isRequireApiKey()) {
					final String apiKey = ctx.queryParam("apiKey");
					if (!isValidApiKey(apiKey)) {
						LOGGER.warn("Invalid API key for WebSocket from IP: {}", ip);
						// The failure is counted before the 401 is thrown, so rejected upgrades
						// can still get the IP blocked.
						handleFailedAuthWebSocket(ip);
						throw new UnauthorizedResponse("Invalid API key");
					}
				}
			});
		}

		// Health check endpoint
		config.routes.get("/api/health", ctx -> ctx.json(Map.of("status", "ok", "version", "1.0.13",
				"connectedClients", webSocketManager.getClientCount(), "security",
				Map.of("rateLimitEnabled", configuration.isRateLimitEnabled(), "ipBlockingEnabled",
						configuration.isIpBlockingEnabled(), "authRequired", configuration.isRequireApiKey()))));

		// Query endpoints
		config.routes.get("/api/qsos/callsign/{callsign}", this::handleFindByCallsign);
		// Here the start date is a path segment and the end date is an optional query parameter,
		// while the other query routes take both dates as query parameters.
		config.routes.get("/api/qsos/date/{startDate}", this::handleFindByStartDate);
		config.routes.get("/api/qsos/mode/{mode}", this::handleFindByMode);
		config.routes.get("/api/qsos/band/{band}", this::handleFindByBand);

		// WebSocket endpoint
		config.routes.ws("/api/events", ws -> {
			// Each client is registered with webSocketManager, which broadcastQSOLogged uses to
			// reach it; both close and error remove it again.
			ws.onConnect(ctx -> {
				webSocketManager.addClient(ctx);
				LOGGER.debug("WebSocket client connected");
			});
			ws.onClose(webSocketManager::removeClient);
			ws.onError(ctx -> {
				LOGGER.error("WebSocket error", ctx.error());
				webSocketManager.removeClient(ctx);
			});
		});

		// Exception handling
		config.routes.exception(ApiException.class, (e, ctx) -> {
			// An ApiException, thrown for bad input and for wrapped repository failures, becomes a
			// 400 carrying its own message.
			LOGGER.error("API exception", e);
			ctx.status(HttpStatus.BAD_REQUEST);
			ctx.json(ApiQueryResponse.error(e.getMessage()));
		});

		// Any other exception gets a 500 with a fixed message, and the details go only to the log.
		config.routes.exception(Exception.class, (e, ctx) -> {
			LOGGER.error("Unexpected error", e);
			ctx.status(HttpStatus.INTERNAL_SERVER_ERROR);
			ctx.json(ApiQueryResponse.error("Internal server error"));
		});
	}

	/**
	 * Handle failed authentication attempt
	 * 
	 * @param ctx Context
	 */
	private void handleFailedAuth(final Context ctx) {
		final String ip = getClientIp(ctx);

		// Failures are counted only while IP blocking is on; with it off, the caller just gets the
		// 401 below.
		if (configuration.isIpBlockingEnabled()) {
			final boolean shouldBlock = failedAuthTracker.recordFailure(ip);
			// Once recordFailure reports the limit reached, the IP is blocked for the configured
			// minutes and its count is cleared, so counting restarts from zero when the block
			// ends. For example, with a limit of 5, the fifth failure within the window blocks the
			// IP.
			if (shouldBlock) {
				ipBlocklist.blockIp(ip, configuration.getBlockDurationMinutes(), "Too many failed authentication attempts");
				failedAuthTracker.clearFailures(ip);
			}
		}

		ctx.status(HttpStatus.UNAUTHORIZED);
		ctx.json(ApiQueryResponse.error("Invalid or missing API key"));
		ctx.skipRemainingHandlers();
	}

	/**
	 * Handle failed WebSocket authentication
	 * 
	 * @param ip String
	 */
	private void handleFailedAuthWebSocket(final String ip) {
		// This counts and blocks in the same way as handleFailedAuth but writes no response,
		// because the upgrade handler rejects the connection by throwing.
		if (configuration.isIpBlockingEnabled()) {
			final boolean shouldBlock = failedAuthTracker.recordFailure(ip);
			if (shouldBlock) {
				ipBlocklist.blockIp(ip, configuration.getBlockDurationMinutes(),
						"Too many failed WebSocket authentication attempts");
				failedAuthTracker.clearFailures(ip);
			}
		}
	}

	/**
	 * Validate API key
	 * 
	 * @param apiKey String
	 * 
	 * @return boolean true == valid
	 */
	private boolean isValidApiKey(final String apiKey) {
		// The comparison is exact and case-sensitive, and a null key never matches.
		return apiKey != null && apiKey.equals(configuration.getApiKey());
	}

	/**
	 * Get client IP from context
	 * 
	 * @param ctx Context
	 * 
	 * @return String IP
	 */
	private String getClientIp(final Context ctx) {
		// All rate limiting, failure counting and blocking are keyed on this string.
		return ctx.ip();
	}

	/* ========== Query Handlers ========== */

	private LocalDate handleDate(final Context ctx, final String param) {
		// Returns null when the parameter is absent or ValidUtils.getIfPresent yields null. Text
		// that is present but not an ISO date throws ApiException, which is answered as a 400.
		final String dateStr = ctx.queryParam(param);
		LocalDate date = null;
		try {
			if (ValidUtils.getIfPresent(dateStr) != null) {
				date = LocalDate.parse(dateStr);
			}
		} catch (DateTimeParseException e) {
			throw new ApiException("Invalid date format. Use ISO format: YYYY-MM-DD");
		}
		return date;
	}

	/**
	 * Path values are passed on as given; ApiServiceImpl rejects blank values and normalises case.
	 */
	private void handleFindByCallsign(final Context ctx) {
		final String callsign = ctx.pathParam("callsign");
		final LocalDate startDate = handleDate(ctx, "startDate");
		final LocalDate endDate = handleDate(ctx, "endDate");

		final List<QSOData> qsos = apiService.findByCallsign(callsign, startDate, endDate);
		ctx.json(ApiQueryResponse.success(qsos));
	}

	private void handleFindByStartDate(final Context ctx) {
		final String startDateStr = ctx.pathParam("startDate");
		final LocalDate endDate = handleDate(ctx, "endDate");
		LocalDate startDate = null;

		try {
			if (ValidUtils.getIfPresent(startDateStr) != null) {
				startDate = LocalDate.parse(startDateStr);
			}
		} catch (DateTimeParseException e) {
			throw new ApiException("Invalid date format. Use ISO format: YYYY-MM-DD");
		}

		// If the path segment gives no start date, null reaches the service, which rejects it.
		final List<QSOData> qsos = apiService.findByStartDate(startDate, endDate);
		ctx.json(ApiQueryResponse.success(qsos));
	}

	private void handleFindByMode(final Context ctx) {
		final String mode = ctx.pathParam("mode");
		final LocalDate startDate = handleDate(ctx, "startDate");
		final LocalDate endDate = handleDate(ctx, "endDate");

		final List<QSOData> qsos = apiService.findByMode(mode, startDate, endDate);
		ctx.json(ApiQueryResponse.success(qsos));
	}

	private void handleFindByBand(final Context ctx) {
		final String band = ctx.pathParam("band");
		final LocalDate startDate = handleDate(ctx, "startDate");
		final LocalDate endDate = handleDate(ctx, "endDate");

		// The band is handed over unchanged, and the lowercasing happens in ApiServiceImpl.
		final List<QSOData> qsos = apiService.findByBand(band, startDate, endDate);
		ctx.json(ApiQueryResponse.success(qsos));
	}
}
