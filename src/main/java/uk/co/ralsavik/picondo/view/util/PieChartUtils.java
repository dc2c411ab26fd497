package uk.co.ralsavik.picondo.view.util;

import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.chart.PieChart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reusable pie chart built on the JavaFX PieChart.
 * Allows standard pie chart data management operations.
 */
public class PieChartUtils {
    /** Logger instance */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Maximum number of slices (PieChart Data elements) to insert */
    public static final int MAX_SLICES = 6;

    /** Store pie chart */
    private PieChart pieChart;

    /** Store observable list of pie chart data */
    private ObservableList<PieChart.Data> pieChartData;

    /** Store data points */
    private Map<String, PieChart.Data> dataMap;

    /** Store the theme status */
    private boolean isDark;

    /**
     * Simple constructor.
     */
    public PieChartUtils() {
    }

    /**
     * Initialise the pie chart to the specified theme.
     *
     * @param dark Whether we are implementing a dark theme (true) or not (false)
     *
     * @return The pie chart
     */
    public PieChart initialise(boolean dark) {
        // Must be called before any other method, because the data list and map are created here.
        // Each call builds a new chart and drops the old data.
        isDark = dark;
        pieChart = createPieChartPane(isDark);
        return pieChart;
    }

    /**
     * Return the pie chart.
     *
     * @return The pie chart panel
     */
    public PieChart getPanel() {return pieChart;}

    /**
     * Clear any visible data from the pie chart.
     */
    public void clearPieChart() {
        // The list and the map are cleared together so names and slices stay in step.
        pieChartData.clear();
        dataMap.clear();
    }

    /**
     * Create the reusable pie chart using plain JavaFX, with empty data storage.
     *
     * @param dark Whether we are implementing a dark theme (true) or not (false)
     *
     * @return The reusable pie chart.
     */
    private PieChart createPieChartPane(boolean dark) {
        dataMap = new HashMap<>();
        pieChartData = FXCollections.observableArrayList();
        pieChart = new PieChart(pieChartData);
        // Labels on the slices are off, so the legend on the right is the only place names appear.
        pieChart.setLegendSide(javafx.geometry.Side.RIGHT);
        pieChart.setStartAngle(90);
        pieChart.setLabelsVisible(false);
        // With animation off, value updates show at once.
        pieChart.setAnimated(false);
        return pieChart;
    }

    /**
     * Add new data to a reusable pie.
     * <p>
     * The number of slices (elements) is limited to {@link #MAX_SLICES}.
     *
     * @param name The name of this pie segment
     * @param value The value of the segment
     */
    public void addPieData(String name, int value) {
        // Once 6 slices exist, further additions are logged and dropped.
        if (pieChartData.size() >= MAX_SLICES) {
            LOGGER.error("Maximum number of slices (" + MAX_SLICES + ") reached!");
            return;
        }

        PieChart.Data data = new PieChart.Data(name, value);
        // Add segment to observable list and map
        pieChartData.add(data);
        // Keyed by name. With a duplicate name, both slices are shown, but the map keeps only the
        // newer one, so updates reach only that slice.
        dataMap.put(name, data);
    }

    /**
     * Update the value of a single data slice.
     *
     * @param name The name of the segment to be updated
     * @param newValue The new value of the segment
     */
    public void updatePieData(String name, int newValue) {
        PieChart.Data data = dataMap.get(name);
        if (data != null) {
            data.setPieValue(newValue);
        } else {
            LOGGER.error("Data slice '{}' not found!", name);
        }
    }

    /**
     * Update multiple Data entries at once.
     *
     * @param updates Map of slice names to their new values
     */
    public void updateMultiplePieData(Map<String, Integer> updates) {
        // Each entry is applied on its own. Unknown names are logged, and the rest are still
        // updated.
        updates.forEach(this::updatePieData);
    }

}
