package uk.co.ralsavik.picondo.view.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.model.entity.Profile;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidFieldUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;

/**
 * Various utility methods
 */
@SuppressWarnings("WeakerAccess")
public class FXUtils {


  /**
   * Holder for a loaded pane and its controller.
   */
  public final static class FXMLData {
    private final Pane pane;
    private final Initializable controller;

    public FXMLData(Pane pane, Initializable controller) {
      this.pane = pane;
      this.controller = controller;
    }

    public Pane getPane() {
      return pane;
    }

    public Initializable getController() {
      return controller;
    }
  }

  /**
   * Base Text Validator class
   */
  public static abstract class TextValidator {
    protected TextField field;
    protected boolean required;

    public TextValidator(TextField field) {
      this(field, false);
    }

    public TextValidator(TextField field, boolean required) {
      this.field = field;
      this.required = required;
    }

    public String text() {
      return field.getText().trim();
    }

    protected boolean isRequired() {
      return required;
    }

    public void setRequired(boolean required) {
      this.required = required;
    }

    protected TextField getField() {
      return field;
    }

    public abstract boolean isValid();
  }

  /**
   * Check for mandatory string fields.
   */
  public static class MandatoryTextValidator extends TextValidator {

    public MandatoryTextValidator(TextField field) {
      super(field);
    }
    public boolean isValid() {
      return field.getText() != null && !field.getText().isBlank();
    }
  }

  /**
   * A Gridsquare, optionally required.
   */
  public static class GridsquareTextValidator extends TextValidator {

    public GridsquareTextValidator(TextField field, boolean required) {
      super(field, required);
    }
    public boolean isValid() {
      // When getIfPresent gives null, validity depends only on whether the field is required.
      return ValidUtils.getIfPresent(text()) != null ? ValidUtils.isValidGridsquare(text()) : !isRequired();
    }
  }

  /**
   * Server name or IP Address.
   */
  public static class ServerNameOrIpAddressTextValidator extends TextValidator {

    public ServerNameOrIpAddressTextValidator(TextField field, boolean required) {
      super(field, required);
    }
    public boolean isValid() {
      return ValidUtils.getIfPresent(text()) != null ? ValidUtils.isValidServerAddress(ValidUtils.getIfPresent(text())) : !isRequired();
    }
  }

  /**
   * The Email is required.
   */
  public static class EmailValidator extends TextValidator {
    public EmailValidator(TextField textField) {
      super(textField);
    }
    public boolean isValid() {
      return ValidUtils.isValidEmail(field.getText().trim());
    }
  }

  /**
   * Check for the Callsign
   */
  public static class CallsignTextValidator extends TextValidator {
    /**
     * Holds the result of the last isValid call and is false until isValid has first run.
     */
    private boolean valid = false;

    public CallsignTextValidator(TextField field) {
      super(field);
    }

    public boolean getCurrentValid() {
      return valid;
    }

    @Override
    public boolean isValid() {
      // getCurrentValid returns this stored value without validating again.
      valid = FXUtils.getIfPresent(field) != null && ValidFieldUtils.isValidCallsign(FXUtils.getIfPresent(field));
      return valid;
    }
  }

  /**
   * An RST.
   */
  public static class RSTTextValidator extends TextValidator {
    public RSTTextValidator(TextField field) {
      super(field);
    }
    @Override
    public boolean isValid() {
      return FXUtils.getIfPresent(field) != null && ValidUtils.isValidRST(FXUtils.getIfPresent(field));
    }
  }

  /**
   * Ensure a minimum or maximum length
   */
  static public class LengthTextValidator extends TextValidator {
    private final int min;
    private final int max;

    public LengthTextValidator(TextField field, int min, int max) {
      super(field);
      this.min = min;
      this.max = max;
      // The field is flagged as soon as the validator is built if its trimmed text is shorter than
      // min.
      if (text().length() < min) {
        setErrorStyle(field);
      }
    }

    @Override
    public boolean isValid() {
      String text = field.getText();
      if (text != null) {
        text = text.trim();
      }

      // The text is trimmed before checking its length, and blank text is always invalid, even
      // when min is 0. For example, with min 3 and max 10, "  ab " trims to "ab" (2 characters)
      // and fails.
      return text != null && !text.isBlank() && text.length() >= min && text.length() <= max;
    }
  }

