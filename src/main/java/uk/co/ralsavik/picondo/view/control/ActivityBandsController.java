/*
 * Shows how many QSOs fall on each band over a chosen number of days, as a two-column table and a
 * pie chart. initialize binds both columns to the shared dataList and places the pie chart panel
 * in the centre of rootPane. updateDays queues a refill of dataList on the FX thread and rebuilds
 * the pie from the refilled list. It then queues a second task that appends zero-count rows for
 * every Band not yet listed. The nested cell factory aligns each column and greys rows whose count
 * is zero.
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
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.util.Callback;

import uk.co.ralsavik.picondo.model.dxcluster.Band;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.data.ActivityData;
import uk.co.ralsavik.picondo.view.util.ActivityUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;
import uk.co.ralsavik.picondo.view.util.PieChartUtils;

/**
 * Implements ActivityView so the parent activity controller can push a new day count through
 * updateDays.
 */
public class ActivityBandsController implements Initializable,ActivityView {

    /**
     * Backing list of the band table and source of the pie slices; it is modified only inside
     * Platform.runLater tasks.
     */
    private final ObservableList<ActivityData> dataList
            = FXCollections.observableArrayList();

    private PieChartUtils pieChart;

    @FXML
    private TableColumn<ActivityData,String> bandColumn;

    @FXML
    private TableColumn<ActivityData,Integer> countColumn;

    @FXML
    private TableView<ActivityData> bandTable;

    @FXML
    private BorderPane rootPane;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        bandTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);

        // PropertyValueFactory finds the name and count values on ActivityData by reflection, so
        // renaming those accessors leaves the cells blank without any compile error.
        bandColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        countColumn.setCellValueFactory(new PropertyValueFactory<>("count"));

        // The cell factory compares the column id with this exact string to choose right
        // alignment, so the two must stay equal.
        bandColumn.setId("band");

        bandColumn.setCellFactory(new ActivityDataCellFactory<>());
        countColumn.setCellFactory(new ActivityDataCellFactory<>());

        // Add bands and counts to activity table
        bandTable.setItems(dataList);

        initialisePieChart();
    }

    private void initialisePieChart() {
        pieChart = new PieChartUtils();

        // Add pie chart panel
        rootPane.setCenter(pieChart.initialise(PreferUtils.getBool("DARK_THEME")));

        // Force pie chart to use all available space
        pieChart.getPanel().setMaxSize(Double.MAX_VALUE,Double.MAX_VALUE);
    }

    @Override
    public void updateDays(int days) {
        Platform.runLater(()-> {
            // Update band counts
            List<ActivityData> bandCounts = ActivityUtils.updateBandCounts(days);

            // Clearing first drops every row from the previous call, including the zero-count rows
            // appended afterwards.
            dataList.clear();
            dataList.addAll(bandCounts);

            updatePieChart();
        });

        // This is queued after the refill task, and runLater tasks run in posting order. The
        // zero-count rows are therefore appended after the pie has been built from the query
        // results.
        addEmptyActivityData();
    }

    private void updatePieChart() {
        // Update pie chart with band counts
        pieChart.clearPieChart();

        // First five non-empty bands get their own slice, the rest are summed as 'other'
        int index = 0;
        int otherCount = 0;

        for(ActivityData a : dataList) {
            // Only the first five list positions can get a slice, and a position is used up even
            // when its count is zero. For counts 40,30,0,20,10,5,3 the slices are 40,30,20,10, and
            // other gets 0+5+3=8.
            if((++index)<6 && a.getCount()>0) {
                pieChart.addPieData(a.getName(),a.getCount());
            }else {
                otherCount +=a.getCount();
            }
        }

        // No other slice is added when every remaining count is zero.
        if(otherCount>0) {
            pieChart.addPieData(I18NUtils.get("activity.other"),otherCount);
        }
    }

    private void addEmptyActivityData() {
        // Add any bands without QSOs with a zero count
        Platform.runLater(() -> {
            for(Band b : Band.values()) {
                // Presence is decided by ActivityData equality, so a band already returned by the
                // query is not added twice.
                if(!dataList.contains(new ActivityData(b.meters(),b.meters(),0))) {
                    dataList.add(new ActivityData(b.meters(),b.meters(),0));
                }
            }
        });
    }

    /**
     * Cell factory for the activity tables.
     *
     * @param <S> type of TableView
     * @param <T> type of value displayed in table
     */
    public static class ActivityDataCellFactory<S,T> implements Callback<TableColumn<S,T>, TableCell<S,T>> {

        @Override
        public TableCell<S,T> call(TableColumn<S,T> column) {
            return new TableCell<>() {
                private String defaultStyle = getStyle();
                @Override
                protected void updateItem(T item, boolean empty) {
                    super.updateItem(item, empty);

                    if (column.getId().equals("band")) {
                        // Set band to be right aligned
                        defaultStyle = defaultStyle +
                                " -fx-alignment: CENTER_RIGHT; -fx-padding: 0 10 2 0;";
                    }else {
                        // Set count to be left aligned
                        defaultStyle = defaultStyle + " -fx-alignment: CENTER_LEFT;";
                    }

                    // Reused cells that become empty are cleared so they do not keep a previous
                    // row's text.
                    if (empty || item == null) {
                        setText(null);
                        setGraphic(null);
                    }else {
                        // Rows with a zero count are shown in gray
                        S rowData = getTableRow().getItem();
                        // The row item is read so that both cells of a zero-count row turn gray,
                        // not only the count cell.
                        if(rowData instanceof ActivityData ad && ad.getCount()==0) {
                            setStyle("-fx-text-fill: gray; " + defaultStyle);
                        }else {
                            setStyle(defaultStyle);
                        }

                        setText(item.toString());
                    }
                }
            };
        }
    }
}
