/*
 * Counts contacts per region within one area picked from a combo box, and shows them as a table
 * and as a pie chart on two tabs. The combo holds RegionChoice items whose DXCC code is passed to
 * ActivityUtils.updateRegionCounts. updateDays loads those counts into dataList on the JavaFX
 * thread and totals them. It then pads the list with zero-count rows for the area's regions and
 * rebuilds the pie. The cell factory shows zero-count rows in gray. Changing the area re-runs
 * updateDays with the saved day count, and both the area and the tab choice are kept in
 * preferences.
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import uk.co.ralsavik.picondo.model.pojo.AustraliaState;
import uk.co.ralsavik.picondo.model.pojo.CanadaState;
import uk.co.ralsavik.picondo.model.pojo.EUState;
import uk.co.ralsavik.picondo.model.pojo.UKState;
import uk.co.ralsavik.picondo.model.pojo.USAState;
import uk.co.ralsavik.picondo.model.util.LicenseUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.data.ActivityData;
import uk.co.ralsavik.picondo.view.util.ActivityUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;
import uk.co.ralsavik.picondo.view.util.PieChartUtils;

/**
 * JavaFX Controller to display activity for regions.
 */
public class ActivityRegionsController implements Initializable, ActivityView {
	/**
	 * Shared by the table and the pie chart. updateDays replaces its contents and then appends
	 * zero-count placeholders.
	 */
	private final ObservableList<ActivityData> dataList = FXCollections.observableArrayList();
	private PieChartUtils pieChart;

    @FXML
    private ComboBox<RegionChoice> regionCombo;
    @FXML
    private TextField regionsField, qsosField;
	@FXML
	private TableColumn<ActivityData, String> codeColumn, nameColumn;
	@FXML
	private TableColumn<ActivityData, Integer> countColumn;
	@FXML
	private TableView<ActivityData> regionTable;
	@FXML
	private BorderPane pieBorderPane;
	@FXML
	private Tab pieTab, tableTab;
	@FXML
	private TabPane tabPane;
	