  private final static String ERROR_STYLE = "-fx-border-color: #ff4444";
  private final static String NORMAL_STYLE = "-fx-border-color: #cccccc";
  private final static String VALID_STYLE = "-fx-border-color: #44cc44";
  /**
   * Read once when the class loads, so changing DARK_THEME later does not affect images loaded
   * through this class.
   */
  private final static String imagePath = PreferUtils.getBool("DARK_THEME") ? "dark" : "light";

  private final static Logger LOGGER = LogManager.getLogger();

  public static Image getProfileImage(int profile) {
    // The profile is compared by ordinal. Any other value returns null.
    if (profile == Profile.GENERAL.ordinal()) {
      return getSmallImage("book");
    } else if (profile == Profile.CONTEST.ordinal()) {
      return getSmallImage("trophy");
    } else if (profile == Profile.POTA.ordinal()) {
      return getSmallImage("tree-pine");
    } else if (profile == Profile.SOTA.ordinal()) {
      return getSmallImage("mountain");
    } else if (profile == Profile.WWFF.ordinal()) {
      return getSmallImage("leaf");
    } else if (profile == Profile.QOTA.ordinal()) {
      return getSmallImage("shrub");
    }

    return null;
  }

  /**
   * Set the validity style
   * @param field the field to set style on
   */
  public static void setValidStyle(TextField field) {
    field.setStyle(VALID_STYLE);
  }

  /**
   * Set the validity style
   * @param control the control to set style on
   */
  public static void setValidStyle(Control control) {
    control.setStyle(VALID_STYLE);
  }

  /**
   * Set a normal style.
   *
   * @param field the field to set style on
   */
  public static void setNormalStyle(TextField field) {
    field.setStyle(NORMAL_STYLE);
  }

  /**
   * Set an error red style.
   *
   * @param field the field to set style on
   */
  public static void setErrorStyle(TextField field) {
    field.setStyle(ERROR_STYLE);
  }

  /**
   * Set an error red style on a control.
   *
   * @param control the control to set style on
   */
  public static void setErrorStyle(Control control) {
    control.setStyle(ERROR_STYLE);
  }

  /**
   * Set a listener on a password field.
   *
   * @param passwordField the password field to process
   * @param preferKey the preference key
   */
  @SuppressWarnings("SameParameterValue")
  public static void setPasswordFieldStyle(PasswordField passwordField, final String preferKey) {
    // A stored password shows the valid style up front. Without one, the empty field is marked as
    // an error.
    if (PreferUtils.get(preferKey) == null || PreferUtils.get(preferKey).isBlank()) {
      setErrorStyle(passwordField);
    } else {
      setValidStyle(passwordField);
    }
    passwordField.textProperty().addListener(new ChangeListener<>() {
      @Override
      public void changed(ObservableValue<? extends String> observableValue, String oldValue, String newValue) {
        // The preference is read on every change, so saving a password changes how later edits are
        // styled.
        if (PreferUtils.get(preferKey) == null || PreferUtils.get(preferKey).isBlank()) {
          if (newValue.isBlank()) {
            setErrorStyle(passwordField);
          } else {
            setNormalStyle(passwordField);
          }
        } else {
          // With a password already stored, typing switches to the normal style and clearing the
          // field goes back to valid. The style changes only when the text crosses between blank
          // and non-blank.
          if (oldValue.isBlank() && !newValue.isBlank()) {
            setNormalStyle(passwordField);
          } else if (!oldValue.isBlank() && newValue.isBlank()) {
            setValidStyle(passwordField);
          }
        }
      }
    });
  }

  /**
   * Get the valid email address or null.
   * @param field the field to process
   * @return the String or null
   */
  public static String getIfValidEmail(TextField field) {
    // The text is trimmed. Returns null for a null field, null text, blank text or an invalid
    // address.
    return (field != null && field.getText() != null && !field.getText().isBlank() && ValidUtils.isValidEmail(field.getText().trim())) ?
            field.getText().trim() : null;
  }

