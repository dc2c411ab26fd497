/*
 * Builds the bandmap view when the FXML loads, sized to the band stored in preferences and placed
 * in the centre of the root pane. Clicked spots are forwarded to the DX cluster controller found
 * through the controller registry.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.layout.BorderPane;

import uk.co.ralsavik.picondo.model.dxcluster.Band;
import uk.co.ralsavik.picondo.model.dxcluster.Bandmap;
import uk.co.ralsavik.picondo.model.dxcluster.FrequencyRangeFilter;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.util.DXClusterUtils;

public class BandmapController implements Initializable {
	
	private Bandmap bandmap;
	
	@FXML
	private BorderPane rootPanel;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
		bandmap = new Bandmap();
		
		// Falls back to the twenty-metre band when no bandmap preference is stored; the band is
		// turned into the frequency range that bounds the display.
		final String currentBandmap = PreferUtils.get("DX_CLUSTER_BANDMAP", Band.TWENTY.meters());
		final FrequencyRangeFilter filterRange = DXClusterUtils.getFrequencyRangeForBand(currentBandmap);
		bandmap.setFrequencyRange(filterRange.getMinFreq(), filterRange.getMaxFreq());
		bandmap.setGridSteps(25, 5);
		bandmap.setPrefWidth(400);
		
		// Clicked items are passed to the DX cluster controller held in the registry.
		bandmap.setOnSpotClicked(c -> {
			ControllerRegistry.getInstance().getDxClusterController().displaySpot(c);
		});
		
		rootPanel.setCenter(bandmap);
		
	}
	
	/**
	 * Returns null until initialize has run.
	 */
	public Bandmap getBandmap() {
		return bandmap;
	}

}
