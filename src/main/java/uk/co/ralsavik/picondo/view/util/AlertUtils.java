/*
 * Builds modal alert windows from FXML. Each method loads a layout, prepares its pane, casts the
 * controller and puts the pane in a new Stage with the app icons. It then hands the stage and
 * content to the controller and blocks in showAndWait until the window closes. Error, info and
 * warning share the alert layout and differ by type; the warning also hides the copy button and
 * passes a proceed callback. The confirm variant uses its own layout, keeps its default size and
 * returns the controller's confirmed flag after closing.
 */
package uk.co.ralsavik.picondo.view.util;

import javafx.scene.Scene;
import javafx.stage.Stage;

import uk.co.ralsavik.picondo.App;
import uk.co.ralsavik.picondo.view.control.AlertConfirmController;
import uk.co.ralsavik.picondo.view.control.AlertController;
import uk.co.ralsavik.picondo.view.control.AlertController.Type;
import uk.co.ralsavik.picondo.view.util.FXUtils.FXMLData;

/**
 * Alert dialog utility class.
 * Provides static methods for showing error, info, and warning dialogs.
 * Supports callback interfaces for post-action handling.
 *
 */
public class AlertUtils {

	/**
	 * Base size for alert windows; every alert except the confirm dialog adds 10 to this height
	 * for each message line.
	 */
	private static final double defaultWidth	= 470;
	private static final double defaultHeight	= 290;

	public interface Callback {
		void onProceedAction();
	}

	public interface LinkCallback {
		void onLinkAction();
	}

	public static void showError(LinkCallback lc, String linkText, String subject, String message) {
		FXMLData fxml = FXUtils.loadFXML("alert");
		FXUtils.initialisePane(fxml.getPane());
		AlertController controller = (AlertController)fxml.getController();

		// Without a link callback the link text argument is ignored.
		if (lc != null) {
			controller.setLinkCallback(lc);
			controller.setLinkText(linkText);
		}

		// Height grows with line count: a\nb\nc splits into 3 tokens, giving 290 + 30 = 320. split
		// drops trailing empty strings, so a\n counts as one line and an empty message still
		// counts as one. A null message throws NullPointerException here.
		String[] tokens = message.split("\n");
		int lines = tokens.length;
		double addedHeight = (10 * lines);
		Stage stage = new Stage();
		stage.getIcons().addAll(App.ICONS);
		stage.setScene(new Scene(fxml.getPane()));
		controller.setStage(stage);
		controller.setData(Type.error, subject, message);
		FXUtils.setStageSize(stage, defaultWidth, (defaultHeight + addedHeight));
		// showAndWait blocks the caller until the window closes and must be called on the JavaFX
		// application thread.
		stage.showAndWait();
	}

	public static void showError(String subject, String message) {
		showError(null, null, subject, message);
	}

	public static void showInfo(String subject, String message) {
		FXMLData fxml = FXUtils.loadFXML("alert");
		FXUtils.initialisePane(fxml.getPane());
		AlertController controller = (AlertController)fxml.getController();

		String[] tokens = message.split("\n");
		int lines = tokens.length;
		double addedHeight = (10 * lines);
		Stage stage = new Stage();
		stage.getIcons().addAll(App.ICONS);
		stage.setScene(new Scene(fxml.getPane()));
		controller.setStage(stage);
		controller.setData(Type.info, subject, message);
		FXUtils.setStageSize(stage, defaultWidth, (defaultHeight + addedHeight));
		stage.showAndWait();
	}

	public static boolean showConfirmInfo(String subject, String message, String confirm) {
		FXMLData fxml = FXUtils.loadFXML("alert_confirm");
		FXUtils.initialisePane(fxml.getPane());
		AlertConfirmController controller = (AlertConfirmController)fxml.getController();

		Stage stage = new Stage();
		stage.getIcons().addAll(App.ICONS);
		stage.setScene(new Scene(fxml.getPane()));
		controller.setStage(stage);
		controller.setData(AlertConfirmController.Type.info, subject, message, confirm);
		stage.showAndWait();
		// The flag is read only after the window has closed, so it reflects the user's final
		// choice.
		return controller.getConfirmed();
	}

	public static void showWarn(Callback callback, String subject, String message) {
		FXMLData fxml = FXUtils.loadFXML("alert");
		FXUtils.initialisePane(fxml.getPane());
		AlertController controller = (AlertController)fxml.getController();

		controller.hideCopyButton();

		String[] tokens = message.split("\n");
		int lines = tokens.length;
		double addedHeight = (10 * lines);
		Stage stage = new Stage();
		stage.getIcons().addAll(App.ICONS);
		stage.setScene(new Scene(fxml.getPane()));
		controller.setStage(stage);
		controller.setData(Type.warn, subject, message);
		controller.setCallback(callback);
		FXUtils.setStageSize(stage, defaultWidth, (defaultHeight + addedHeight));
		stage.showAndWait();
	}



}
