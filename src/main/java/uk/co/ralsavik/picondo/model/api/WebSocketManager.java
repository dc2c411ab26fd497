/*
 * Tracks open Javalin WebSocket connections under generated ids, pushes QSOLoggedEvent objects to
 * each of them, and closes them all on demand. The id is kept both as the map key and as an
 * attribute on the connection, which is how removeClient finds the entry again.
 */
package uk.co.ralsavik.picondo.model.api;

import io.javalin.websocket.WsContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebSocketManager {
    
    private static final Logger LOGGER = LogManager.getLogger();
    
    private final Map<String, WsContext> clients = new ConcurrentHashMap<>();
    private final AtomicLong connectionCounter = new AtomicLong(0);

    public void addClient(final WsContext ctx) {
        // The counter only grows, so ids such as client-1 and client-2 are never reused after a
        // disconnect.
        String clientId = "client-" + connectionCounter.incrementAndGet();
        clients.put(clientId, ctx);
        ctx.attribute("clientId", clientId);
        LOGGER.info("WebSocket client connected: {} (Total clients: {})", clientId, clients.size());
    }

    public void removeClient(final WsContext ctx) {
        String clientId = ctx.attribute("clientId");
        // A context that never went through addClient has no clientId attribute and is ignored.
        if (clientId != null) {
            clients.remove(clientId);
            LOGGER.info("WebSocket client disconnected: {} (Total clients: {})", clientId, clients.size());
        }
    }

    public void broadcastQSOLogged(final QSOLoggedEvent event) {
        if (clients.isEmpty()) {
            return;
        }

        LOGGER.debug("Broadcasting QSO logged event to {} clients", clients.size());
        clients.values().forEach(ctx -> {
            // Each send has its own try, so a failing client is logged and the remaining clients
            // still receive the event.
            try {
                ctx.send(event);
            } catch (Exception e) {
                LOGGER.error("Error sending event to client", e);
            }
        });
    }

    public int getClientCount() {
        return clients.size();
    }

    public void closeAll() {
        LOGGER.info("Closing all WebSocket connections");
        clients.values().forEach(ctx -> {
            try {
                ctx.session.close();
            } catch (Exception e) {
                LOGGER.error("Error closing WebSocket connection", e);
            }
        });
        // The map is cleared after the loop, so contexts whose close threw are dropped as well.
        clients.clear();
    }
}
