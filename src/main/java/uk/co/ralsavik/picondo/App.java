/*
 * Starts the JavaFX desktop application: main prepares the log directory, database, cookie
 * handling and an initial APP_HASHCODE preference before launch, then start stores the stage,
 * enforces a single running instance, applies the saved locale and calls showApp. showApp loads
 * the app FXML, registers its controller, picks the dark or light stylesheet, restores window
 * geometry and, on first run, opens settings before deciding to show the window or quit. The
 * static stage field is set only in start, so showApp, applyPreferences, persistPreferences and
 * bringToFront depend on start having run. handleCloseRequest saves preferences, stops controller
 * activity and ends the process.
 */
package uk.co.ralsavik.picondo;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.prefs.BackingStoreException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.util.CryptoUtils;
import uk.co.ralsavik.picondo.model.util.DbUtils;
import uk.co.ralsavik.picondo.model.util.InstanceUtils;
import uk.co.ralsavik.picondo.model.util.LicenseUtils;
import uk.co.ralsavik.picondo.model.util.LogPathUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.SignatureValidatorUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.control.AppController;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.control.CustomController;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;
import uk.co.ralsavik.picondo.view.util.QRZWebUtils;
import uk.co.ralsavik.picondo.view.util.ScreenshotUtils;

public class App extends Application {
  /**
   * Set by setupInstance and read by cleanupInstance, which skips the cleanup while this is still
   * null.
   */
  private static InstanceUtils instanceUtils;

  // Application icons in several sizes
  public static final ObservableList<Image> ICONS = FXCollections.observableArrayList(
          new Image(App.class.getResourceAsStream("/image/icon/picondo-256.png")),
          new Image(App.class.getResourceAsStream("/image/icon/picondo-128.png")),
          new Image(App.class.getResourceAsStream("/image/icon/picondo-64.png")),
          new Image(App.class.getResourceAsStream("/image/icon/picondo-48.png")),
          new Image(App.class.getResourceAsStream("/image/icon/picondo-32.png")),
          new Image(App.class.getResourceAsStream("/image/icon/picondo-16.png"))
  );

  public static final String APP_NAME = AppMetadata.APP_NAME;
  public static final String APP_VERSION = AppMetadata.APP_VERSION;
  public static final String HAMLIB_VERSION = "4.7.1";
  public static final String JAVAFX_VERSION = "25.0.3";
  public static final String APP_VERSION_PART = AppMetadata.APP_VERSION_PART;
  public static final String APP_DATE = AppMetadata.APP_DATE;
  public static final String APP_BUILD = AppMetadata.APP_BUILD;

  private static Stage stage;

  /**
   * The constant's name() is the string handed to FXUtils.loadFXML in showApp.
   */
  public enum Fxml {
    app
  }

  /**
   * Creates the log directory and its archive subfolder and publishes the absolute path as the
   * picondo.log.dir system property; main calls this first so the property exists before the other
   * setup steps run. If the folders cannot be created the error goes to standard error and startup
   * carries on.
   */
  public static void initialiseLogPath() {
    // Initialize log directory
    try {
      Path logDir = LogPathUtils.getLogDirectory();
      Files.createDirectories(logDir);
      Files.createDirectories(logDir.resolve("archive"));
      System.setProperty("picondo.log.dir", logDir.toAbsolutePath().toString());
      // Reconfigure Log4j after setting the path
      org.apache.logging.log4j.LogManager.getLogger(); // Trigger reconfiguration
    } catch (IOException e) {
      System.err.println("Failed to create log directory: " + e.getMessage());
    }
  }

