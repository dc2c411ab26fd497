/*
 * Shows the callsign-index entries that start with a search term, in a one-column table backed by
 * an observable list. lookup replaces the list with the matches and clear empties it. A
 * double-click on a filled row sends that callsign to the log controller through the controller
 * registry.
 */
package uk.co.ralsavik.picondo.view.control;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;

import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.CallsignIndexUtils;

public class CallsignsController implements Initializable {

	private final ObservableList<String> calls = FXCollections.observableArrayList();
	private CallsignIndexUtils callsignIndexUtils;
	
	@FXML
	TableView<String> callsignTable;
	
	@FXML
	TableColumn<String, String> callColumn;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		try {
			callsignIndexUtils = new CallsignIndexUtils();
		} catch (IOException e) {
			// If the index fails to open, loading this view stops with an AppException instead of
			// leaving the index null.
			throw new AppException(e);
		}
		
		callsignTable.setItems(calls);
		callsignTable.setEditable(true);
		callsignTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
		
		// Each row item is the callsign string itself, shown as is in the column.
		callColumn.setCellValueFactory(data -> new SimpleStringProperty(data.getValue()));
		
		callsignTable.setRowFactory(table -> {
			final TableRow<String> row = new TableRow<>();
			row.setOnMouseClicked(event -> {
				// The empty check ignores double-clicks on the blank filler rows below the data.
				if (event.getClickCount() == 2 && (!row.isEmpty())) {
					ControllerRegistry.getInstance().getLogController().displayCallsign(row.getItem());
				}
			});
			return row;
		});
		
	}
	
	public void clear() {
		calls.clear();
	}
	
	public void lookup(final String term) {
		final List<String> results = startsWith(term);
		calls.clear();
		calls.addAll(results);
	}
	
	public List<String> startsWith(final String term) {
		return callsignIndexUtils.startsWith(term);
	}

}
