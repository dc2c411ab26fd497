package uk.co.ralsavik.picondo.view.control;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.view.util.FXUtils;

public class AboutController implements Initializable {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Dialog window, owned by the main stage once setStage has run.
   */
  private Stage stage;

  @FXML
  private WebView licView;

  @FXML
  private TableColumn<Attribution, String> nameColumn;

  @FXML
  private TableColumn<Attribution, String> aboutColumn;

  @FXML
  private TableView<Attribution> attriTable;

  /**
   * System here is the nested row class below, not java.lang.System.
   */
  @FXML
  private TableColumn<System, String> sysNameColumn;

  @FXML
  private TableColumn<System, String> sysValueColumn;

  @FXML
  private TableView<System> sysTable;

  @FXML
  private Label nameVersionLabel;

  @FXML
  private Label copyLabel;

  @FXML
  private Label releaseDateLabel;

  /**
   * Sets the labels, loads the licence, configures both tables and fills them; FXML injection must
   * have completed before this runs.
   */
  @Override
  public void initialize(URL url, ResourceBundle resourceBundle) {

    nameVersionLabel.setText(String.format("%s %s", "Picondo", App.APP_VERSION_PART));
    showLicence();
    int year = Year.now().getValue();
    String yearText = "2025";
    // Shows the fixed start year alone until the calendar passes it, then a range ending at the
    // current year.
    if (year > 2025) {
      yearText = String.format("2025-%d", year);
    }
    copyLabel.setText(String.format("Copyright © %s Alex Sample (X0ABC)", yearText));
    releaseDateLabel.setText(String.format("%s-%s", App.APP_DATE, App.APP_BUILD));

    attriTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    // PropertyValueFactory finds the row's nameProperty() or getName() by the given name, so these
    // strings must match the accessors of the row classes.
    nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
    aboutColumn.setCellValueFactory(new PropertyValueFactory<>("about"));

    sysTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
    sysNameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
    sysValueColumn.setCellValueFactory(new PropertyValueFactory<>("value"));

    // Each cell reuses one Hyperlink for its whole life and only changes its text as rows are
    // recycled.
    nameColumn.setCellFactory(col -> new TableCell<>() {
      private final Hyperlink link = new Hyperlink();

      {
        link.setOnAction(e -> {
          // The link target comes from the whole row item, since the cell value is only the name
          // text.
          Attribution attri = getTableRow().getItem();
          FXUtils.goToBrowserLink(attri.getLink());
        });
      }

      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Empty or recycled rows clear the graphic so no stale link is shown.
        if (empty || item == null) {
          setGraphic(null);
        } else {
          link.setText(item);
          setGraphic(link);
        }
      }
    });

