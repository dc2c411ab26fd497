/*
 * Drives a modal alert window that shows a typed icon, a subject and a message, a checkbox the
 * caller can read back, a continue button, a copy button and an optional link. Callers must call
 * setStage before setData, because setData sets the window title through the stage. setStage must
 * also run before the stage is shown, since JavaFX only accepts modality and owner before then.
 * Continue runs the optional proceed callback and then hides the window. The link hides the window
 * and then runs its callback on a later FX pulse.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.Modality;
import javafx.stage.Stage;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.view.util.AlertUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class AlertConfirmController implements Initializable {

	public enum Type {
		info,
		error,
		warn
	}
	
	private Stage stage;
	private AlertUtils.Callback callback;
	/**
	 * Run by onLinkAction; setting it through setLinkCallback is also what makes the link visible.
	 */
	private AlertUtils.LinkCallback linkCallback;
	
	@FXML
    private CheckBox confirmedCheck;
	@FXML
    private ImageView continueImage;
	@FXML
    private ImageView copyImage;
	@FXML
    private Label messageLabel;
	@FXML
    private Label subjectLabel;
	@FXML
	private ImageView typeImage;
	@FXML
	private Button copyButton;
	@FXML
	private Button continueButton;
	@FXML
	private Hyperlink link;
	
	@Override
	public void initialize(URL url, ResourceBundle arg1) {
		continueImage.setImage(FXUtils.getSmallImage("arrow-right"));
		copyImage.setImage(FXUtils.getSmallImage("copy"));
		// The link stays hidden until setLinkCallback supplies a handler for it.
		link.setVisible(false);
	}
	
	public void setCallback(final AlertUtils.Callback callback) {
		this.callback = callback;
	}
	
	public void setLinkText(final String text) {
		link.setText(text);
	}
	
	/**
	 * setData ticks the checkbox, so this reads true unless the user unticks it before closing.
	 */
	public boolean getConfirmed() {
		return confirmedCheck.isSelected();
	}
	
	public void setLinkCallback(final AlertUtils.LinkCallback callback) {
		this.linkCallback = callback;
		link.setVisible(true);
	}
	
	/**
	 * Needs setStage first, since each branch writes the title on the stage; every call relabels
	 * the checkbox with confirm and ticks it again.
	 */
	public void setData(Type type, String subject, String message, String confirm) {
		setupProceedButton();
		if (type.equals(Type.info)) {
			typeImage.setImage(FXUtils.getLargeImage("info"));
			stage.setTitle(I18NUtils.get("alert.info"));
		} else if (type.equals(Type.error)) {
			typeImage.setImage(FXUtils.getLargeImage("ban"));
			stage.setTitle(I18NUtils.get("alert.error"));
		} else if (type.equals(Type.warn)) {
			typeImage.setImage(FXUtils.getLargeImage("triangle-alert"));
			stage.setTitle(I18NUtils.get("alert.warn"));
		}
		subjectLabel.setText(subject);
		messageLabel.setText(message);
		continueButton.requestFocus();
		confirmedCheck.setText(confirm);
		confirmedCheck.setSelected(true);
	}
	
	private void setupProceedButton() {
		continueButton.setVisible(true);
		continueButton.setManaged(true);
		continueButton.setText(I18NUtils.get("window.continue"));
	}
	
	@FXML
	public void onContinueAction() {
		if(callback != null) {
			callback.onProceedAction();
		}
		stage.hide();
	}
	
	public void hideCopyButton() {
		copyButton.setVisible(false);
	}
	
	@FXML
	public void onCloseAction() {
		stage.hide();
	}
	
	@FXML
	public void onCopyAction() {
		// Joins subject and message with a newline, so subject "Saved" and message "Done" reach
		// the clipboard as "Saved", a line break, then "Done".
		final String copy = String.format("%s\n%s", new Object[] { subjectLabel.getText(), messageLabel.getText() });
		final Clipboard clipboard = Clipboard.getSystemClipboard();
		final ClipboardContent content= new ClipboardContent();
		content.putString(copy);
		clipboard.setContent(content);
	}

	public void setStage(Stage stage) {
		this.stage = stage;
		this.stage.initModality(Modality.WINDOW_MODAL);
		this.stage.initOwner(App.getStage());
	}
	
	@FXML
	public void onLinkAction() {
		// Hiding and the callback are both deferred to a later FX pulse, and the window is hidden
		// before the callback runs.
		Platform.runLater(() -> {
			stage.hide();
			linkCallback.onLinkAction();
		});
	}

}
