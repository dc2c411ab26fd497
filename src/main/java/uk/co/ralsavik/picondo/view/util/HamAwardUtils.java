package uk.co.ralsavik.picondo.view.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * Utility class.
 */
public class HamAwardUtils {

	/**
	 * Send a UDP multicast message to the server.
	 *
	 * @param contactInfo the contact information to send
	 * @throws IOException declared for callers; failures are wrapped in an AppException
	 */
	public static void sendMulticastMessage(String contactInfo) throws IOException {
		// Check if HamAward is enabled
		if (!PreferUtils.getBool("HAMAWARD_ENABLED")) {
			// When disabled, no socket is opened and no address is resolved.
			return;
		}

		// Create a DatagramSocket
		try (DatagramSocket socket = new DatagramSocket()) {
			// Convert the message to bytes
			byte[] messageBytes = contactInfo.getBytes(StandardCharsets.UTF_8);

			// Get the multicast group address
			InetAddress group = InetAddress.getByName(PreferUtils.get("HAMAWARD_SERVER"));

			// Create a DatagramPacket
			DatagramPacket packet = new DatagramPacket(
					messageBytes,
					messageBytes.length,
					group,
					PreferUtils.getInt("HAMAWARD_PORT")
			);

			// Send the packet
			socket.send(packet);
		} catch (Exception e) {
			// Every failure is wrapped as AppException, including address lookup and preference
			// errors. The socket is already closed by try-with-resources when this is thrown.
			throw new AppException(e.getMessage(), e);
		}
	}

}
