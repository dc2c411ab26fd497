package uk.co.ralsavik.picondo.model.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FT8 Battle Royale statistics upload utility.
 * <p>
 * Sends messages to a server over UDP.
 */
public class BattleRoyaleUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Sends a UDP unicast message with the specified payload using the configured server and port.
     * The message will be sent asynchronously.
     *
     * @param message The message.
     */
    public static void sendUnicastMessage(final String message) {
        // Preferences are read on every call, so a changed server or port applies to the next
        // message.
        final String server = PreferUtils.get("BATTLE_ROYALE_SERVER", "203.0.113.10");
        final int port = PreferUtils.getInt("BATTLE_ROYALE_PORT", 2237);
        // If either check fails, the message is dropped without any log entry.
        if (ValidUtils.getIfPresent(server) != null && port > 0) {
            sendUnicastMessage(message, server, port);
        }
    }

    /**
     * Sends a UDP unicast message with the specified payload.
     * The message will be sent asynchronously.
     *
     * @param message        The message.
     * @param serverAddress  The host name or IP address of the server.
     * @param port           The port number.
     */
    private static void sendUnicastMessage(final String message, final String serverAddress, final int port) {
        // Each message gets its own virtual thread and socket, so the caller never waits on name
        // resolution or the send. Failures are only logged and never reach the caller.
        Thread.ofVirtual()
                .name("Picondo FT8 Battle Royale Thread")
                .start(() -> {
                    try (final DatagramSocket socket = new DatagramSocket()) {
                        // Resolve host
                        final InetAddress address = InetAddress.getByName(serverAddress);

                        // Convert message to bytes
                        final byte[] buffer = message.getBytes(StandardCharsets.UTF_8);

                        // Create UDP packet
                        final DatagramPacket packet = new DatagramPacket(buffer, buffer.length, address, port);

                        // Send packet
                        socket.send(packet);
                        // Host and port appear only at debug level.
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Message sent to {}:{}", serverAddress, port);
                        } else {
                            LOGGER.info("Sent");
                        }

                    } catch (final UnknownHostException e) {
                        // UnknownHostException is a subclass of IOException, so this catch must
                        // stay above the general one or the code will not compile.
                        LOGGER.error("Unknown host: {}", serverAddress);

                    } catch (final IOException e) {
                        LOGGER.error("IO error sending message: {}", e.getMessage());
                    }
                });
    }
}