    attriTable.setItems(prepareAttributions());
    sysTable.setItems(prepareSystems());
  }

  /**
   * Reads /EULA.html from the classpath as UTF-8 and loads it as inline HTML. If the resource is
   * missing, the view stays blank, and read errors are logged only.
   */
  private void showLicence() {

    try {
      InputStream eulaStream = this.getClass().getResourceAsStream("/EULA.html");

      if (eulaStream != null) {
        String eula = new String(eulaStream.readAllBytes(), StandardCharsets.UTF_8);
        licView.getEngine().loadContent(eula);
        eulaStream.close();
      }
    } catch (IOException e) {
      LOGGER.error(e.getMessage(), e);
    }
  }

  /**
   * Returns a new list of fixed name, description and link entries on each call; table order is
   * the order added here.
   */
  public ObservableList<Attribution> prepareAttributions() {

    ObservableList<Attribution> attris = FXCollections.observableArrayList();
    attris.addAll(new Attribution("Catppuccin", "Dark theme inspired by Mocha",
        "https://catppuccin.com/"),
        new Attribution("Flaticon", "Dolphin graphic",
            "https://www.flaticon.com/free-icon/dolphin_4972148"),
        new Attribution("Flaticon", "Vibration graphic",
            "https://www.flaticon.com/free-icon/music_13943483"),
        new Attribution("Flyway", "Database migrations",
            "https://github.com/flyway/flyway"),
        new Attribution("Hamlib", "Interact with amateur ham radio equipment",
            "https://github.com/Hamlib/Hamlib"),
        new Attribution("Hamlibjni", "A JNI wrapper for Hamlib",
            "https://github.com/faocrates/hamlibjni"),
        new Attribution("HikariCP", "Database connection pool",
            "https://github.com/brettwooldridge/HikariCP"),
        new Attribution("Jackson", "Interact with JSON content",
            "https://github.com/FasterXML/jackson"),
        new Attribution("Java", "Java based on GraalVM",
            "https://www.graalvm.org/"),
        new Attribution("JavaFX", "Client application platform",
            "https://openjfx.io/"),
        new Attribution("JSerialComm", "Allow access to serial ports",
            "https://github.com/Fazecast/jSerialComm"),
        new Attribution("Leaflet.geodesic", "Draw geodesic lines and circles",
            "https://github.com/henrythasler/Leaflet.Geodesic"),
        new Attribution("Leafletjs", "Interactive map",
            "https://leafletjs.com"),
        new Attribution("Leaflet.Terminator", "Overlay day and night regions on a Leaflet Earth map",
            "https://github.com/joergdietrich/Leaflet.Terminator"),
        new Attribution("Log4J2", "Application logging",
            "https://github.com/apache/logging-log4j2"),
        new Attribution("Lucide", "Icon theme",
            "https://lucide.dev"),
        new Attribution("OpenFreeMap", "World map provider",
            "https://openfreemap.org/"),
        new Attribution("OpenStreetMap", "World map geographic data",
            "https://www.openstreetmap.org/"),
        new Attribution("SQLite-JDBC", "Database access",
            "https://github.com/xerial/sqlite-jdbc")
    );

    return attris;
  }

  /**
   * Builds one row per key in the listed order. A few keys get values computed here or fixed
   * strings, and the rest come from JVM system properties. Keys with a null value, such as a
   * property the JVM does not set, get no row.
   */
  public ObservableList<System> prepareSystems() {

    List<String> keys = new ArrayList<>();
    Collections.addAll(keys,
        "hamlib.version",
        "java.home",
        "java.vendor",
        "java.vendor.version",
        "java.version",
        "java.version.date",
        "javafx.version",
        "os.arch",
        "os.name",
        "os.version",
        "picondo.db.size",
        "picondo.memory.heap.total",
        "picondo.memory.heap.used",
        "picondo.version",
        "user.country",
        "user.home",
        "user.language",
        "user.name",
        "user.timezone");

    ObservableList<System> systems = FXCollections.observableArrayList();
    // Fully qualified because the nested System class hides java.lang.System inside this class.
    Properties properties = java.lang.System.getProperties();

    for (String key : keys) {

      String value = null;

      // Hamlib and JavaFX versions are fixed values
      if (key.equals("hamlib.version")) {
        value = "4.7.1";
      } else if (key.equals("javafx.version")) {
        value = "25.0.3";
      } else if (key.equals("picondo.db.size")) {
        value = getDbSize();
      } else if (key.equals("picondo.memory.heap.used")) {
        value = getUsedMemory();
      } else if (key.equals("picondo.memory.heap.total")) {
        value = getTotalMemory();
      } else if (key.equals("picondo.version")) {
        value = App.APP_VERSION;
      } else {
        value = properties.getProperty(key);
      }

      // Skips absent properties rather than showing empty rows.
      if (value != null) {
        systems.add(new System(key, value));
      }
    }

    return systems;
  }

  /**
   * Used heap is allocated heap minus free heap, not the maximum heap. It is divided by 1,048,576
   * and shown with grouping: 1,610,612,736 bytes used gives "1,536.0MB".
   */
  private static String getUsedMemory() {
    Runtime rt = Runtime.getRuntime();
    long total = rt.totalMemory();
    long free = rt.freeMemory();
    long used = total - free;
    double usedMB = used / 1_048_576.0;
    return String.format("%,.1fMB", usedMB);
  }

  /**
   * Reports heap currently reserved by the JVM, which can grow up to its maximum later.
   */
  private static String getTotalMemory() {
    Runtime rt = Runtime.getRuntime();
    long total = rt.totalMemory();
    double totalMB = total / 1_048_576.0;
    return String.format("%,.1fMB", totalMB);
  }

  /**
   * Size of the database file at Access.DB_PATH, in the same MB format as the memory values.
   */
  private static String getDbSize() {

    long bytes = 0;

    try {
      bytes = Files.size(Path.of(Access.DB_PATH));
    } catch (IOException e) {
      // The AppException propagates out of prepareSystems and so out of initialize.
      throw new AppException("Failed to get db size", e);
    }

    double megabytes = bytes / 1_048_576.0;
    String value = String.format("%,.1fMB", megabytes);

    return value;
  }

  /**
   * JavaFX allows modality and owner only before a window is first shown, so this must be called
   * before the dialog is displayed.
   */
  public void setStage(Stage stage) {

    this.stage = stage;
    this.stage.initModality(Modality.WINDOW_MODAL);
    this.stage.initOwner(App.getStage());
    this.stage.setTitle("Picondo");
    this.stage.setMinWidth(500);
    this.stage.setMinHeight(460);
  }

  /**
   * Table row for one system value; the no-arg constructor gives empty strings.
   */
  public static class System {

    private StringProperty name;
    private StringProperty value;

    public System() {
      name = new SimpleStringProperty("");
      value = new SimpleStringProperty("");
    }

    public System(String name, String value) {
      this.name = new SimpleStringProperty(name);
      this.value = new SimpleStringProperty(value);
    }

    public StringProperty nameProperty() {
      return name;
    }

    public StringProperty valueProperty() {
      return value;
    }

    public String getName() {
      return name.get();
    }

    public String getValue() {
      return value.get();
    }
  }

  /**
   * Table row for one attribution; the name column shows the name as a link that opens the link
   * value.
   */
  public static class Attribution {

    private StringProperty name;
    private StringProperty about;
    private StringProperty link;

    public Attribution() {
      name = new SimpleStringProperty("");
      about = new SimpleStringProperty("");
      link = new SimpleStringProperty("");
    }

    public Attribution(String name, String about, String link) {
      this.name = new SimpleStringProperty(name);
      this.about = new SimpleStringProperty(about);
      this.link = new SimpleStringProperty(link);
    }

    public StringProperty nameProperty() {
      return name;
    }

    public StringProperty aboutProperty() {
      return about;
    }

    public StringProperty linkProperty() {
      return link;
    }

    public String getLink() {
      return link.get();
    }

    public String getName() {
      return name.get();
    }

    public String getAbout() {
      return about.get();
    }
  }
}
