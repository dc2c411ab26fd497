/*
 * Shows DX cluster spots as a scrollable vertical band map, drawn on a JavaFX canvas inside a
 * scroll pane, with higher frequencies at the top. addSpot stores each spot with its UTC arrival
 * time, replaces any near-duplicate, keeps the list sorted by frequency and trims the oldest
 * entries beyond maxSpots. An animation timer runs once a second to drop spots older than
 * maxSpotAgeMinutes and redraw. draw paints the scale, then the spot labels spread apart to avoid
 * overlap, then the hover highlight. Mouse handlers hit-test against the label positions that the
 * last draw wrote into each entry. shutdown must be called to stop the timer.
 */
package uk.co.ralsavik.picondo.model.dxcluster;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.animation.AnimationTimer;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

import uk.co.ralsavik.picondo.model.util.LicenseUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class Bandmap extends Pane {
    private static final int CALLSIGN_WIDTH = 160;
    private static final int FREQ_SCALE_WIDTH = 80;
    private static final int MARGIN = 15;
    private static final int MIN_SPOT_SPACING = 22; // Minimum pixels between spot labels
    private static final int MAX_SPOT_AGE_MINUTES = 15;
    private static final int DEFAULT_MAX_SPOTS = 200;
    /**
     * Vertical scale of the virtual canvas: each kHz takes two pixels, so the default 14000–14350
     * kHz range is 350 × 2 + 2 × MARGIN = 730 pixels tall.
     */
    private static final int KHZ_PER_PIXEL = 2;

    public enum Theme { LIGHT, DARK }

    /**
     * The theme colours are set once by applyTheme, before initializeComponents reads
     * backgroundColor to style the scroll pane, so the constructor must keep that order.
     */
    private Color backgroundColor;
    private Color gridColor;
    private Color scaleTextColor;
    private Color spotNewColor;
    private Color spotOldColor;
    private Color highlightColor;
    private Color tooltipBackgroundColor;
    private Color tooltipBorderColor;
    private Color tooltipTextColor;

    private Canvas canvas;
    /**
     * Kept sorted by frequency. Copy-on-write iterators work on a snapshot, so the draw and hover
     * loops do not throw ConcurrentModificationException when addSpot or the timer changes the
     * list during a loop.
     */
    private final List<SpotEntry> spots = new CopyOnWriteArrayList<>();
    private AnimationTimer animationTimer;

    private double minFrequency = 14000.0;
    private double maxFrequency = 14350.0;
    private double majorGridStep = 25.0;
    private double minorGridStep = 5.0;
    private double scrollOffset = 0.0;
    private double virtualCanvasHeight;

    private ScrollPane scrollPane;
    private int maxSpots = DEFAULT_MAX_SPOTS;
    private int maxSpotAgeMinutes = MAX_SPOT_AGE_MINUTES;

    /**
     * Set by handleMouseMove and cleared when the mouse leaves the canvas; draw reads it to paint
     * the highlight and tooltip, and handleMouseClick reads it to choose which spot to report.
     */
    private SpotEntry hoveredSpot = null;
    private Consumer<DXSpot> onSpotClicked;

    private static final Font SPOT_FONT = Font.font("UbuntuMono", 13);
    private static final Font SCALE_FONT = Font.font("UbuntuMono", 12);
    private static final Font TOOLTIP_FONT = Font.font("Ubuntu", 11);

    public Bandmap() {
        // The no-argument constructor takes the theme from the DARK_THEME preference.
        this(PreferUtils.getBool("DARK_THEME") ? Theme.DARK : Theme.LIGHT);
    }

    public Bandmap(Theme theme) {
        applyTheme(theme);
        initializeComponents();
    }

    private void applyTheme(Theme theme) {
        if (theme == Theme.DARK) {
            backgroundColor = Color.rgb( 30,  30,  46);
            gridColor = Color.rgb( 60,  60,  81);
            scaleTextColor = Color.rgb(180, 180, 190);
            spotNewColor = Color.rgb(166, 227, 161);
            spotOldColor = Color.rgb(106, 147, 111);
            highlightColor = Color.rgb(250, 179, 135);
            tooltipBackgroundColor = Color.rgb( 40,  40,  50, 0.95);
            tooltipBorderColor = Color.rgb(100, 100, 120);
            tooltipTextColor = Color.WHITE;
        }
        else {
            backgroundColor = Color.web("#F4F4F4");
            gridColor = Color.rgb(200, 200, 200);
            scaleTextColor = Color.rgb( 60,  60,  60);
            spotNewColor = Color.rgb( 50, 150,  50);
            spotOldColor = Color.rgb(120, 120, 120);
            highlightColor = Color.web("#A0D7E9");
            tooltipBackgroundColor = Color.rgb(255, 255, 255, 0.95);
            tooltipBorderColor = Color.rgb(160, 160, 160);
            tooltipTextColor = Color.rgb( 40,  40,  40);
        }
    }

    private void initializeComponents() {
        canvas = new Canvas();
        Pane canvasContainer = new Pane(canvas);

        scrollPane = new ScrollPane(canvasContainer);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);

        // Style the scrollpane to match background
        String bgColorHex = String.format("#%02X%02X%02X",
                (int)(backgroundColor.getRed() * 255),
                (int)(backgroundColor.getGreen() * 255),
                (int)(backgroundColor.getBlue() * 255));
        scrollPane.setStyle("-fx-background: " + bgColorHex + "; -fx-background-color: " + bgColorHex + ";");

        getChildren().add(scrollPane);

        // Bind ScrollPane to parent size
        scrollPane.prefWidthProperty().bind(widthProperty());
        scrollPane.prefHeightProperty().bind(heightProperty());

        // Set initial virtual canvas height based on default frequency range
        updateVirtualCanvasHeight();

        // Bind canvas width to scrollpane minus scrollbar
        canvas.widthProperty().bind(scrollPane.widthProperty().subtract(20));

        // Update the scroll offset when the vertical scrollbar moves
        scrollPane.vvalueProperty().addListener((obs, old, val) -> {
            // The scroll value lies in 0..1; draw always paints the whole virtual canvas and the
            // scroll pane chooses which part is visible.
            scrollOffset = val.doubleValue();
            draw();
        });

        // Also redraw when the canvas or the pane is resized
        canvas.widthProperty().addListener((obs, old, val) -> draw());
        widthProperty().addListener((obs, old, val) -> draw());
        heightProperty().addListener((obs, old, val) -> draw());
        canvas.setOnMouseMoved(this::handleMouseMove);
        canvas.setOnMouseClicked(this::handleMouseClick);
        canvas.setOnMouseExited(e -> {
            hoveredSpot = null;
            setCursor(Cursor.DEFAULT);
            draw();
        });

        canvas.setOnScroll(event -> {
            double deltaY = event.getDeltaY();

            // Scroll amount relative to the virtual canvas height
            double scrollAmount = deltaY / virtualCanvasHeight;

            double currentVValue = scrollPane.getVvalue();
            double newVValue = currentVValue - scrollAmount * 2; // multiply for faster scroll
            newVValue = Math.max(0, Math.min(1, newVValue));

            scrollPane.setVvalue(newVValue);

            // Consuming the event stops the ScrollPane from scrolling a second time with its own
            // handler.
            event.consume(); // prevent default behavior
        });

        animationTimer = new AnimationTimer() {
            private long lastUpdate = 0;

            @Override
            public void handle(long now) {
                // handle runs on every frame, but the body only acts when a full second (1e9 ns)
                // has passed. Because lastUpdate starts at 0, the first frame prunes and draws at
                // once.
                if (now - lastUpdate >= 1_000_000_000L) {
                    removeExpiredSpots();
                    draw();
                    lastUpdate = now;
                }
            }
        };
        animationTimer.start();

        // The canvas width may still be 0 here, so this draw can return early; the width listeners
        // draw again once layout sets a size.
        draw();
    }

    /**
     * Set the frequency range for the spotter panel
     */
    public void setFrequencyRange(double minFreq, double maxFreq) {
        // Spots outside the new range stay in the list; frequencyToY maps them above or below the
        // margins.
        this.minFrequency = minFreq;
        this.maxFrequency = maxFreq;
        updateVirtualCanvasHeight();
        draw();
    }


    /**
     * Set the grid step sizes
     */
    public void setGridSteps(double majorStep, double minorStep) {
        this.majorGridStep = majorStep;
        this.minorGridStep = minorStep;
        draw();
    }

    private void updateVirtualCanvasHeight() {
        double range = maxFrequency - minFrequency;
        virtualCanvasHeight = ((range ) * KHZ_PER_PIXEL) + (MARGIN * 2);
        canvas.setHeight(virtualCanvasHeight);
    }

    public void addSpot(DXSpot spot) {
        // For a free user the spot is not stored and nothing is redrawn.
        if (LicenseUtils.isFreeUser())
            return;

        // A spot with the same callsign less than 1 kHz away replaces the older entry, so 14025.0
        // and 14025.8 count as one spot but 14025.0 and 14026.0 stay separate.
        spots.removeIf(s -> s.spot.getDxCallsign().equals(spot.getDxCallsign()) &&
                Math.abs(s.spot.getFrequency() - spot.getFrequency()) < 1.0);
        // Times are taken in UTC, as in removeExpiredSpots, formatAge and the fade calculation, so
        // ages compare like with like.
        spots.add(new SpotEntry(spot, LocalDateTime.now(ZoneOffset.UTC)));
        spots.sort(Comparator.comparingDouble(s -> s.spot.getFrequency()));

        // Limit number of displayed spots
        if (spots.size() > maxSpots) {
            // When the cap is passed, the oldest arrivals go first; with maxSpots 200 and 201
            // entries, only the earliest timestamp is dropped. remove matches by identity because
            // SpotEntry does not override equals.
            List<SpotEntry> sortedByAge = new ArrayList<>(spots);
            sortedByAge.sort(Comparator.comparing(s -> s.timestamp));
            int toRemove = spots.size() - maxSpots;
            for (int i = 0; i < toRemove; i++) {
                spots.remove(sortedByAge.get(i));
            }
        }

        draw();
    }

    public void clearSpots() {
        spots.clear();
        draw();
    }

    public List<DXSpot> getRecentSpots() {
        List<DXSpot> result = new ArrayList<>();
        for (SpotEntry entry : spots) {
            result.add(entry.spot);
        }
        return result;
    }

    public double getMinFrequency() {
        return minFrequency;
    }

    public double getMaxFrequency() {
        return maxFrequency;
    }

    public void setMaxSpots(int maxSpots) {
        if (maxSpots < 1) {
            throw new IllegalArgumentException("Maximum spots must be at least 1");
        }
        this.maxSpots = maxSpots;

        if (spots.size() > maxSpots) {
            // Lowering the cap trims the oldest entries at once; draw is called only when
            // something was removed.
            List<SpotEntry> sortedByAge = new ArrayList<>(spots);
            sortedByAge.sort(Comparator.comparing(s -> s.timestamp));
            int toRemove = spots.size() - maxSpots;
            for (int i = 0; i < toRemove; i++) {
                spots.remove(sortedByAge.get(i));
            }
            draw();
        }
    }

    public int getMaxSpots() {
        return maxSpots;
    }

    public void setMaxSpotAgeMinutes(int minutes) {
        if (minutes < 1) {
            throw new IllegalArgumentException("Maximum age must be at least 1 minute");
        }
        this.maxSpotAgeMinutes = minutes;
        // Pruning here means a shorter age limit takes effect at once instead of on the next timer
        // tick.
        removeExpiredSpots();
        draw();
    }

    public int getMaxSpotAgeMinutes() {
        return maxSpotAgeMinutes;
    }

    public int getSpotCount() {
        return spots.size();
    }

    public void setOnSpotClicked(Consumer<DXSpot> callback) {
        this.onSpotClicked = callback;
    }

    private void removeExpiredSpots() {
        LocalDateTime cutoff = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(maxSpotAgeMinutes);
        spots.removeIf(s -> s.timestamp.isBefore(cutoff));
    }

    /**
     * Convert frequency to Y position in virtual canvas (before scrolling)
     * Higher frequencies at top, lower at bottom
     */
    private double frequencyToY(double frequency) {
        // Maps the frequency range onto the area between the margins. With 14000–14350 kHz and a
        // 730 px canvas, 14350 gives 15, 14175 gives 365 and 14000 gives 715.
        double height = virtualCanvasHeight - (MARGIN * 2);
        double range = maxFrequency - minFrequency;
        double normalized = (maxFrequency - frequency) / range;
        return MARGIN + (normalized * height);
    }

    /**
     * Convert Y position to frequency
     */
    private double yToFrequency(double y) {
        // Inverse of frequencyToY: on the same 730 px canvas, y = 365 gives 14175 kHz.
        double height = virtualCanvasHeight - (MARGIN * 2);
        double range = maxFrequency - minFrequency;
        double normalized = (y - MARGIN) / height;
        return maxFrequency - (normalized * range);
    }

    private void draw() {
        GraphicsContext gc = canvas.getGraphicsContext2D();
        double width = canvas.getWidth();
        double height = canvas.getHeight();

        // Before layout the canvas can have zero size, and there is nothing to paint then.
        if (width <= 0 || height <= 0) return;

        // Clear background
        gc.setFill(backgroundColor);
        gc.fillRect(0, 0, width, height);


        // The scale is painted first and the highlight last, so labels sit over the grid lines and
        // the tooltip sits over the labels.
        drawFrequencyScale(gc);
        drawSpotsWithSmartPositioning(gc);

        if (hoveredSpot != null) {
            drawSpotHighlight(gc, hoveredSpot);
        }
    }

    private void drawFrequencyScale(GraphicsContext gc) {
        gc.setTextAlign(TextAlignment.RIGHT);
        gc.setTextBaseline(VPos.CENTER);
        gc.setFont(SCALE_FONT);
        gc.setStroke(gridColor.darker());
        gc.setLineWidth(0.5);

        // Draw minor grid lines
        for (double freq = minFrequency; freq <= maxFrequency; freq += minorGridStep) {
            double y = frequencyToY(freq);
            gc.strokeLine(FREQ_SCALE_WIDTH, y, canvas.getWidth(), y);
        }

        // Draw major grid lines
        gc.setStroke(gridColor);
        gc.setLineWidth(1.0);
        gc.setFill(scaleTextColor);

        for (double freq = minFrequency; freq <= maxFrequency; freq += majorGridStep) {
            double y = frequencyToY(freq);
            gc.strokeLine(FREQ_SCALE_WIDTH, y, canvas.getWidth(), y);
            // Labels are right-aligned 5 pixels to the left of where the grid lines start.
            gc.fillText(String.format("%.1f", freq), FREQ_SCALE_WIDTH - 5, y);
        }
    }

    /**
     * Draw spots with automatic collision avoidance using vertical offset
     */
    private void drawSpotsWithSmartPositioning(GraphicsContext gc) {
        gc.setFont(SPOT_FONT);
        gc.setTextAlign(TextAlignment.LEFT);
        gc.setTextBaseline(VPos.CENTER);

        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);

        // Calculate ideal positions and create display entries
        List<SpotDisplay> displays = new ArrayList<>();
        for (SpotEntry entry : spots) {
            double idealY = frequencyToY(entry.spot.getFrequency());
            displays.add(new SpotDisplay(entry, idealY, idealY));
        }

        // Adjust positions to avoid overlaps
        adjustPositionsToAvoidOverlaps(displays);

        // Draw spots at adjusted positions
        for (SpotDisplay display : displays) {
            SpotEntry entry = display.entry;
            double y = display.adjustedY;
            double x = FREQ_SCALE_WIDTH + 15;

            // Calculate fade based on age
            long ageMinutes = Duration.between(entry.timestamp, now).toMinutes();
            double opacity = 1.0 - ((double) ageMinutes / maxSpotAgeMinutes);
            opacity = Math.max(0.2, Math.min(1.0, opacity));

            // Color transition from new to old
            Color color = interpolateColor(spotNewColor, spotOldColor, 1.0 - opacity);
            gc.setFill(color.deriveColor(0, 1, 1, opacity));

            // Draw connector line if offset was needed
            if (Math.abs(display.adjustedY - display.idealY) > 2) {
                gc.setStroke(color.deriveColor(0, 1, 0.5, opacity * 0.3));
                gc.setLineWidth(1.0);
                gc.strokeLine(x - 8, display.idealY, x - 8, y);
            }

            // Draw spot callsign
            String text = entry.spot.getDxCallsign();
            if (entry.spot.getMode() != null && !entry.spot.getMode().isEmpty()) {
                text += " [" + entry.spot.getMode() + "]";
            }
            gc.fillText(text, x, y);

            // Draw small frequency indicator at true position
            gc.setFill(color.deriveColor(0, 1, 0.7, opacity * 0.6));
            // The dot always marks the true frequency, even when the label has been moved.
            gc.fillOval(x - 10, display.idealY - 3, 6, 6);

            // Store adjusted position for hit testing
            entry.displayY = y;
        }
    }

    /**
     * Adjust spot positions to avoid overlaps using a forward and a backward pass
     */
    private void adjustPositionsToAvoidOverlaps(List<SpotDisplay> displays) {
        // Only the displays list is re-sorted here; the spots list keeps its frequency order.
        if (displays.isEmpty()) return;

        // Sort by ideal Y position
        displays.sort(Comparator.comparingDouble(d -> d.idealY));

        // Forward pass - push spots down if they're too close
        for (int i = 1; i < displays.size(); i++) {
            SpotDisplay current = displays.get(i);
            SpotDisplay previous = displays.get(i - 1);

            double minDistance = MIN_SPOT_SPACING;
            // For example, ideal positions 100, 110 and 115 become 100, 122 and 144, each at least
            // MIN_SPOT_SPACING below the one above it.
            double actualDistance = current.adjustedY - previous.adjustedY;

            if (actualDistance < minDistance) {
                current.adjustedY = previous.adjustedY + minDistance;
            }
        }

        // Backward pass - work back up to prevent pushing too far down
        for (int i = displays.size() - 2; i >= 0; i--) {
            SpotDisplay current = displays.get(i);
            SpotDisplay next = displays.get(i + 1);

            double maxY = next.adjustedY - MIN_SPOT_SPACING;
            if (current.adjustedY > maxY) {
                current.adjustedY = maxY;
            }

            // Don't move above the ideal position
            if (current.adjustedY < current.idealY) {
                current.adjustedY = current.idealY;
            }
        }
    }

    private void drawSpotHighlight(GraphicsContext gc, SpotEntry entry) {
        double y = entry.displayY;
        double x = FREQ_SCALE_WIDTH + 15;
        double width = CALLSIGN_WIDTH;

        // Draw highlight box
        gc.setStroke(highlightColor);
        gc.setLineWidth(2.0);
        // The box covers y − 11 to y + 11, the same vertical band that handleMouseMove tests.
        gc.strokeRect(x - 12, y - 11, width, 22);

        // Draw tooltip with full info
        drawTooltip(gc, entry, x + width + 10, y);
    }

    private void drawTooltip(GraphicsContext gc, SpotEntry entry, double x, double y) {
        DXSpot spot = entry.spot;
        List<String> lines = new ArrayList<>();

        lines.add(spot.getDxCallsign() + " @ " + String.format("%.1f kHz", spot.getFrequency()));
        lines.add("Spotter: " + spot.getSpotter());

        if (spot.getMode() != null && !spot.getMode().isEmpty()) {
            lines.add("Mode: " + spot.getMode());
        }

        if (spot.getComment() != null && !spot.getComment().isEmpty()) {
            lines.add(spot.getComment());
        }

        // The age is worked out each time the tooltip is drawn, so it advances with the one-second
        // redraws.
        lines.add(formatAge(entry.timestamp));

        // Calculate tooltip size
        gc.setFont(TOOLTIP_FONT);
        double maxWidth = 0;
        for (String line : lines) {
            // The width is estimated, not measured: an 11 pt font gives 6.6 px per character, so a
            // 20-character line is taken as 132 px and the box is 152 px wide.
            maxWidth = Math.max(maxWidth, estimateTextWidth(line, TOOLTIP_FONT));
        }

        double tooltipWidth = maxWidth + 20;
        // Each line takes 20 pixels plus 10 of padding, so four lines give a box 90 pixels tall,
        // centred on y.
        double tooltipHeight = lines.size() * 20 + 10;

        // Ensure tooltip stays on screen
        if (x + tooltipWidth > canvas.getWidth()) {
            // Shifts the tooltip left so its right edge stays 10 pixels inside the canvas.
            x = canvas.getWidth() - tooltipWidth - 10;
        }
        if (y + tooltipHeight / 2 > canvas.getHeight()) {
            // Shifts the tooltip up so its bottom stays 10 pixels above the canvas bottom.
            y = canvas.getHeight() - tooltipHeight / 2 - 10;
        }

        // Draw tooltip background
        gc.setFill(tooltipBackgroundColor);
        gc.fillRoundRect(x, y - tooltipHeight / 2, tooltipWidth, tooltipHeight, 5, 5);

        gc.setStroke(tooltipBorderColor);
        gc.setLineWidth(1.0);
        gc.strokeRoundRect(x, y - tooltipHeight / 2, tooltipWidth, tooltipHeight, 5, 5);

        // Draw tooltip text
        gc.setFill(tooltipTextColor);
        gc.setTextAlign(TextAlignment.LEFT);
        // With a TOP baseline, line i starts 10 + 20 × i pixels below the tooltip's top edge.
        gc.setTextBaseline(VPos.TOP);

        for (int i = 0; i < lines.size(); i++) {
            gc.fillText(lines.get(i), x + 10, y - tooltipHeight / 2 + 10 + (i * 20));
        }
    }

    private void handleMouseMove(MouseEvent event) {
        double mouseX = event.getX();
        double mouseY = event.getY();

        // The previous hover is kept so the canvas is redrawn only when the hovered spot changes,
        // not on every mouse move.
        SpotEntry oldHovered = hoveredSpot;
        hoveredSpot = null;

        // Check if mouse is over any spot using adjusted displayY
        for (SpotEntry entry : spots) {
            double y = entry.displayY;
            double x = FREQ_SCALE_WIDTH + 15;

            if (mouseX >= x - 12 && mouseX <= x + CALLSIGN_WIDTH &&
                    mouseY >= y - 11 && mouseY <= y + 11) {
                hoveredSpot = entry;
                break;
            }
        }

        if (hoveredSpot != null) {
            setCursor(Cursor.HAND);
        } else {
            setCursor(Cursor.DEFAULT);
        }

        if (hoveredSpot != oldHovered) {
            draw();
        }
    }

    private void handleMouseClick(MouseEvent event) {
        // Clicks act on the spot hovered at the last mouse move; with no hover or no callback they
        // do nothing.
        if (hoveredSpot != null && onSpotClicked != null) {
            onSpotClicked.accept(hoveredSpot.spot);
        }
    }

    private String formatAge(LocalDateTime timestamp) {
        // For example, 0 minutes gives the "just now" text, 45 gives the minutes format with 45,
        // 90 gives one hour (integer division), and 150 gives the hours format with 2.
        long minutes = Duration.between(timestamp, LocalDateTime.now(ZoneOffset.UTC)).toMinutes();

        if (minutes < 1) return I18NUtils.get("bandmap.just_now");
        if (minutes == 1) return I18NUtils.get("bandmap.one_min");
        if (minutes < 60) return String.format(I18NUtils.get("bandmap.mins"), minutes);

        long hours = minutes / 60;
        if (hours == 1) return I18NUtils.get("bandmap.one_hour");
        return String.format(I18NUtils.get("bandmap.hours"), hours);
    }

    private Color interpolateColor(Color c1, Color c2, double ratio) {
        // The ratio is clamped to 0..1, and the result keeps the first colour's opacity; callers
        // apply the fade separately through deriveColor.
        ratio = Math.max(0, Math.min(1, ratio));
        return new Color(
                c1.getRed() + (c2.getRed() - c1.getRed()) * ratio,
                c1.getGreen() + (c2.getGreen() - c1.getGreen()) * ratio,
                c1.getBlue() + (c2.getBlue() - c1.getBlue()) * ratio,
                c1.getOpacity()
        );
    }

    private double estimateTextWidth(String text, Font font) {
        // Each character is assumed to be 0.6 of the font size wide, which is a rough width for
        // text that the font does not measure.
        double charWidth = font.getSize() * 0.6;
        return text.length() * charWidth;
    }

    public void shutdown() {
        // After this, spots no longer expire and the periodic redraw stops; only user actions and
        // the other calls still trigger draw.
        animationTimer.stop();
    }

    private static class SpotEntry {
        final DXSpot spot;
        final LocalDateTime timestamp;
        /**
         * Written by each draw after overlap avoidance; it is only as current as the last draw.
         */
        double displayY; // Actual Y position after collision avoidance

        SpotEntry(DXSpot spot, LocalDateTime timestamp) {
            this.spot = spot;
            this.timestamp = timestamp;
            this.displayY = 0;
        }
    }

    private static class SpotDisplay {
        final SpotEntry entry;
        final double idealY; // Position based on frequency
        /**
         * Starts equal to idealY and is only ever moved down by adjustPositionsToAvoidOverlaps.
         */
        double adjustedY; // Position after collision avoidance

        SpotDisplay(SpotEntry entry, double idealY, double adjustedY) {
            this.entry = entry;
            this.idealY = idealY;
            this.adjustedY = adjustedY;
        }
    }
}
