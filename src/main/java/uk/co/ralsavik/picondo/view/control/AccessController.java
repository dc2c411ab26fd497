/*
 * Settings page for enabling API access. It loads the saved flag and API key into the form, saves
 * the flag on OK, and starts or stops the app's API controller to match. It can also copy the
 * displayed key to the system clipboard.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

import uk.co.ralsavik.picondo.model.util.PreferUtils;

public class AccessController implements Initializable, SettingsStore {

  @FXML
  private CheckBox enableCheck;
  @FXML
  private TextField apiKeyField;

  @Override
  public void initialize(URL url, ResourceBundle resourceBundle) {

    enableCheck.setSelected(PreferUtils.getBool("ACCESS_ENABLED"));
    apiKeyField.setText(PreferUtils.get("API_KEY"));
  }

  /**
   * Saves the checkbox state, then starts the API controller only if it is stopped and enabled, or
   * stops it only if it is running and disabled. Otherwise running state is left alone. Always
   * returns null.
   */
  @Override
  public String onOKAction() {

    PreferUtils.put("ACCESS_ENABLED", enableCheck.isSelected());

    if (!ControllerRegistry.getInstance().getAppController().isApiControllerRunning()
            && enableCheck.isSelected()) {
      ControllerRegistry.getInstance().getAppController().initialiseApiController();
    } else if (ControllerRegistry.getInstance().getAppController().isApiControllerRunning()
            && !enableCheck.isSelected()) {
      ControllerRegistry.getInstance().getAppController().stopApiController();
    }

    return null;
  }

  /**
   * Replaces the system clipboard contents with the key field's current text as plain text.
   */
  public void onCopyAction() {

    final Clipboard clipboard = Clipboard.getSystemClipboard();
    final ClipboardContent content = new ClipboardContent();
    content.putString(apiKeyField.getText());
    clipboard.setContent(content);
  }
}
