/*
 * Emails a QSL card image to the other station over SMTP and records the outcome in the upload
 * tracking repository. Settings come from PreferUtils, and the method stops early if any are
 * missing. JavaMail properties are then built from the security mode, and a session is opened with
 * an authenticator that decrypts the stored password only when credentials are requested. A
 * multipart message with a text body and the image attachment is sent. The tracking status becomes
 * 2 on success, or -1 on a send failure before the error is rethrown as AppException.
 */
package uk.co.ralsavik.picondo.model.util;

import jakarta.mail.Authenticator;
import jakarta.mail.BodyPart;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.err.AppException;

public class EmailUtils {

	private static final Logger LOGGER;
	private static final String appHashcode;

	static {
		LOGGER = LogManager.getLogger();
		appHashcode = String.valueOf(App.class.getName().hashCode());
	}

	public static void sendQSOCardEmail(
			final long id,
			final String imagePath,
			final String myCallsign,
			final String otherCallsign,
			final String otherEmail) throws AppException {

		final String FROM_EMAIL = PreferUtils.get("EMAIL_FROM");
		final String SMTP_USERNAME = PreferUtils.get("EMAIL_SMTP_USER");
		final String SMTP_PASSWORD = PreferUtils.get("EMAIL_SMTP_PASSWORD");
		final String SMTP_HOST = PreferUtils.get("EMAIL_SMTP_HOST");
		final String SECURITY_TYPE = PreferUtils.get("EMAIL_SECURITY");

		// If any value is null, the method only logs and returns: nothing is sent, tracking is not
		// updated and the caller gets no exception.
		if (FROM_EMAIL == null
			|| SMTP_USERNAME == null
			|| SMTP_PASSWORD == null
			|| otherEmail == null
			|| SMTP_HOST == null
			|| SECURITY_TYPE == null) {
			LOGGER.error("Email settings are missing.");
			return;
		}

		Properties props = new Properties();
		props.put("mail.smtp.host", SMTP_HOST);

		// The mode match ignores case, so "starttls" selects port 587. Any unrecognised value
		// falls to the default branch, which behaves like NONE on port 25.
		switch (SECURITY_TYPE.toUpperCase()) {
			case "SSL_TLS" -> {
				String smtpPort = "465";
				props.put("mail.smtp.port", smtpPort);
				props.put("mail.smtp.auth", "true");
				props.put("mail.smtp.ssl.enable", "true");
				props.put("mail.smtp.ssl.trust", SMTP_HOST);
				LOGGER.info("Using SSL/TLS security on port {}", smtpPort);
			}
			case "STARTTLS" -> {
				String smtpPort = "587";
				props.put("mail.smtp.port", smtpPort);
				props.put("mail.smtp.auth", "true");
				props.put("mail.smtp.starttls.enable", "true");
				props.put("mail.smtp.starttls.required", "true");
				LOGGER.info("Using StartTLS security on port {}", smtpPort);
			}
			case "NONE" -> {
				String smtpPort = "25";
				props.put("mail.smtp.port", smtpPort);
				props.put("mail.smtp.auth", "true"); // still send credentials in plain
				LOGGER.info("Using no encryption on port {}", smtpPort);
				LOGGER.info("WARNING: Sending credentials in plain text!");
			}
			default -> {
				String smtpPort = "25";
				props.put("mail.smtp.port", smtpPort);
				props.put("mail.smtp.auth", "true"); // fallback
				LOGGER.info("Using no encryption on port {}", smtpPort);
				LOGGER.info("WARNING: Sending credentials in plain text!");
			}
		}

		Session session;
		// Every branch above sets mail.smtp.auth to "true", so the session is built with the
		// authenticator.
		if ("true".equals(props.getProperty("mail.smtp.auth"))) {
			session = Session.getInstance(props,
				new Authenticator() {
					// JavaMail calls this when the server asks for credentials. The password is
					// decrypted with the APP_HASHCODE preference as key. If decryption throws, the
					// error is logged and the password stays null.
					protected PasswordAuthentication getPasswordAuthentication() {
						CryptoUtils cryptoUtils = new CryptoUtils();
						String password = null;
						try {
							password = cryptoUtils.decrypt(SMTP_PASSWORD, PreferUtils.get("APP_HASHCODE"));
							cryptoUtils = null;
						} catch (Exception e) {
							LOGGER.error(e.getMessage(), e);
						}
						return new PasswordAuthentication(SMTP_USERNAME, password);
					}
				});
			LOGGER.info("SMTP Authentication: {} (FROM: {})", SMTP_USERNAME, FROM_EMAIL);
		} else {
			session = Session.getInstance(props);
		}

		try {
			MimeMessage message = new MimeMessage(session);

			final String myName = PreferUtils.get("OPERATOR_NAME");
			// With OPERATOR_NAME set, the sender gets a display name. That constructor can throw
			// UnsupportedEncodingException, an IOException handled by the failure path below.
			message.setFrom(
				myName == null ? new InternetAddress(FROM_EMAIL)
					: new InternetAddress(FROM_EMAIL, myName)
			);

			// InternetAddress.parse accepts a comma-separated list, so otherEmail may name several
			// recipients. A malformed address throws AddressException, a MessagingException.
			message.setRecipients(Message.RecipientType.TO,
				InternetAddress.parse(otherEmail));
			message.setSubject("QSL Card - " + myCallsign + " to " + otherCallsign);

			// Body
			Multipart multipart = new MimeMultipart();
			BodyPart textPart = new MimeBodyPart();
			textPart.setText(QSLCardUtils.getEmailText(myCallsign));
			multipart.addBodyPart(textPart);

			// Attachment
			MimeBodyPart attachmentPart = new MimeBodyPart();
			// An unreadable image file raises IOException here, before anything is sent.
			attachmentPart.attachFile(new File(imagePath));
			multipart.addBodyPart(attachmentPart);

			message.setContent(multipart);

			// Send email
			Transport.send(message);

			// Track card sent
			try {
				// Status 2 is written only after Transport.send has returned. Any repository error
				// is wrapped in AppException.
				Access.getQSOUploadTrackingRepository()
					.updateQslCard(id, 2, LocalDateTime.now(ZoneOffset.UTC));
			} catch (Exception e) {
				throw new AppException(e.getMessage(), e);
			}

			LOGGER.info("QSO card email sent successfully to: {}", otherEmail);
		} catch (MessagingException | IOException e) {
			LOGGER.error(e.getMessage(), e);
			// Status -1 is written before the send error is rethrown. If this update itself fails,
			// its error is thrown instead, and the original send error survives only in the log.
			try {
				Access.getQSOUploadTrackingRepository()
					.updateQslCard(id, -1, LocalDateTime.now(ZoneOffset.UTC));
			} catch (Exception error) {
				throw new AppException(error);
			}
			throw new AppException(e.getMessage(), e);
		}
	}
}
