/*
 * Shows how many contacts fall in each DXCC entity over a chosen number of days, as a table and as
 * a pie chart on two tabs. initialize wires the table columns to dataList, builds the pie chart
 * and restores the last selected tab from preferences. updateDays later refills dataList on the
 * JavaFX thread and then rebuilds the pie from it, so the table and the pie always show the same
 * rows. The tab index is saved under the same VIEW_TAB key the regions view uses, so a tab choice
 * made in one view carries over to the other.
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
import javafx.geometry.Pos;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;

import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.data.DxccData;
import uk.co.ralsavik.picondo.view.util.ActivityUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;
import uk.co.ralsavik.picondo.view.util.PieChartUtils;

/**
 * JavaFX Controller for presenting a table of DXCC entities with the number
 * of contacts for each.
 */
public class ActivityEntitiesController implements Initializable, ActivityView {
	/**
	 * Backs the table directly, so clearing and refilling it in updateDays changes the rows
	 * without resetting the table's items.
	 */
	private final ObservableList<DxccData> dataList = FXCollections.observableArrayList();
	private PieChartUtils pieChart;

    @FXML
	private TextField totalField;
	@FXML
	private TableColumn<DxccData, String> flagColumn, entityColumn;
	@FXML
	private TableColumn<DxccData, Integer> countColumn;
	@FXML
	private TableView<DxccData> dxccTable;
	@FXML
	private BorderPane pieBorderPane;
	@FXML
	private Tab pieTab, tableTab;
	@FXML
	private TabPane tabPane;
	
    @Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		// Set up table
        dxccTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		flagColumn.setCellValueFactory(new PropertyValueFactory<>("flag"));
		entityColumn.setCellValueFactory(new PropertyValueFactory<>("entity"));
		countColumn.setCellValueFactory(new PropertyValueFactory<>("count"));
		// Flag cell factory
		flagColumn.setCellFactory(col -> new TableCell<>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				setAlignment(Pos.CENTER_LEFT);
				if (empty || (item == null)) {
					setText(null);
					setGraphic(null);
				} else {
					// The code is lowercased to form the image file name. For "gb", the first
					// letter of the entity name picks a home-nation flag: code "GB" with entity
					// "Scotland" becomes "gb-sct" and loads /image/flag/gb-sct.png, while any
					// other first letter leaves plain "gb".
					item = item.toLowerCase();
					DxccData rowData = getTableRow().getItem();
					if (item.equals("gb")) {
						if (rowData.getEntity().startsWith("E")) {
							item += "-eng"; // England
						} else if (rowData.getEntity().startsWith("W")) {
							item += "-wls"; // Wales
						} else if (rowData.getEntity().startsWith("S")) {
							item += "-sct"; // Scotland
						} else if (rowData.getEntity().startsWith("N")) {
							item += "-nir"; // Northern Ireland
						}
					}
					// Text is cleared so that the cell shows only the 30x20 flag image.
					setText(null);
					ImageView image = new ImageView("/image/flag/" + item + ".png");
					image.setFitWidth(30);
					image.setFitHeight(20);
					setGraphic(image);
				}
			}				
			});
        // Set up table data
        dxccTable.setItems(dataList);
        // Set up pie chart
        initialisePieChart();
        // Restore selected tab and add icons to tabs
        tabPane.getSelectionModel().select(PreferUtils.getInt("VIEW_TAB", 0));
        pieTab.setGraphic(new ImageView(FXUtils.getSmallImage("chart-pie")));
        tableTab.setGraphic(new ImageView(FXUtils.getSmallImage("table")));
        tabPane.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
            if (newTab != null) {
            	PreferUtils.put("VIEW_TAB", tabPane.getTabs().indexOf(newTab));
            }
        });
	}
	
	/**
	 * Initialise Pie Chart.
	 */
	private void initialisePieChart() {
		pieChart = new PieChartUtils();
		pieBorderPane.setCenter(pieChart.initialise(PreferUtils.getBool("DARK_THEME")));
		pieChart.getPanel().setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
	}
	
	@Override
    public void updateDays(int days) {
		Platform.runLater(() -> {
			// The whole refresh, including the count query, runs on the JavaFX thread because it
			// changes the list bound to the table and the total field.
			List<DxccData> dxccCounts = ActivityUtils.updateEntityCounts(days);
			dataList.clear();
			dataList.addAll(dxccCounts);
			// The total is the number of entities returned, not the sum of their contacts.
			totalField.setText(String.valueOf(dxccCounts.size()));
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
		for (DxccData d : dataList) {
			// index is bumped on every row, so only the first five rows can get their own slice.
			// Those rows with a zero count, and every later row, fall into Other. For example,
			// counts 9,7,5,3,2,1,1 give five slices and Other = 2.
			if (++index < 6 && d.getCount() > 0) {
				pieChart.addPieData(d.getEntity(), d.getCount());
			} else {
				otherCount += d.getCount();
			}
		}
		// Add final "Other" data (if needed)
		if (otherCount > 0) {
			pieChart.addPieData(I18NUtils.get("activity.other"), otherCount);
		}
	}
}
