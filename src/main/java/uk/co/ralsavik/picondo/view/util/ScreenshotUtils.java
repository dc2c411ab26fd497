package uk.co.ralsavik.picondo.view.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.paint.Color;
import javafx.scene.transform.Transform;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for capturing and saving screenshots of JavaFX nodes/scenes.
 */
public final class ScreenshotUtils {

  /**
   * Read once when the class loads, so a change to the variable needs a restart. Unset or
   * unrecognised values leave the shortcut disabled.
   */
  private static final boolean SCREENSHOTS_ENABLED = getBooleanEnv("PICONDO_SCREENSHOTS_ENABLED", false);

  private static final Logger logger = LoggerFactory.getLogger(ScreenshotUtils.class);

  private static final double DEFAULT_SCALE = 4.0;
  private static final Path DEFAULT_DIRECTORY = Path.of(System.getProperty("user.home"));
  /**
   * The pattern has no colons, so the result is usable in file names. It has one-second
   * resolution, hence the counter below.
   */
  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
  private static final KeyCombination SCREENSHOT_SHORTCUT = new KeyCodeCombination(KeyCode.F12, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);

  private ScreenshotUtils() {
    // Utility class
  }

  /**
   * Takes a screenshot of the specified node and saves it to the default location with default scale (4x).
   *
   * @param node the JavaFX node to capture (e.g., a Scene root or any Region)
   * @return the absolute path of the saved image
   * @throws IOException if the file cannot be written
   */
  public static Path takeScreenshot(Node node) throws IOException {
    return takeScreenshot(node, DEFAULT_SCALE, DEFAULT_DIRECTORY);
  }

  /**
   * Takes a screenshot of the specified node at the given scale and saves it to the given directory.
   *
   * @param node the JavaFX node to capture (e.g., a Scene root or any Region)
   * @param scale the scaling factor (must be greater than 0, e.g., 4.0 for 4x size)
   * @param directory directory where the screenshot should be saved
   * @return the absolute path of the saved image
   * @throws IOException if the file cannot be written
   */
  public static Path takeScreenshot(Node node, double scale, Path directory) throws IOException {
    // Node.snapshot must run on the JavaFX Application Thread.
    if (!Platform.isFxApplicationThread()) {
      throw new IllegalStateException("Screenshot must be taken on the JavaFX Application Thread");
    }
    // Rejects NaN and infinities as well as zero and negative values.
    if (!Double.isFinite(scale) || scale <= 0) {
      throw new IllegalArgumentException("Scale must be finite and greater than zero");
    }

    // Also creates missing parent directories, and does nothing if the directory already exists.
    Files.createDirectories(directory);

    String timestamp = LocalDateTime.now().format(DATE_FORMAT);
    Path file = directory.resolve("picondo-" + timestamp + ".png");

    // Several shots in the same second get suffixes -1, -2 and so on, for example
    // picondo-<timestamp>-1.png.
    int counter = 1;
    while (Files.exists(file)) {
      file = directory.resolve("picondo-" + timestamp + "-" + counter++ + ".png");
    }

    // Ensure CSS is applied before taking snapshot
    node.applyCss();

    // Node.applyCss is applied first so the snapshot reflects current styles.
    SnapshotParameters parameters = new SnapshotParameters();
    // Scales the rendered output, so an 800 x 600 node at scale 4.0 gives a 3200 x 2400 image.
    parameters.setTransform(Transform.scale(scale, scale));
    // Areas the node does not paint stay transparent in the PNG.
    parameters.setFill(Color.TRANSPARENT);

    // Passing null lets JavaFX allocate an image sized to the scaled bounds.
    WritableImage image = node.snapshot(parameters, null);
    // ImageIO.write returns false rather than throwing when no writer exists for the format.
    boolean written = ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file.toFile());
    if (!written) {
      throw new IOException("No PNG image writer available");
    }

    return file.toAbsolutePath();
  }

  /**
   * Registers an accelerator (Ctrl+Shift+F12) on the given scene that takes a screenshot
   * of the entire scene (root node) and saves it automatically to the defaults.
   *
   * <p>Call this once when the scene is created, e.g.:</p>
   * <pre>
   *   Scene scene = new Scene(root);
   *   ScreenshotUtils.registerScreenshotShortcut(scene);
   * </pre>
   *
   * <p>Does nothing if {@link #SCREENSHOTS_ENABLED} is false.</p>
   *
   * @param scene the JavaFX scene to register the shortcut on
   * @throws IllegalStateException if called outside the JavaFX Application Thread
   */
  public static void registerScreenshotShortcut(Scene scene) {
    // Only this default overload checks the flag; the three-argument overload registers
    // regardless.
    if (!SCREENSHOTS_ENABLED) {
      return;
    }
    registerScreenshotShortcut(scene, DEFAULT_SCALE, DEFAULT_DIRECTORY);
  }

  /**
   * Registers an accelerator (Ctrl+Shift+F12) on the given scene that takes a screenshot
   * of the entire scene (root node) and saves it automatically.
   *
   * @param scene the JavaFX scene to register the shortcut on
   * @param scale the scaling factor (must be greater than 0, e.g., 4.0 for 4x size)
   * @param directory directory where the screenshot should be saved
   * @throws IllegalStateException if called outside the JavaFX Application Thread
   */
  public static void registerScreenshotShortcut(Scene scene, double scale, Path directory) {
    if (!Platform.isFxApplicationThread()) {
      throw new IllegalStateException("Shortcut must be registered on the JavaFX Application Thread");
    }

    // Replaces any action already bound to Ctrl+Shift+F12 on this scene.
    scene.getAccelerators().put(SCREENSHOT_SHORTCUT, () -> {
      try {
        // The root is read when the key is pressed, so a root set after registration is still
        // captured.
        Path file = takeScreenshot(scene.getRoot(), scale, directory);
        logger.info("Screenshot saved to {}", file);
      } catch (IOException | RuntimeException e) {
        // Failures are only logged, so a failed screenshot never propagates into JavaFX event
        // handling.
        logger.error("Failed to save screenshot", e);
      }
    });
  }

  /**
   * Retrieves a boolean environment variable with robust parsing and a default fallback.
   * <p>
   * This method reads the specified environment variable and parses it as a boolean value.
   * It performs a case-insensitive comparison after stripping leading and trailing whitespace
   * and converting to lowercase using {@link Locale#ROOT} for consistent behaviour across locales.
   * </p>
   * <p>
   * Recognised true values: "true", "1", "yes", "on".
   * Recognised false values: "false", "0", "no", "off".
   * <br>
   * Any other value (including {@code null}, empty strings, or unlisted values) falls back to the provided default.
   * </p>
   *
   * @param name the name of the environment variable (e.g. {@code "PICONDO_SCREENSHOTS_ENABLED"})
   * @param defaultValue the value to return if the environment variable is not set or has no recognisable boolean meaning
   * @return the boolean value represented by the environment variable, or {@code defaultValue} if absent or invalid
   */
  public static boolean getBooleanEnv(String name, boolean defaultValue) {
    final String value = System.getenv(name);

    if (value == null ) {
      return defaultValue;
    }

    // Clean whitespace and normalise case using ROOT locale for consistent behaviour
    final String normalised = value.strip().toLowerCase(Locale.ROOT);

    return switch (normalised) {
      case "true", "1", "yes", "on" -> true;
      case "false", "0", "no", "off" -> false;
      default -> defaultValue;
    };
  }
}
