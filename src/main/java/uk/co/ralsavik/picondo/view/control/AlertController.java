/*
 * Drives a modal alert window whose buttons depend on its type: warnings offer proceed and cancel,
 * while info and error show only a close button. Callers set the stage first, because setData
 * writes the title through it and the stage must take its modality and owner before it is shown.
 * setStage also registers the screenshot shortcut on the stage's scene, so the scene must already
 * be attached. Proceed runs the callback and then hides the window, and close only hides it. The
 * link hides the window and then runs its callback on a later FX pulse.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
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
import uk.co.ralsavik.picondo.view.util.ScreenshotUtils;

public class AlertController implements Initializable {

	public enum Type {
		info,
		error,
		warn
	}
	
	private Stage stage;
	/**
	 * Called by onProceedAction, whose button setData shows only for the warn type.
	 */
	private AlertUtils.Callback callback;
	private AlertUtils.LinkCallback linkCallback;
	
	@FXML
    private ImageView okImage;
	@FXML
    private ImageView cancelImage;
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
	private Button proceedButton;
	@FXML
	private Button closeButton;
	@FXML
	private Hyperlink link;
	
	@Override
	public void initialize(URL url, ResourceBundle arg1) {
		okImage.setImage(FXUtils.getSmallImage("check"));
		cancelImage.setImage(FXUtils.getSmallImage("circle-x"));
		copyImage.setImage(FXUtils.getSmallImage("copy"));
		link.setVisible(false);
	}
	
	public void setCallback(final AlertUtils.Callback callback) {
		this.callback = callback;
	}
	
	public void setLinkText(final String text) {
		link.setText(text);
	}
	
	public void setLinkCallback(final AlertUtils.LinkCallback callback) {
		this.linkCallback = callback;
		link.setVisible(true);
	}
	
	/**
	 * Each type picks its icon, its title and whether proceed is offered; focus then starts on the
	 * close button rather than on proceed.
	 */
	public void setData(Type type, String subject, String message) {
		if (type.equals(Type.info)) {
			setupProceedButton(false);
			typeImage.setImage(FXUtils.getLargeImage("info"));
			stage.setTitle(I18NUtils.get("alert.info"));
		} else if (type.equals(Type.error)) {
			setupProceedButton(false);
			typeImage.setImage(FXUtils.getLargeImage("ban"));
			stage.setTitle(I18NUtils.get("alert.error"));
		} else if (type.equals(Type.warn)) {
			setupProceedButton(true);
			typeImage.setImage(FXUtils.getLargeImage("triangle-alert"));
			stage.setTitle(I18NUtils.get("alert.warn"));
		}
		subjectLabel.setText(subject);
		messageLabel.setText(message);
		closeButton.requestFocus();
	}
	
	/**
	 * Turning managed off along with visible takes the hidden button out of layout, so it leaves
	 * no gap. The close button reads Cancel beside proceed and Close when it stands alone.
	 */
	private void setupProceedButton(boolean visible) {
		proceedButton.setVisible(visible);
		proceedButton.setManaged(visible);
		if (visible) {
			closeButton.setText(I18NUtils.get("window.cancel"));
		} else {
			closeButton.setText(I18NUtils.get("window.close"));
		}
	}
	
	@FXML
	public void onProceedAction() {
		callback.onProceedAction();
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
		// Subject and message are joined with a newline and placed on the system clipboard as
		// plain text.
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
		ScreenshotUtils.registerScreenshotShortcut(this.stage.getScene());
	}
	
	@FXML
	public void onLinkAction() {
		// Deferred to a later FX pulse; the window is hidden before the link callback runs.
		Platform.runLater(() -> {
			stage.hide();
			linkCallback.onLinkAction();
		});
	}

}
