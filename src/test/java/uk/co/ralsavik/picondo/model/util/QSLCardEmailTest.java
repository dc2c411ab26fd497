/*
 * Sends a QSL card by e-mail through QSLCardUtils.addTextToImage with e-mail on, to a GreenMail
 * SMTP server on the loopback address, and checks both the message and the QSO's stored card
 * state. Before each test the database is set up, a QSO is stored, a blank 1650 by 1050 JPEG
 * template is written into the application folder, and the sender, operator name, SMTP login,
 * encrypted password, security mode and body text are put into preferences. Each test sets its own
 * SMTP host. The success path expects the subject, the named sender, the text part, a JPEG
 * attachment as wide as the template, and a qslCard of 2. An unreachable host must give
 * AppException and a qslCard of -1.
 */
package uk.co.ralsavik.picondo.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dao.DbTestData;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;

/**
 * A QSL card sent by e-mail, as the QSL card button does with e-mail on, to an SMTP server on
 * port 25 of the loopback address (security NONE).
 */
class QSLCardEmailTest {

    /**
     * The server's user has the same login and password that the preferences below hold, so
     * authentication with them succeeds.
     */
    @RegisterExtension
    static final GreenMailExtension SMTP = new GreenMailExtension(new ServerSetup(25, "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("g4tst@example.org", "g4tst", "mail-pw"));

    private QSO qso;

    @BeforeEach
    void setUp() throws Exception {
        DbTestData.setUpDatabase();
        qso = DbTestData.qso(DbTestData.call("K1")).build();
        Access.getQSOAccess().create(qso, DbTestData.logbook("Cards", Profile.GENERAL).getId());
        // Same size that QSLCardUtilsTest checks with is1650x1050; the application folder is
        // created first in case it doesn't exist.
        Path template = Files.createDirectories(DbPathUtils.getApplicationPath()).resolve("card-template.jpg");
        ImageIO.write(new BufferedImage(1650, 1050, BufferedImage.TYPE_INT_RGB), "jpg", template.toFile());
        // APP_HASHCODE must exist before the SMTP password is encrypted with it.
        PreferUtils.initialiseAppHashcode();
        PreferUtils.put("EMAIL_FROM", "g4tst@example.org");
        PreferUtils.put("OPERATOR_NAME", "Tess");
        PreferUtils.put("EMAIL_SMTP_USER", "g4tst");
        PreferUtils.put("EMAIL_SMTP_PASSWORD", new CryptoUtils().encrypt("mail-pw", PreferUtils.get("APP_HASHCODE")));
        // NONE matches the plain SMTP setup of the server above.
        PreferUtils.put("EMAIL_SECURITY", "NONE");
        PreferUtils.put("EMAIL_TEXT", "Tnx for the QSO");
    }

    @Test
    void cardIsMailedAsJpegAttachmentAndMarkedSent() throws Exception {
        PreferUtils.put("EMAIL_SMTP_HOST", "127.0.0.1");
        send();

        MimeMessage message = SMTP.getReceivedMessages()[0];
        assertEquals("QSL Card - G4TST to " + qso.getCall(), message.getSubject());
        assertEquals("Tess <g4tst@example.org>", message.getFrom()[0].toString());
        Multipart parts = (Multipart) message.getContent();
        assertEquals("Tnx for the QSO", parts.getBodyPart(0).getContent());
        BodyPart card = parts.getBodyPart(1);
        // Drops any parameters after the semicolon, such as a file name, so that only the media
        // type is compared.
        assertEquals("image/jpeg", card.getContentType().replaceFirst(";.*", ""));
        assertEquals(1650, ImageIO.read(card.getInputStream()).getWidth());
        // 2 is the qslCard value a successful send leaves; the failure test expects -1 instead.
        assertEquals(2, Access.getQSOAccess().findById(qso.getId()).orElseThrow().getQslCard());
    }

    @Test
    void unreachableServerIsAnErrorAndMarksTheCardFailed() throws Exception {
        PreferUtils.put("EMAIL_SMTP_HOST", "127.0.0.2");
        assertThrows(AppException.class, this::send);
        assertEquals(-1, Access.getQSOAccess().findById(qso.getId()).orElseThrow().getQslCard());
    }

    private void send() throws Exception {
        // true turns e-mail on. The address after the two callsigns fills the slot that
        // QSLCardUtilsTest leaves null, and the final path, which that test uses for its output
        // file, is null here.
        QSLCardUtils.addTextToImage(true, qso.getId(), "G4TST", qso.getCall(), "k1@example.org", "12:00",
                "01 May 2024", "14.074", "SSB", "57", "59", null);
    }
}
