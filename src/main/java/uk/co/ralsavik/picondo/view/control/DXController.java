/*
 * Loads the DX cluster feed view and the bandmap view from their FXML, places each in its tab's
 * pane, and registers both controllers in ControllerRegistry, where other controllers such as
 * DXClustersController reach them. The feed view is loaded first, then the bandmap, during
 * initialize.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;

import uk.co.ralsavik.picondo.view.util.FXUtils;

public class DXController implements Initializable {

	public enum Fxml {dxcluster, bandmap}

	@FXML
	private TabPane dxTabPane;
	@FXML
	private Tab feedTab;
	@FXML
	private Tab bandmapTab;
	@FXML
	private BorderPane feedPane;
	@FXML
	private BorderPane bandmapPane;

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		// The enum constant names double as the FXML resource names passed to loadFXML.
		FXUtils.FXMLData fxmlData = FXUtils.loadFXML(Fxml.dxcluster.name());
		FXUtils.initialisePane(fxmlData.getPane());
		feedPane.setCenter(fxmlData.getPane());
		// The cast requires the dxcluster FXML to declare a DXClusterController; any other
		// controller type throws ClassCastException here.
		ControllerRegistry.getInstance().setDxClusterController((DXClusterController) fxmlData.getController());
		fxmlData = FXUtils.loadFXML(Fxml.bandmap.name());
		FXUtils.initialisePane(fxmlData.getPane());
		bandmapPane.setCenter(fxmlData.getPane());
		ControllerRegistry.getInstance().setBandmapController((BandmapController) fxmlData.getController());
	}
}