    @Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		// Set up table
        regionTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		codeColumn.setCellValueFactory(new PropertyValueFactory<>("code"));
		nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
		countColumn.setCellValueFactory(new PropertyValueFactory<>("count"));
        // Set up table data
        regionTable.setItems(dataList);
        // Set up combo box options (DXCC codes; negative codes are groupings without a single DXCC entity)
        regionCombo.getItems().addAll(new RegionChoice(150, "Australia"),
        		new RegionChoice(1, "Canada"),
        		new RegionChoice(-1, "European Union"),
        		new RegionChoice(-2, "United Kingdom"),
        		new RegionChoice(291, "United States of America"));
        // The saved index is applied before the listener below is attached, so restoring it does
        // not trigger a reload.
        regionCombo.getSelectionModel().select(PreferUtils.getInt("ACTIVITY_REGION_TARGET", 0));
        // Set up custom cell factories
        codeColumn.setCellFactory(new ActivityBandsController.ActivityDataCellFactory<>());
        nameColumn.setCellFactory(new ActivityBandsController.ActivityDataCellFactory<>());
        countColumn.setCellFactory(new ActivityBandsController.ActivityDataCellFactory<>());
        // Add handler to region combo box
        regionCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
        	// Reloads with the day count saved under ACTIVITY_COUNT_DAYS, or 1 if none is stored,
        	// then saves the newly selected index.
        	updateDays(PreferUtils.getInt("ACTIVITY_COUNT_DAYS", 1));
        	PreferUtils.put("ACTIVITY_REGION_TARGET", regionCombo.getSelectionModel().getSelectedIndex());
        });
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
		// Do nothing for free users
		if (LicenseUtils.isFreeUser()) {
			return;
		}
		Platform.runLater(() -> {
			// The code drives both the query and the choice of enum that supplies placeholders:
			// 150, 1 and 291 select the Australia, Canada and USA lists, and -1 and -2 select the
			// EU and UK groupings.
			int selectedCode = regionCombo.getSelectionModel().getSelectedItem().getDxccCode();
			List<ActivityData> regionCounts = ActivityUtils.updateRegionCounts(days, selectedCode);
			dataList.clear();
			dataList.addAll(regionCounts);
			// Both totals are computed from the returned counts before placeholders are appended,
			// so regionsField counts only regions with contacts. For example, counts 4, 2 and 1
			// give 3 regions and 7 QSOs.
			regionsField.setText(String.valueOf(regionCounts.size()));
			int qsos = 0;
			for (ActivityData d : regionCounts) {
				qsos += d.getCount();
			}
			qsosField.setText(String.valueOf(qsos));
			// Add empty entries for missing regions
			if (selectedCode == 291) {
				for (USAState s : USAState.values()) {
					addEmptyRegionData(s.getCode(), s.getFullName());
				}
			} else if (selectedCode == 1) {
				for (CanadaState s : CanadaState.values()) {
					addEmptyRegionData(s.getCode(), s.getFullName());
				}
			} else if (selectedCode == 150) {
				for (AustraliaState s : AustraliaState.values()) {
					addEmptyRegionData(s.getCode(), s.getFullName());
				}
			} else if (selectedCode == -1) {
				for (EUState s : EUState.values()) {
					addEmptyRegionData(s.getCode(), s.getFullName());
				}
			} else if (selectedCode == -2) {
				for (UKState s : UKState.values()) {
					addEmptyRegionData(s.getCode(), s.getFullName());
				}
			}
			// Placeholders come after the real rows and have a count of 0, so they never get a
			// slice and add nothing to Other.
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
			// Only the first five rows can take a slice, and only if their count is positive;
			// later rows are summed into Other. For example, seven rows counting 6,5,4,3,2,2,1
			// give five slices plus Other = 3.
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
	
	/**
	 * Add an empty ActivityData object to the display for a missing region.
	 * @param code String
	 * @param name String
	 */
	private void addEmptyRegionData(String code, String name) {
		ActivityData d = new ActivityData(code, name, 0);
		// A placeholder is appended only when dataList holds no element equal to it under
		// ActivityData's equals.
		if (!dataList.contains(d)) {
			dataList.add(d);
		}
	}
	
	/**
	 * Small class for region combo box options.
	 */
	private static class RegionChoice {
		private final int dxccCode;
		private final String name;
		
		public RegionChoice(int dxccCode, String name) {
			this.dxccCode = dxccCode;
			this.name = name;
		}
		
		public int getDxccCode() {
			return dxccCode;
		}
		
		public String getName() {
			return name;
		}
		
		/**
		 * The combo box displays each item through toString, so this returns the region name.
		 */
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Handle read-only cell formatting.
	 * @param <S>
	 * @param <T>
	 */
	public static class ActivityDataCellFactory<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {
	    @Override
	    public TableCell<S, T> call(TableColumn<S, T> column) {
	        return new TableCell<S, T>() {
	            // Captured when the cell is created, so that a reused cell can drop the gray style
	            // when it later shows a row with contacts.
	            private final String defaultStyle = getStyle();

	            @Override
	            protected void updateItem(T item, boolean empty) {
	                super.updateItem(item, empty);
		    		setAlignment(Pos.CENTER_LEFT);
	                if (!empty && item != null) {
	                    // Gray out if count == 0
	                    S rowData = getTableRow().getItem();
	                    // Rows with a zero count, such as the placeholders added in updateDays,
	                    // are shown in gray. The pattern test also leaves rows that are not
	                    // ActivityData in the default style.
	                    if (rowData instanceof ActivityData ad && ad.getCount() == 0) {
	                        setStyle("-fx-text-fill: gray;");
	                    } else {
	                    	setStyle(defaultStyle);
	                    }
	                    setText(item.toString());
	                } else {
	                	setText(null);
	                	setGraphic(null);
	                }
	            }
	        };
	    }
	}
}