  /**
   * Return the string if it's not null, empty or blank, else null handling
   * @param field the field into which the text has been entered
   * @return the string, else null
   */
  public static String getIfPresent(TextField field) {
    return (field != null && field.getText() != null && !field.getText().isBlank()) ?
            field.getText().trim() : null;
  }

  /**
   * Select the spinner's editor text when it gains focus.
   *
   * @param spinner the spinner whose editor text will be selected
   */
  @SuppressWarnings("unused")
  public static void setupSelectSpinnerValue(Spinner<Integer> spinner) {
    final TextField editor = spinner.getEditor();
    editor.focusedProperty().addListener(
            (observable, wasFocused, isNowFocused) -> {
              // The selection is deferred so it runs after the focus change has been processed.
              if (isNowFocused)
                Platform.runLater(editor::selectAll);
            });
  }

  /**
   * Simple Text Field that cannot exceed a certain number of characters in length
   *
   * @param textField the field to constrain
   * @param chars the max number of characters to allow
   */
  public static void setupMaxLengthField(final TextField textField, final int chars) {
    textField.textProperty().addListener(new ChangeListener<>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        if (newValue.length() > chars) {
          // setText fires this listener again with the truncated value, which is within the limit,
          // so it does not loop. For example, with chars 4, "ABCDEF" becomes "ABCD".
          textField.setText(newValue.substring(0, chars));
        }
      }
    });
  }

  /**
   * Load an fxml file with the i18n bundle.
   * @param fxml filename of the fxml
   * @return the loaded pane and controller, or null on failure
   */
  @SuppressWarnings("WeakerAccess")
  public static FXMLData loadFXML(String fxml) {
    try {
      // The resource is "/fxml/<name>.fxml", loaded with the "i18n.messages" bundle for the
      // default locale.
      final ResourceBundle i18nBundle = ResourceBundle.getBundle("i18n.messages", Locale.getDefault());
      FXMLLoader loader = new FXMLLoader(App.class.getResource(String.format("/fxml/%s.fxml", fxml)), i18nBundle);

      return new FXMLData(loader.load(), loader.getController());

    } catch (IOException e) {
      // After the error is shown, null is returned, so callers must handle null.
      AlertUtils.showError(I18NUtils.get("app.fxml_load_error"), e.getMessage());
    }

    return null;
  }

  public static void setupValidation(final TextField field, final TextValidator textValidator) {
    // Only required fields are checked straight away, so an empty optional field is not flagged on
    // first display.
    if (textValidator.isRequired()) {
      applyValidation(textValidator);
    }

    // Listeners are attached to field, but styles are applied to the validator's own field, so
    // both should be the same field.
    field.textProperty().addListener(new ChangeListener<>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        applyValidation(textValidator);
      }
    });
    field.focusedProperty().addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable,
                          Boolean oldValue, Boolean newValue) {
        // newValue false means focus was lost.
        if (!newValue) {
          applyValidation(textValidator);
        }
      }
    });
  }

  /**
   * Apply the error or normal style according to the validator.
   *
   * @param textValidator the validator we implement
   */
  private static void applyValidation(final TextValidator textValidator) {
    if (!textValidator.isValid()) {
      textValidator.getField().setStyle(ERROR_STYLE);
    } else {
      // A passing field gets NORMAL_STYLE, not VALID_STYLE.
      textValidator.getField().setStyle(NORMAL_STYLE);
    }
  }
  /**
   * Force uppercase.
   *
   * @param field the field that will have its text converted to uppercase
   */
  public static void setupUppercaseField(final TextField field) {
    field.textProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue != null) {
        // setText is skipped when the text is already uppercase, so the change it fires does not
        // set the text again.
        if (!newValue.equals(newValue.toUpperCase())) {
          field.setText(newValue.toUpperCase());
        }
      }
    });
  }

  /**
   * Get the large image.
   *
   * @param image the filename of the image
   * @return the image
   */
  public static Image getLargeImage(String image) {
    return new Image(String.format("/image/%s/large/%s.png", imagePath, image));
  }

  /**
   * Get the medium image.
   *
   * @param image the filename of the image
   * @return the image
   */
  public static Image getMediumImage(String image) {
    return new Image(String.format("/image/%s/medium/%s.png", imagePath, image));
  }

  /**
   * Get the small image.
   *
   * @param image the filename of the image
   * @return the image
   */
  public static Image getSmallImage(String image) {
    return new Image(String.format("/image/%s/small/%s.png", imagePath, image));
  }

  /**
   * Set default UX for a Pane.
   * @param pane the incoming pane
   */
  @SuppressWarnings({"unused", "SameParameterValue"})
  public static void initialisePane(Pane pane) {
    // -1 is Region.USE_COMPUTED_SIZE, so the pane takes its size from its content.
    pane.setPrefWidth(-1);
    pane.setPrefHeight(-1);

    // The preference is checked on each call. The stylesheet is added only for the dark theme.
    if (PreferUtils.getBool("DARK_THEME")) {
      pane.getStylesheets().add(App.class.getResource("/theme/dark_modena.css").toExternalForm());
    }
  }

  /**
   * Set the width and height of the stage. Set the minimum, maximum and default values to
   * the same figures and prevent resizing.
   *
   * @param stage the stage to change
   * @param width the width of the stage
   * @param height the height of the stage
   */
  public static void setStageSize(Stage stage, double width, double height) {
    // Setting min, max and current size to the same values pins the stage at this size.
    stage.setMinWidth(width);
    stage.setMinHeight(height);
    stage.setWidth(width);
    stage.setHeight(height);
    stage.setMaxWidth(width);
    stage.setMaxHeight(height);
  }

  /**
   * Takes the users' default browser to the URL passed in and initiates a new virtual
   * thread to complete the operation.
   * @param linkUrl the http or https uri
   */
  public static void goToBrowserLink(final String linkUrl) {
    // The browser is opened off the FX thread. Failures, including a malformed URI, are only
    // logged, and nothing happens when Desktop is unsupported.
    Thread.startVirtualThread(() -> {
      if (Desktop.isDesktopSupported()) {
        try {
          Desktop.getDesktop().browse(new URI(linkUrl));
        } catch (IOException | URISyntaxException ex) {
          LOGGER.error(ex.getMessage(), ex);
        }
      }
    });
  }

  /**
   * Set the info status on the provided label
   *
   * @param text the text to add to the label
   * @param statusLabel the status label which will have the text set
   */
  public static void displayInfoStatus(String text, Label statusLabel) {
    // A new ImageView is created on every call.
    statusLabel.setGraphic(new ImageView(FXUtils.getMediumImage("info")));
    statusLabel.setText(text);
  }

  /**
   * Set the error status on the provided label
   *
   * @param text the text to add to the label
   * @param statusLabel the status label which will have the text set
   */
  public static void displayErrorStatus(String text, Label statusLabel) {
    statusLabel.setGraphic(new ImageView(FXUtils.getMediumImage("ban")));
    statusLabel.setText(text);
  }

  /**
   * Clear the status on the provided label
   *
   * @param statusLabel the status label which will be cleared
   */
  public static void clearStatus(Label statusLabel) {
    statusLabel.setGraphic(null);
    statusLabel.setText("");
  }

  /**
   * Create a circled letter label.
   *
   * @param letter the letter to display
   * @param borderColor the colour of the circle border
   * @param message the relevant hint message
   * @return the constructed label
   */
  public static Label createCircledLetterLabel(final String letter, final Color borderColor,
                                               final String message) {
    Label label = new Label(letter);
    label.setFont(Font.font(16));
    label.setAlignment(Pos.CENTER);

    Tooltip toolTip = new Tooltip(message);
    label.setTooltip(toolTip);

    Circle circle = new Circle();
    // A radius of 20 gives a 40 px circle around the 16-point letter.
    circle.setRadius(20.0);
    circle.setFill(Color.TRANSPARENT);
    circle.setStroke(borderColor);
    circle.setStrokeWidth(3);

    StackPane stackPane = new StackPane();
    // The circle is added first so the label is drawn on top of it.
    stackPane.getChildren().addAll(circle, label);
    stackPane.setAlignment(Pos.CENTER);

    Label containerLabel = new Label();
    containerLabel.setGraphic(stackPane);
    // GRAPHIC_ONLY shows just the circle stack. The tooltip is attached to the inner label.
    containerLabel.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

    return containerLabel;
  }
}
