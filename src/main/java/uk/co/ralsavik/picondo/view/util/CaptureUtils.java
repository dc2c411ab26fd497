package uk.co.ralsavik.picondo.view.util;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.imageio.ImageIO;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;

/**
 * Image capture utility class.
 * Provides methods to capture JavaFX WebView and Pane content as PNG images with "Picondo" watermark.
 *
 */
public class CaptureUtils {

    private static final String WATERMARK_TEXT = "Picondo";
    private static final int WATERMARK_MARGIN = 10; // pixels from edge

    /**
     * Captures a WebView as a WritableImage snapshot.
     *
     * @param inWebView the WebView to capture
     * @return WritableImage containing the rendered web view content
     */
    public static WritableImage toImage(WebView inWebView) {
        SnapshotParameters lParams = new SnapshotParameters();
        // Passing null makes JavaFX allocate a new image for each capture.
        return inWebView.snapshot(lParams, null);
    }

    /**
     * Captures a Pane as a WritableImage snapshot.
     *
     * @param inPane the Pane to capture
     * @return WritableImage containing the rendered pane content
     */
    public static WritableImage toImage(Pane inPane) {
        SnapshotParameters lParams = new SnapshotParameters();
        // Set background to match current theme to avoid transparent background
        if (PreferUtils.getBool("DARK_THEME")) {
            lParams.setFill(Color.valueOf("#1E1E2E"));
        }
        return inPane.snapshot(lParams, null);
    }

    /**
     * Captures a WebView and saves it as a PNG file chosen by the user.
     *
     * @param inWebView the WebView to capture
     */
    public static void fromWebViewToPNG(WebView inWebView) {
        WritableImage lImage = toImage(inWebView);
        fromImageToPNG(lImage);
    }

    /**
     * Captures a Pane and saves it as a PNG file chosen by the user.
     *
     * @param inPane the Pane to capture
     */
    public static void fromPaneToPNG(Pane inPane) {
        WritableImage lImage = toImage(inPane);
        fromImageToPNG(lImage);
    }

    /**
     * Saves a WritableImage as a PNG file chosen by the user.
     *
     * @param inImage the image to save
     */
    public static void fromImageToPNG(WritableImage inImage) {
        File lFile;

        // Choose save location
        FileChooser lChooser = new FileChooser();
        ExtensionFilter lExtFilter = new ExtensionFilter(I18NUtils.get("chooser.file_filter_png"), "*.png");
        lChooser.setInitialDirectory(ValidUtils.getValidFolder("IMAGE_CAPTURE_FOLDER"));
        lChooser.getExtensionFilters().add(lExtFilter);
        lFile = lChooser.showSaveDialog(App.getStage());
        // Cancelling leaves the remembered folder unchanged. The folder is taken from the chosen
        // file's parent before getValidFileExtension adjusts the file.
        if (lFile == null) { return; } // cancelled file capture
        PreferUtils.put("IMAGE_CAPTURE_FOLDER", lFile.getParentFile().getAbsolutePath());
        lFile = ValidUtils.getValidFileExtension(lFile, ".png");

        fromImageToPNG(inImage, lFile);
    }

    /**
     * Saves a WritableImage as a PNG file at the specified location.
     * Adds "Picondo" watermark to the image before saving.
     *
     * @param inImage the image to save
     * @param inFile the target file location
     */
    public static void fromImageToPNG(WritableImage inImage, File inFile) {
        try {
            // Convert JavaFX WritableImage to AWT BufferedImage for watermarking
            BufferedImage lBufferedImage = SwingFXUtils.fromFXImage(inImage, null);

            // Add watermark
            lBufferedImage = addWatermark(lBufferedImage);

            // Save watermarked image
            ImageIO.write(lBufferedImage, "png", inFile);
        } catch (IOException ex) {
            throw new AppException("Image capture to PNG failed", ex);
        }
    }

    /**
     * Adds "Picondo" watermark in a corner of the image.
     * Position: bottom-left
     *
     * @param inImage the image to watermark
     * @return the watermarked image
     */
    public static BufferedImage addWatermark(BufferedImage inImage) {
        // Create graphics context for drawing
        Graphics2D lGraphics2D = inImage.createGraphics();

        // Enable anti-aliasing for smooth text
        lGraphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                     RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Set font size
        int lFontSize = 14;
        // If the Ubuntu font is not installed, AWT substitutes its default font, and the metrics
        // below are measured on whichever font was resolved.
        lGraphics2D.setFont(new java.awt.Font("Ubuntu", java.awt.Font.BOLD, lFontSize));

        // Calculate text position (bottom-left corner)
        FontMetrics lFontMetrics = lGraphics2D.getFontMetrics();
        int lTextWidth = lFontMetrics.stringWidth(WATERMARK_TEXT);
        int lTextHeight = lFontMetrics.getAscent() + lFontMetrics.getDescent();

        // Position text in bottom-left corner with margin
        int lX = WATERMARK_MARGIN;
        // lY is the text baseline. A 400-pixel-high image puts the baseline at 390 and the box top
        // at 385 minus the ascent.
        int lY = inImage.getHeight() - WATERMARK_MARGIN;

        // Draw semi-transparent background for better readability
        int lPadding = 5;
        lGraphics2D.setColor(new java.awt.Color(40, 40, 40, 180)); // Semi-transparent dark background
        // The box starts at x 2 and is the text width plus 10 wide, while the text starts at x 7.
        // That leaves 5 pixels on each side, because the 3-pixel shift is applied to both.
        lGraphics2D.fillRect(
            lX - lPadding - 3,
            lY - lFontMetrics.getAscent() - lPadding,
            lTextWidth + (lPadding * 2),
            lFontMetrics.getAscent() + lFontMetrics.getDescent() + (lPadding * 2)
        );

        // Draw text in white
        lGraphics2D.setColor(java.awt.Color.WHITE);
        lGraphics2D.drawString(WATERMARK_TEXT, lX - 3 , lY);

        // Clean up
        lGraphics2D.dispose();

        // Drawing happens on inImage itself; callers get the same instance back, not a copy.
        return inImage;
    }

}
