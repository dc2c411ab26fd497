package uk.co.ralsavik.picondo.view.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.data.QSOData;

/**
 * Handles visibility, order, and width preferences for TableColumn instances
 * from a TableView. Used to populate Table view with QSOData objects. The
 * preferences are stored using {@link PreferUtils}.
 */
public class ColumnUtils {

    /**
     * The keys are suffixed with the column id, so two columns with the same id share one set of
     * preferences.
     */
    private static final String ORDER_KEY = "COLUMN_ORDER_";
    private static final String VISIBLE_KEY = "COLUMN_VISIBLE_";
    private static final String WIDTH_KEY = "COLUMN_WIDTH_";

    /**
     * Checks whether a column has a saved order entry in preferences.
     *
     * @param c the column to check
     * @return true if the column's order value exists, false otherwise
     */
    public static boolean exists(TableColumn<QSOData, ?> c) {
        String id = getColumnId(c);
        // A value of -1 from PreferUtils.getInt is taken to mean no order has been saved.
        return PreferUtils.getInt(ORDER_KEY + id) != -1;
    }

    /**
     * Applies saved visibility and width preferences to all columns in the given
     * table, then reorders the columns according to the saved order.
     *
     * @param table the QSO table view to apply preferences to
     */
    public static void applyTablePreferences(TableView<QSOData> table) {
        // Apply visibility and width
        List<TableColumn<QSOData, ?>> cols = new ArrayList<>(table.getColumns());
        for (TableColumn<?, ?> col : cols) {
            String id = getColumnId(col);
            // A column with no saved visibility stays visible.
            boolean visible = PreferUtils.getBool(VISIBLE_KEY + id, true);
            col.setVisible(visible);

            // A zero or negative width is ignored and the column keeps its default.
            double width = PreferUtils.getDouble(WIDTH_KEY + id);
            if (width > 0) {
                col.setPrefWidth(width);
            }
        }

        // Sort by saved ORDER_KEY
        cols.sort(Comparator.comparingInt(c ->
                PreferUtils.getInt(ORDER_KEY + getColumnId(c), Integer.MAX_VALUE)
        ));

        // Columns with no saved order sort to the end via Integer.MAX_VALUE; List.sort is stable,
        // so they keep their declared order.
        table.getColumns().setAll(cols);
    }

    /**
     * Saves the current order, visibility, and width of all columns in the given
     * table to preferences.
     *
     * @param table the QSO table view whose columns are saved
     */
    public static void saveTablePreferences(TableView<QSOData> table) {
        List<TableColumn<QSOData, ?>> cols = table.getColumns();
        for (int i = 0; i < cols.size(); i++) {
            TableColumn<?, ?> col = cols.get(i);
            String id = getColumnId(col);

            // The order is saved as the 0-based position, and the actual rendered width is saved,
            // not the preferred width.
            PreferUtils.put(ORDER_KEY + id, i);
            PreferUtils.put(VISIBLE_KEY + id, col.isVisible());
            PreferUtils.put(WIDTH_KEY + id, col.getWidth());
        }
    }

    /**
     * Returns a unique identifier for the given column.
     * Uses the FXML fx:id if available, otherwise the displayed text.
     *
     * @param col the column to identify
     * @return the column's identifier string
     */
    public static String getColumnId(TableColumn<?, ?> col) {
        // Without an fx:id the header text is the key, so changing that text orphans the column's
        // saved preferences.
        return col.getId() != null ? col.getId() : col.getText();
    }

}