  /**
   * Builds the main window on the stage stored by start; it must not run before start has set that
   * field.
   */
  public void showApp() {
    stage.setTitle("Picondo");
    FXUtils.FXMLData fxmlData = FXUtils.loadFXML(Fxml.app.name());
    // The controller is registered straight after loading so later steps, such as the first-run
    // settings call and the close handler, can reach it through ControllerRegistry.
    ControllerRegistry.getInstance().setAppController((AppController) fxmlData.getController());
    Scene scene = new Scene(fxmlData.getPane());
    stage.setScene(scene);
    ScreenshotUtils.registerScreenshotShortcut(scene);

    // Ubuntu Mono
    Font.loadFont(getClass().getResourceAsStream("/font/UbuntuMono-Regular.ttf"), 13);
    Font.loadFont(getClass().getResourceAsStream("/font/UbuntuMono-Bold.ttf"), 13);

    // Ubuntu
    Font.loadFont(getClass().getResourceAsStream("/font/Ubuntu-Regular.ttf"), 13);
    Font.loadFont(getClass().getResourceAsStream("/font/Ubuntu-Bold.ttf"), 13);

    // Only one of the two stylesheets is ever added, chosen by the DARK_THEME preference.
    if (PreferUtils.getBool("DARK_THEME")) {
      scene.getStylesheets().add(getClass().getResource("/theme/dark_modena.css").toExternalForm());
    } else {
      scene.getStylesheets().add(getClass().getResource("/theme/light_modena.css").toExternalForm());
    }

    // Setup close handler
    stage.setOnCloseRequest(event -> handleCloseRequest());

    // Apply saved window preferences
    applyPreferences();

    // A preference write failure here is shown to the user but does not stop startup.
    try {
      PreferUtils.initialiseAppHashcode();
    } catch (BackingStoreException e) {
      AlertUtils.showError(I18NUtils.get("app.error_write_prefer"), e.getMessage());
    }

    // Validate JAR signature
    SignatureValidatorUtils.validateJarSignature();

    // First run: no station callsign set yet
    if (ValidUtils.getIfPresent(PreferUtils.get("STATION_CALLSIGN")) == null) {
      // Opens settings so the user can enter a callsign, then asks whether to report issues and
      // stores the answer as REPORT_ISSUES.
      ControllerRegistry.getInstance().getAppController().onSettingsAction();
      boolean result = AlertUtils.showConfirmInfo(
              I18NUtils.get("app.send_errors.subject"),
              I18NUtils.get("app.send_errors.message"),
              I18NUtils.get("app.send_errors.confirm")
      );
      PreferUtils.put("REPORT_ISSUES", result);
    }

    // The callsign is checked again after the settings step: if it is still missing the process
    // exits instead of showing the window.
    if (ValidUtils.getIfPresent(PreferUtils.get("STATION_CALLSIGN")) != null) {
      stage.show();
    } else {
      Platform.exit();
      System.exit(0);
    }
    LicenseUtils.checkLicense();
  }

  @Override
  public void start(Stage st) throws Exception {
    stage = st;
    LogManager.getLogger().info("Java {} on {}", System.getProperty("java.version"), System.getProperty("os.name"));

    // Set application icons
    stage.getIcons().addAll(ICONS);

    // Setup single-instance handling
    setupInstance();

    // The saved LANG_TAG, or the first entry of CustomController.langTag when none is saved,
    // becomes the default locale before showApp runs.
    Locale.setDefault(Locale.forLanguageTag(
            PreferUtils.get("LANG_TAG", CustomController.langTag[0])
    ));

    showApp();
  }

  /**
   * If registration fails another instance is taken to be running, so SHOW is sent to it and this
   * process exits before any window is built; otherwise incoming messages are routed to
   * handleMessage.
   */
  private void setupInstance() {
    instanceUtils = new InstanceUtils(55888);

    if (!instanceUtils.registerInstance()) {
      LogManager.getLogger().info("Another instance is already running. Notifying it...");
      instanceUtils.sendToRunningInstance("SHOW");
      System.exit(0);
    }

    instanceUtils.setMessageHandler(this::handleMessage);
  }

  /**
   * Only SHOW is acted on: the window is restored and raised and the log controller's status is
   * updated; any other message is just logged.
   */
  private void handleMessage(String message) {
    LogManager.getLogger().info("Received message from another instance: {}", message);

    if ("SHOW".equals(message)) {
      bringToFront();
      ControllerRegistry.getInstance().getLogController().updateStatus(I18NUtils.get("log.instance"));
    }
  }

