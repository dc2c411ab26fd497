/*
 * Renders a QSL card by copying the saved template into an RGB image and laying a translucent
 * rounded panel over its lower part. It then draws the station callsigns, a six-column QSO table
 * and two footer lines through drawText, which places each text at a column's left edge and
 * shrinks its font to fit. The card then goes either to a JPEG file or, in email mode, to a
 * temporary JPEG handed to EmailUtils and deleted afterwards. getTemplatePath ties the template to
 * the application folder, so qslCardImageExists and addTextToImage always look at the same file.
 * All drawing positions assume the 1650x1050 size that is1650x1050 checks.
 */
package uk.co.ralsavik.picondo.model.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * Draws the details of a QSO on the QSL card template and saves or emails the card. The template
 * is the 1650x1050 JPEG copied to the application folder in the QSL card settings.
 */
public class QSLCardUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Name of the template inside the application folder; getTemplatePath joins the two.
     */
    private static final String TEMPLATE_NAME = "card-template.jpg";
    /**
     * Required card size; the panel and column positions below are laid out for it.
     */
    private static final int CARD_WIDTH = 1650;
    private static final int CARD_HEIGHT = 1050;

    /**
     * Left edge of each column of the QSO table: date, time, frequency, mode, RST sent and RST
     * received. A text wider than its column, up to the next column or the right edge of the panel,
     * is drawn in a smaller font.
     */
    private static final int[] COLUMNS = { 110, 410, 590, 960, 1230, 1400 };
    /**
     * Right limit for a text that may run to the last column, 20 pixels inside the panel's right
     * edge at 1575.
     */
    private static final int RIGHT_EDGE = 1555;
    /**
     * Space kept before the next column: a text that must stop before column end may reach
     * COLUMNS[end] minus 20.
     */
    private static final int COLUMN_GAP = 20;
    /**
     * Index i names the column at COLUMNS[i] and must match the order of the values array in
     * addTextToImage.
     */
    private static final String[] HEADINGS = { "Date", "Time (UTC)", "Frequency", "Mode", "RST Sent", "RST Rcvd" };

    private static final Font CALLSIGN_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 72);
    private static final Font TO_RADIO_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 52);
    private static final Font HEADING_FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 30);
    private static final Font VALUE_FONT = new Font(Font.SANS_SERIF, Font.BOLD, 40);
    private static final Font CUSTOM_FONT = new Font(Font.SANS_SERIF, Font.ITALIC, 34);

    /**
     * Get the text of the QSL card email: the EMAIL_TEXT preference, or a default signed with the
     * callsign while none is saved.
     *
     * @param myCallsign station callsign
     * @return email text
     */
    public static String getEmailText(String myCallsign) {
        // Any non-null preference is returned as it is; only null falls back to the default text.
        final String text = PreferUtils.get("EMAIL_TEXT");
        if (text != null) {
            return text;
        }
        // The localised default is a format string filled with the callsign; a null callsign
        // becomes an empty string rather than "null".
        return String.format(I18NUtils.get("qslcard.default_email_text"), Objects.toString(myCallsign, ""));
    }

    /**
     * @return true when a card template has been chosen
     */
    public static boolean qslCardImageExists() {
        return Files.exists(getTemplatePath());
    }

    /**
     * Check the size of a card image
     *
     * @param path image file
     * @return true when the image is 1650 pixels wide and 1050 high; false for other sizes and for
     *         files that are not images
     * @throws IOException when the file cannot be read
     */
    public static boolean is1650x1050(String path) throws IOException {
        // ImageIO.read returns null when no reader recognises the file, which the next line turns
        // into false rather than an exception.
        final BufferedImage image = ImageIO.read(new File(path));
        return image != null && image.getWidth() == CARD_WIDTH && image.getHeight() == CARD_HEIGHT;
    }

    /**
     * Draw a QSO on the card template. The card is written to targetPath, or in email mode it is
     * emailed to address and the temporary image is deleted afterwards.
     *
     * @param email true to email the card
     * @param qsoId id of the QSO, whose QSL card status is recorded in email mode
     * @param myCallsign station callsign
     * @param callsign callsign of the other station
     * @param address email address of the other station (email mode)
     * @param time time of the QSO, "HH:mm"
     * @param date date of the QSO, "dd MMM yyyy"
     * @param freq frequency in MHz
     * @param mode mode
     * @param received RST received
     * @param sent RST sent
     * @param targetPath JPEG file to write (not email mode)
     * @throws IOException when the template cannot be read or the card cannot be written
     */
    public static void addTextToImage(boolean email, Long qsoId, String myCallsign, String callsign, String address,
            String time, String date, String freq, String mode, String received, String sent, String targetPath)
            throws IOException {

        // Same null case as in is1650x1050, but here a file that is no image is reported as an
        // IOException.
        final BufferedImage template = ImageIO.read(getTemplatePath().toFile());
        if (template == null) {
            throw new IOException("The QSL card template is not a readable image");
        }

        // JPEG has no alpha channel, so the card is drawn on an RGB copy of the template.
        final BufferedImage card = new BufferedImage(template.getWidth(), template.getHeight(), BufferedImage.TYPE_INT_RGB);
        // g draws onto the copy; the template image itself is left untouched.
        final Graphics2D g = card.createGraphics();
        g.drawImage(template, 0, 0, null);
        // Smooths both the text and the rounded edge of the panel.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // A light panel across the lower part of the card keeps the text readable on any picture.
        g.setColor(new Color(255, 255, 255, 210));
        // White at alpha 210 of 255 lets the picture show faintly; the panel spans x 75 to 1575
        // and y 600 to 1000, so every baseline below (690, 780, 840, 930) falls inside it.
        g.fillRoundRect(75, 600, 1500, 400, 30, 30);

        g.setColor(Color.BLACK);
        // The station callsign may use columns 0 and 1, from 110 to 570, so up to 460 pixels at
        // size 72 before shrinking.
        drawText(g, CALLSIGN_FONT, myCallsign, 0, 2, 690);
        // The other callsign starts at column 2 and may run to RIGHT_EDGE, giving it 1555 minus
        // 590, 965 pixels.
        drawText(g, TO_RADIO_FONT, "To Radio " + Objects.toString(callsign, ""), 2, COLUMNS.length, 690);

        // Same order as HEADINGS; a null date, time, mode or RST leaves its cell blank, since
        // drawText skips null.
        final String[] values = { date, time, freq + " MHz", mode, sent, received };
        for (int i = 0; i < COLUMNS.length; i++) {
            // Colours are set for each cell because drawText changes only the font.
            g.setColor(Color.DARK_GRAY);
            // Headings sit at baseline 780 and values 60 pixels lower, each limited to its own
            // column; the last column gets 1555 minus 1400, 155 pixels.
            drawText(g, HEADING_FONT, HEADINGS[i], i, i + 1, 780);
            g.setColor(Color.BLACK);
            drawText(g, VALUE_FONT, values[i], i, i + 1, 840);
        }

        // The custom line spans columns 0 to 3, from 110 to 940; a null preference draws nothing.
        drawText(g, CUSTOM_FONT, PreferUtils.get("CUSTOM_QSL_CARD_LINE"), 0, 4, 930);
        drawText(g, CUSTOM_FONT, "Tnx QSO 73", 4, COLUMNS.length, 930);
        // Releases the graphics before the image is encoded.
        g.dispose();

        // targetPath is used only in file mode, and address and qsoId only in email mode.
        if (!email) {
            writeJpg(card, new File(targetPath));
            LOGGER.info("QSL card written to {}", targetPath);
            return;
        }

        // A fresh temporary name for each card; the finally block removes it whether sending
        // succeeds or throws.
        final Path image = Files.createTempFile("qsl-card-", ".jpg");
        try {
            writeJpg(card, image.toFile());
            EmailUtils.sendQSOCardEmail(qsoId, image.toString(), myCallsign, callsign, address);
        } finally {
            Files.deleteIfExists(image);
        }
    }

    private static Path getTemplatePath() {
        // Resolved on every call, so a changed application folder is picked up.
        return Paths.get(DbPathUtils.getApplicationPathName(), TEMPLATE_NAME);
    }

    /**
     * Draw a text from column first up to column end, shrinking the font when it is wider. A null
     * text draws nothing.
     */
    private static void drawText(Graphics2D g, Font font, String text, int first, int end, int y) {
        // Lets optional fields be passed straight through without checks at the call sites.
        if (text == null) {
            return;
        }
        // The right limit is the next column minus the gap, or RIGHT_EDGE when end is past the
        // last column; for example first 0 and end 1 give 410 - 20 - 110 = 280 pixels.
        final int maxWidth = (end < COLUMNS.length ? COLUMNS[end] - COLUMN_GAP : RIGHT_EDGE) - COLUMNS[first];
        final int width = g.getFontMetrics(font).stringWidth(text);
        // The font is scaled by maxWidth/width; for example a 560-pixel callsign in the 460-pixel
        // span at size 72 is drawn at 72 × 460 / 560 ≈ 59.1. The width is compared before
        // dividing, so an empty text never divides by zero.
        g.setFont(width > maxWidth ? font.deriveFont(font.getSize2D() * maxWidth / width) : font);
        // x is the column's left edge and y is the baseline, not the top of the text.
        g.drawString(text, COLUMNS[first], y);
    }

    private static void writeJpg(BufferedImage card, File file) throws IOException {
        // ImageIO.write reports a missing format writer by returning false rather than throwing.
        if (!ImageIO.write(card, "jpg", file)) {
            throw new IOException("No JPEG writer available");
        }
    }
}
