/*
 * Checks QSL card drawing. Two solid-colour JPEG templates are written into the application
 * folder, one 1650 by 1050 and one 1600 by 1000, and is1650x1050 must accept only the first.
 * addTextToImage with e-mail off then writes a card to the given path. The card must keep the
 * template's size, keep the template colour in the upper picture area, and have near-black text
 * somewhere in the panel where the callsign is drawn. All three files are deleted in finally even
 * when an assertion fails.
 */
package uk.co.ralsavik.picondo.model.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * A QSL card drawn on the template in the application folder, as the QSL card button does.
 */
class QSLCardUtilsTest {

    /**
     * A dark blue far from black, so the search for black text can't match the background; JPEG
     * shifts it slightly, hence the tolerance in isNear.
     */
    private static final Color TEMPLATE_COLOUR = new Color(20, 40, 120);

    @Test
    void cardIsDrawnOnA1650x1050TemplateAndOtherSizesAreRefused() throws Exception {
        Path appDir = Files.createDirectories(DbPathUtils.getApplicationPath());
        Path template = appDir.resolve("card-template.jpg");
        Path small = appDir.resolve("small-template.jpg");
        writeTemplate(template, 1650, 1050);
        writeTemplate(small, 1600, 1000);
        File card = appDir.resolve("card.jpg").toFile();
        try {
            // True here because card-template.jpg was written just above.
            assertTrue(QSLCardUtils.qslCardImageExists());
            assertTrue(QSLCardUtils.is1650x1050(template.toString()));
            assertFalse(QSLCardUtils.is1650x1050(small.toString()));

            QSLCardUtils.addTextToImage(false, 1L, "G4ABC", "K1XYZ", null, "14:07", "01 May 2024", "14.074", "FT8",
                    "-12", "-10", card.getPath());

            BufferedImage image = ImageIO.read(card);
            assertEquals(1650, image.getWidth());
            assertEquals(1050, image.getHeight());
            // the picture stays above the text panel, whose callsign is drawn in black
            assertTrue(isNear(new Color(image.getRGB(800, 300)), TEMPLATE_COLOUR));
            // Searches the 300 by 80 box from (110, 620) to (409, 699) for any near-black pixel.
            assertTrue(hasDarkPixel(image, 110, 620, 300, 80));
        } finally {
            Files.delete(template);
            Files.delete(small);
            Files.deleteIfExists(card.toPath());
        }
    }

    private static void writeTemplate(Path path, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(TEMPLATE_COLOUR);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "jpg", path.toFile());
    }

    /**
     * Scans column by column and returns at the first match; a box that reaches past the image
     * edge would make getRGB throw.
     */
    private static boolean hasDarkPixel(BufferedImage image, int x0, int y0, int width, int height) {
        for (int x = x0; x < x0 + width; x++) {
            for (int y = y0; y < y0 + height; y++) {
                if (isNear(new Color(image.getRGB(x, y)), Color.BLACK)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sums the three channel differences and needs the total under 40. The template colour (20,
     * 40, 120) against black gives 180, so it doesn't match, while a JPEG shift to (25, 38, 118)
     * gives 5 + 2 + 2 = 9, which does.
     */
    private static boolean isNear(Color a, Color b) {
        return Math.abs(a.getRed() - b.getRed()) + Math.abs(a.getGreen() - b.getGreen())
                + Math.abs(a.getBlue() - b.getBlue()) < 40;
    }
}
