/*
 * Counts contacts per CQ zone or ITU zone, chosen in a combo box, and shows them in a table and a
 * pie chart. updateDays asks ActivityUtils.updateZoneCounts for the counts of the selected zone
 * type, replaces dataList on the JavaFX thread, and rebuilds the pie from it. Changing the combo
 * re-runs updateDays with the saved day count and stores the choice.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;

import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.data.ActivityData;
import uk.co.ralsavik.picondo.view.util.ActivityUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;
import uk.co.ralsavik.picondo.view.util.PieChartUtils;

/**
 * JavaFX Controller to display activity for CQ and ITU zones.
 */
public class ActivityZonesController implements Initializable, ActivityView {
	private final ObservableList<ActivityData> dataList = FXCollections.observableArrayList();
	private PieChartUtils pieChart;

    @FXML
    private ComboBox<String> zoneCombo;
	@FXML
	private TableColumn<ActivityData, String> zoneColumn;
	@FXML
	private TableColumn<ActivityData, Integer> countColumn;
	@FXML
	private TableView<ActivityData> zoneTable;
	@FXML
	private BorderPane rootPane;
	
    @Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		// Set up table
        zoneTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		zoneColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
		countColumn.setCellValueFactory(new PropertyValueFactory<>("count"));
        // Set up table data
        zoneTable.setItems(dataList);
        // Set up combo box options
        zoneCombo.getItems().addAll("CQ Zone", "ITU Zone");
        // Restored before the listener is attached, so the saved choice does not trigger a reload
        // on start-up.
        zoneCombo.getSelectionModel().select(PreferUtils.getInt("ACTIVITY_ZONE_TARGET", 0));
        // Add handler to zone combo box
        zoneCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
        	updateDays(PreferUtils.getInt("ACTIVITY_COUNT_DAYS", 1));
        	PreferUtils.put("ACTIVITY_ZONE_TARGET", zoneCombo.getSelectionModel().getSelectedIndex());
        });
        // Set up pie chart
        initialisePieChart();
	}
	
	/**
	 * Initialise Pie Chart.
	 */
	private void initialisePieChart() {
		pieChart = new PieChartUtils();
		// The pie chart is placed in the centre of the root pane, replacing whatever that pane
		// held there.
		rootPane.setCenter(pieChart.initialise(PreferUtils.getBool("DARK_THEME")));
		pieChart.getPanel().setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
	}
	
	@Override
    public void updateDays(int days) {
		Platform.runLater(() -> {
			String selected = zoneCombo.getSelectionModel().getSelectedItem();
			// The combo's display text, "CQ Zone" or "ITU Zone", is what selects the zone type for
			// the query.
			List<ActivityData> regionCounts = ActivityUtils.updateZoneCounts(days, selected);
			dataList.clear();
			dataList.addAll(regionCounts);
			updatePieChart();
		});
	}
	
	/**
	 * Update Pie Chart with new data set.
	 */
	private void updatePieChart() {
		// Get up to five new entries
		pieChart.clearPieChart();
		int index = 0, otherCount = 0;
		for (ActivityData a : dataList) {
			// Only the first five rows with a positive count get slices, and everything after them
			// goes to Other. For example, eight zones counting 1 each give five slices and Other =
			// 3.
			if (++index < 6 && a.getCount() > 0) {
				pieChart.addPieData(a.getName(), a.getCount());
			} else {
				otherCount += a.getCount();
			}
		}
		// Add final "Other" data (if needed)
		if (otherCount > 0) {
			pieChart.addPieData(I18NUtils.get("activity.other"), otherCount);
		}
	}
}
