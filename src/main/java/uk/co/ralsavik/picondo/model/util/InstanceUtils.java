/*
 * Guards a single instance with a loopback TCP port. registerInstance binds the port and starts a
 * listener thread. A second instance, finding the port taken, calls sendToRunningInstance instead,
 * and cleanup closes the socket to end the listener. Each connection carries one line, which goes
 * to whatever handler is set at that moment.
 */
package uk.co.ralsavik.picondo.model.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps the program to one instance. The first one owns a server socket on the loopback port;
 * a later one finds the port taken, sends its message as one line, and leaves. Messages reach
 * the owner's handler on the JavaFX thread.
 */
public class InstanceUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private final int port;
    private ServerSocket serverSocket;
    /**
     * Volatile because the application thread sets it and the listener thread reads it.
     */
    private volatile Consumer<String> messageHandler;

    public InstanceUtils(int port) {
        this.port = port;
    }

    /**
     * @return false when another instance already owns the port
     */
    public boolean registerInstance() {
        try {
            // A backlog of 10 waiting connections; any bind failure, not only a port already in
            // use, returns false.
            serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return false;
        }
        // A virtual thread blocks cheaply in accept, and as a daemon it does not hold the program
        // open at exit.
        Thread.ofVirtual().name("instance-listener").start(this::listen);
        return true;
    }

    private void listen() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept();
                 BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String message = reader.readLine();
                // Read once into a local, so the null check and the later call use the same
                // handler; a message arriving while no handler is set is dropped.
                Consumer<String> handler = messageHandler;
                if (message != null && handler != null) {
                    Platform.runLater(() -> handler.accept(message));
                }
            } catch (IOException e) {
                // Closing the socket in cleanup makes accept throw; the closed check keeps that
                // expected case out of the log, and the loop then ends.
                if (!serverSocket.isClosed()) {
                    LOGGER.warn("Instance listener: {}", e.getMessage());
                }
            }
        }
    }

    public void sendToRunningInstance(String message) {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
             PrintWriter writer = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            writer.println(message);
        } catch (IOException e) {
            LOGGER.error("Cannot reach the running instance on port {}", port, e);
        }
    }

    public void setMessageHandler(Consumer<String> messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void cleanup() {
        try {
            // Null when registerInstance was never called or failed to bind.
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot close the instance port: {}", e.getMessage());
        }
    }
}