  /**
   * Un-iconifies before toFront so a minimised window actually reappears; does nothing while the
   * stage has not been set.
   */
  private void bringToFront() {
    if (getStage() != null) {
      getStage().setIconified(false);
      getStage().toFront();
      getStage().requestFocus();
    }
  }

  /**
   * All setup runs before launch, so the log path, database, cookie manager and hashcode
   * preference are ready before start runs on the JavaFX application thread.
   */
  public static void main(String[] args) {
    // Initialize log directory
    initialiseLogPath();

    // initialise DB
    DbUtils.handleDbSetup();

    // QRZWebUtils
    QRZWebUtils.handleCookieManager();

    // prefers
    handleInitialPrefers();

    launch(args);
  }

  /**
   * Generates APP_HASHCODE only when absent, so an existing value is kept across launches.
   */
  private static void handleInitialPrefers() {
    // set the APP_HASHCODE if it is missing
    if (PreferUtils.get("APP_HASHCODE", null) == null) {
      CryptoUtils cryptoUtils = new CryptoUtils();
      PreferUtils.put("APP_HASHCODE", cryptoUtils.getAppHashcode());
    }
  }

  public static Stage getStage() {
    return stage;
  }

  /**
   * Stores the window position and size under the keys applyPreferences reads on the next launch,
   * then flushes them; a flush failure is logged and shown as an error.
   */
  private static void persistPreferences() {
    PreferUtils.put("WIN_X", stage.getX());
    PreferUtils.put("WIN_Y", stage.getY());
    PreferUtils.put("WIN_W", stage.getWidth());
    PreferUtils.put("WIN_H", stage.getHeight());

    try {
      PreferUtils.persist();
    } catch (BackingStoreException e) {
      LogManager.getLogger().error("Cannot save preferences", e);
      AlertUtils.showError(I18NUtils.get("app.error_write_prefer"), e.getMessage());
    }
  }

  /**
   * A saved size counts as present whenever WIN_W, read without an explicit default, is anything
   * other than -1.
   */
  public static boolean isAppSizePreferPresent() {
    return PreferUtils.getDouble("WIN_W") != -1;
  }

  /**
   * With no saved values the window goes to 0,0 and takes the whole screen size reported by AWT,
   * e.g. a 1920 by 1080 screen gives a 1920 by 1080 window.
   */
  private void applyPreferences() {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    stage.setX(PreferUtils.getDouble("WIN_X", 0));
    stage.setY(PreferUtils.getDouble("WIN_Y", 0));
    stage.setWidth(PreferUtils.getDouble("WIN_W", screenSize.getWidth()));
    stage.setHeight(PreferUtils.getDouble("WIN_H", screenSize.getHeight()));
  }

  public static void cleanupInstance() {
    if (instanceUtils != null) {
      instanceUtils.cleanup();
    }
  }

  /**
   * Order matters: window and controller preferences are saved first, then rig, digital mode,
   * cluster polling and map updates are stopped, the instance registration released and the
   * database pool closed, and only then does the process exit, since nothing after System.exit
   * runs.
   */
  public static void handleCloseRequest() {
    persistPreferences();
    ControllerRegistry.getInstance().getAppController().persistPreferences();
    ControllerRegistry.getInstance().getAppController().stopRigConnection();
    ControllerRegistry.getInstance().getAppController().stopDigitalModes();
    ControllerRegistry.getInstance().getDxClusterController().stopPolling();
    ControllerRegistry.getInstance().getMapController().stopMapUpdates();
    ControllerRegistry.getInstance().getListController().persistColumnStates();
    ControllerRegistry.getInstance().getLogController().persistPreferences();
    ControllerRegistry.getInstance().getActivityController().handleClose();
    cleanupInstance();
    Access.closePool();
    Platform.exit();
    System.exit(0);
  }
}
