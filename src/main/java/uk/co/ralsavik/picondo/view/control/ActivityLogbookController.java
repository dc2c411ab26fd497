/*
 * Summarises one logbook chosen from a combo box: its QSO count, its DXCC entity count, and its
 * first and last contact dates, each shown as an icon label stacked in listBox. initialize fills
 * the combo with every logbook name and rebuilds the content whenever the choice changes.
 * updateDays reloads the names and reselects the stored current logbook without using its days
 * argument. createContent does its work through Platform.runLater, clearing listBox before adding
 * either the four detail labels or a single empty-logbook label. Each label helper looks up its
 * own value for the combo's current selection.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.util.ActivityLogbookUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * JavaFX Controller for presenting various information about the logbooks.
 */
public class ActivityLogbookController implements Initializable, ActivityView {
	
    @FXML
	private ComboBox<String> nameCombo;
	@FXML
	private VBox listBox;
	
    @Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
    	// Populate names
    	nameCombo.getItems().addAll(ActivityLogbookUtils.getAllLogbookNames());
    	// Select first one
    	nameCombo.getSelectionModel().select(0);
    	// Add handler for changes to the list
    	nameCombo.setOnAction(event -> createContent());
    	// Show first set of content
        createContent();
	}
    
    /**
     * Set logbook content.
     */
    private void createContent() {
    	Platform.runLater(() -> {
    		listBox.getChildren().clear();
    		// Only a logbook with at least one QSO gets the four detail labels; otherwise a single
    		// empty-logbook label is shown.
    		int qsoCount = ActivityLogbookUtils.getQSOCountForLogbook(nameCombo.getSelectionModel().getSelectedItem());
    		if (qsoCount > 0) {
    			// Add logbook details
    			listBox.getChildren().add(getQSOCountForLogbook());
    			listBox.getChildren().add(getDxccEntitiesForLogbook());
    			listBox.getChildren().add(getStartForLogbook());
    			listBox.getChildren().add(getEndForLogbook());
    		} else {
    			// No logbook contents
        		listBox.getChildren().add(getNone());
    		}
    	});
    }

	@Override
	public void updateDays(int days) {
		Platform.runLater(() -> {
			nameCombo.getItems().clear();
			nameCombo.getItems().addAll(ActivityLogbookUtils.getAllLogbookNames());
			// Selects by name, so the stored CURRENT_LOGBOOK_NAME (or "Default" if unset) must
			// match an entry just reloaded into the combo.
			nameCombo.getSelectionModel().select(PreferUtils.get("CURRENT_LOGBOOK_NAME", "Default"));
		});
		// createContent posts its own runLater after the one above, and posted runnables run in
		// order, so the content is built only after the names have been reloaded and reselected.
		createContent();
	}
	
    private Label getNone() {
		Label label = new Label();
		ImageView image = new ImageView();
		image.setImage(FXUtils.getSmallImage("x"));
		label.setGraphic(image);
		label.setText(I18NUtils.get("activity.logbook.empty"));	
		return label;
    }
    
    private Label getQSOCountForLogbook() {
		Label label = new Label();
		ImageView image = new ImageView();
		image.setImage(FXUtils.getSmallImage("check"));
		label.setGraphic(image);
		int count = ActivityLogbookUtils.getQSOCountForLogbook(nameCombo.getSelectionModel().getSelectedItem());
		String text;
		// A count of exactly one uses the singular text as it is. Any other count is formatted
		// into the plural text; for example, 12 gives the "activity.logbook.qsos" string with 12
		// substituted.
		if (count == 1) {
			text = I18NUtils.get("activity.logbook.qso");
		} else {
			text = String.format(I18NUtils.get("activity.logbook.qsos"), count);
		}
		label.setText(text);
		return label;
    }
    
    private Label getDxccEntitiesForLogbook() {
		Label label = new Label();
		ImageView image = new ImageView();
		image.setImage(FXUtils.getSmallImage("check"));
		label.setGraphic(image);
		int count = ActivityLogbookUtils.getDxccEntitiesForLogbook(nameCombo.getSelectionModel().getSelectedItem());
		String text;
		// Makes the same singular/plural choice as the QSO label. Unlike the QSO label, a logbook
		// with QSOs can still report zero entities here and take the plural form.
		if (count == 1) {
			text = I18NUtils.get("activity.logbook.entity");
		} else {
			text = String.format(I18NUtils.get("activity.logbook.entities"), count); 
		}
		label.setText(text);
		return label;
    }
    
    private Label getStartForLogbook() {
    	// Uses the long localized date style in the default locale. A null start date leaves the
    	// label with only its icon and empty text.
    	DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(Locale.getDefault());
		Label label = new Label();
		ImageView image = new ImageView();
		image.setImage(FXUtils.getSmallImage("check"));
		label.setGraphic(image);
		LocalDate date = ActivityLogbookUtils.getStartForLogbook(nameCombo.getSelectionModel().getSelectedItem());
		String text = "";
		if (date != null) {
			text = String.format(I18NUtils.get("activity.logbook.start"), dateFormatter.format(date));
		}
		label.setText(text);
		return label;
    }
    
    private Label getEndForLogbook() {
    	// As with the start date, a null end date yields a label with empty text.
    	DateTimeFormatter dateFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(Locale.getDefault());
		Label label = new Label();
		ImageView image = new ImageView();
		image.setImage(FXUtils.getSmallImage("check"));
		label.setGraphic(image);
		LocalDate date = ActivityLogbookUtils.getEndForLogbook(nameCombo.getSelectionModel().getSelectedItem());
		String text = "";
		if (date != null) {
			text = String.format(I18NUtils.get("activity.logbook.end"), dateFormatter.format(date));
		}
		label.setText(text);
		return label;
    }
    
    /**
     * Helper method to take a List&lt;String&gt; and return it as a single, comma-separated String.
     * @return String 
     */
    private String getListText(List<String> content) {
    	StringBuilder builder = new StringBuilder();
    	int count = 0;
    	for (String c : content) {
    		builder.append(c);
    		if (++count < content.size()) {
    			builder.append(", ");
    		}
    	}
    	return builder.toString();
    }
}
