/*
 * Settings panel for the rig's serial connection. Serial ports are listed once when the controller
 * is built; the name and description lists follow the same order, so the combo's selected index
 * also picks the description shown beside it. initialize fills the controls from preferences and
 * loads sources, then models for the saved source, from the database on background tasks. Import
 * and export copy the control values to and from a RigData JSON file with Jackson. onOKAction
 * saves each value as a preference and, when the database has a rig for the source and model,
 * stores its number too.
 */
package uk.co.ralsavik.picondo.view.control;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.Rig;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.data.RigData;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

/**
 * Rig connection settings view controller.
 * 
 */
public class RigController implements Initializable, SettingsStore {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Listed when the controller is built; the two fields below read it in their initializers, so
     * this field must stay declared first.
     */
    private final SerialPort[] ports = SerialPort.getCommPorts();
    /**
     * Same order as ports, so an index in portNames is valid in portDescriptions.
     */
    private final List<String> portNames = getSerialPortNames();
    private final List<String> portDescriptions = getSerialPortDescriptions();

    @FXML
    private CheckBox rtsCheck;
    @FXML
    private CheckBox dtrCheck;
    @FXML
    private ComboBox<String> sourceBox;
    @FXML
    private ComboBox<String> modelBox;
    @FXML
    private ComboBox<String> portCombo;
    @FXML
    private TextField portField;
    @FXML
    private ComboBox<String> baudBox;
    @FXML
    private Spinner<Integer> dataBitsSpinner;
    @FXML
    private Spinner<Integer> stopBitsSpinner;
    @FXML
    private Spinner<Integer> qsoMapSpinner;
    @FXML
    private ComboBox<String> parityBox;

    /**
     * Initialises the screen.
     *
     * @param url initialization URL
     * @param resourceBundle resource bundle
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        String[] baudRates = { "57600", "38400", "19200", "9600", "4800", "2400", "1200" };
        baudBox.setItems(FXCollections.observableArrayList(baudRates));

        // Runs in the background; the source list fills in later, after the saved value below is
        // already set.
        loadRigSourceData();
        
        String[] parities = { "No", "Even", "Odd", "Mark", "Space" };

        portCombo.getItems().addAll(portNames);
        parityBox.setItems(FXCollections.observableArrayList(parities));

        // The saved value is set directly, before the asynchronous source list has arrived.
        sourceBox.setValue(PreferUtils.get("RIG_SOURCE", ""));
        modelBox.setValue(PreferUtils.get("RIG_MODEL", ""));
        
        dtrCheck.setSelected(PreferUtils.getBool("RIG_DTR"));
        rtsCheck.setSelected(PreferUtils.getBool("RIG_RTS"));

        String rigPort = PreferUtils.get("RIG_PORT", "");
        // The saved port is used only if it is still detected; otherwise the first detected port,
        // and with no ports the combo stays empty.
        if ((ValidUtils.getIfPresent(rigPort) != null) && portCombo.getItems().contains(rigPort)) {
            portCombo.setValue(rigPort);
        } else if (!portNames.isEmpty()) {
            portCombo.setValue(portNames.getFirst());
        }
        if (ValidUtils.getIfPresent(portCombo.getValue()) != null) {
            // Works because both lists come from ports in the same order; COM3 at index 1 shows
            // description 1.
            portField.setText(portDescriptions.get(portCombo.getSelectionModel().getSelectedIndex()));
        }
        baudBox.setValue(PreferUtils.get("RIG_BAUD", "38400"));

        // Parity starts at the entry whose first letter matches the saved value, else "No".
        parityBox.setValue(parities[0]);
        // The saved value is a first letter, so "E" selects "Even" and the default "N" selects
        // "No"; onOKAction saves it the same way.
        String rigParity = PreferUtils.get("RIG_PARITY", "N");
        for (String parity : parities) {
            if (parity.startsWith(rigParity)) {
                parityBox.setValue(parity);
                break;
            }
        }
        
        // Load the models for the saved source
        if (!sourceBox.getValue().isEmpty()) {
            // Loads the model list so the saved model can be chosen again.
            onSourceAction();
        }

        // Get detailed port description to display
        portCombo.valueProperty().addListener(new ChangeListener<>() {
            /**
             * Called when combo box value changes.
             * 
             * @param ov observable value
             * @param oldValue old value
             * @param newValue new value
             */
            @Override
            public void changed(ObservableValue ov, String oldValue, String newValue) {
                // Fires for user changes and for imports, keeping the description in step with the
                // chosen port.
                portField.setText(portDescriptions.get(portCombo.getSelectionModel().getSelectedIndex()));
            }
        });

        // Five to eight data bits, starting from the saved value or 8.
        dataBitsSpinner
            .setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(5, 8, PreferUtils.getInt("RIG_DATA_BITS", 8)));
        // One or two stop bits, starting from the saved value or 1.
        stopBitsSpinner
            .setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 2, PreferUtils.getInt("RIG_STOP_BITS", 1)));
    }

    /**
     * Get serial ports for display in a list ready for selection.
     * 
     * @return for example COM1, COM2
     */
    public List<String> getSerialPortNames() {

        List<String> names = new ArrayList<>();

        // Order follows the array from getCommPorts.
        for (SerialPort port : ports) {
            names.add(port.getSystemPortName());
        }

        return names;
    }

    /**
     * Get serial ports for display in a list ready for selection. Add description
     * on to make it user friendly.
     * 
     * @return for example the description included in the name
     */
    public List<String> getSerialPortDescriptions() {

        List<String> descr = new ArrayList<>();

        for (SerialPort port : ports) {
            descr.add(port.getDescriptivePortName());
        }

        return descr;
    }
    
    /**
     * Import the contents of a JSON file
     * into the config screen.
     */
    public void onImportAction() {
        
        final ObjectMapper mapper = new ObjectMapper();
        
        FileChooser chooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter =
            new FileChooser.ExtensionFilter(I18NUtils.get("rig.file_json"), "*.json");
        chooser.setInitialDirectory(ValidUtils.getValidFolder("RIG_CONFIG_FOLDER"));
        chooser.getExtensionFilters().add(extFilter);
        // The settings stage owns the open dialog; a cancelled dialog returns null.
        File file = chooser.showOpenDialog(ControllerRegistry.getInstance().getSettingsController().getStage());
        if (file == null) {
            return;
        }
        
        RigData rigData;
        try (BufferedReader reader = Files.newBufferedReader(file.toPath())) {
            // Jackson maps the JSON properties onto RigData; an unreadable or malformed file
            // becomes an AppException and no control changes.
            rigData = mapper.readValue(reader, RigData.class);
        } catch (IOException e) {
            throw new AppException(e.getMessage(), e);
        }
        
        sourceBox.getSelectionModel().select(rigData.getSource());
        modelBox.getSelectionModel().select(rigData.getModel());
        // The port is taken only when it is among the detected ports, so a file from another
        // machine keeps the current port.
        if (portCombo.getItems().contains(rigData.getPort())) {
            portCombo.setValue(rigData.getPort());
        }
        baudBox.getSelectionModel().select(rigData.getBaud());
        dataBitsSpinner.getValueFactory().setValue(rigData.getDataBits());
        stopBitsSpinner.getValueFactory().setValue(rigData.getStopBits());
        parityBox.getSelectionModel().select(rigData.getParity());
        dtrCheck.setSelected(rigData.isDtr());
        rtsCheck.setSelected(rigData.isRts());
    }
    
    /**
     * Export the contents of the config screen
     * to a JSON file.
     */
    public void onExportAction() {
        
        final ObjectMapper mapper = new ObjectMapper();
        RigData rigData = new RigData();
        
        // Text values pass through ValidUtils.getIfPresent before they go into the export.
        rigData.setSource(ValidUtils.getIfPresent(sourceBox.getValue()));
        rigData.setModel(ValidUtils.getIfPresent(modelBox.getValue()));
        rigData.setPort(ValidUtils.getIfPresent(portCombo.getValue()));
        rigData.setBaud(ValidUtils.getIfPresent(baudBox.getValue()));
        rigData.setDataBits(dataBitsSpinner.getValue());
        rigData.setStopBits(stopBitsSpinner.getValue());
        rigData.setParity(ValidUtils.getIfPresent(parityBox.getValue()));
        rigData.setDtr(dtrCheck.isSelected());
        rigData.setRts(rtsCheck.isSelected());
        
        String jsonConfig;
        try {
            jsonConfig = mapper.writeValueAsString(rigData);
        } catch (JsonProcessingException e) {
            throw new AppException(e.getMessage(), e);
        }
        if (jsonConfig == null) {
            return;
        }
        
        FileChooser chooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter =
            new FileChooser.ExtensionFilter(I18NUtils.get("rig.file_json"), "*.json");
        chooser.setInitialDirectory(ValidUtils.getValidFolder("RIG_CONFIG_FOLDER"));
        chooser.getExtensionFilters().add(extFilter);

        File file = chooser.showSaveDialog(ControllerRegistry.getInstance().getSettingsController().getStage());
        if (file == null) {
            return;
        }
        // Get a valid file name to write to
        file = ValidUtils.getValidFileExtension(file, ".json");

        // An unwritable folder raises an AppException before any file is opened.
        if (!file.getParentFile().canWrite()) {
            throw new AppException("Target folder cannot be written");
        }

        // Jackson writes rigData again here; the jsonConfig string above only serves the null
        // check.
        try (BufferedWriter writer = Files.newBufferedWriter(file.toPath())) {
            mapper.writeValue(writer, rigData);
        } catch (IOException e) {
            throw new AppException(e.getMessage(), e);
        }
    }

    /**
     * Save the data without closing the stage.
     * 
     * @return null string (no error) or an error message
     */
    @Override
    public String onOKAction() {

        // Values are stored as shown, without the getIfPresent step used by export.
        PreferUtils.put("RIG_SOURCE", sourceBox.getValue());
        PreferUtils.put("RIG_MODEL", modelBox.getValue());
        PreferUtils.put("RIG_PORT", portCombo.getValue());
        PreferUtils.put("RIG_BAUD", baudBox.getValue());
        PreferUtils.put("RIG_DATA_BITS", dataBitsSpinner.getValue());
        PreferUtils.put("RIG_STOP_BITS", stopBitsSpinner.getValue());
        // Only the first letter is saved, so "Mark" is stored as "M" and initialize maps it back.
        PreferUtils.put("RIG_PARITY", parityBox.getValue().substring(0, 1));
        PreferUtils.put("RIG_DTR", dtrCheck.isSelected());
        PreferUtils.put("RIG_RTS", rtsCheck.isSelected());
        
        try {
            // Preferences above are already saved; a lookup error is logged and its message is
            // returned as the error, and with no matching rig RIG_NUMBER keeps its old value.
            Rig rig = Access.getRigAccess().getRigBySourceAndModel(sourceBox.getValue(), modelBox.getValue());
            if (rig != null) {
                PreferUtils.put("RIG_NUMBER", rig.getNumber());
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return e.getMessage();
        }
        
        return null;
    }

    /**
     * Action handler for selection of a source.
     * Get all associated models for the source.
     * Existing content of model box is replaced.
     */
    public void onSourceAction() {

        final Task<List<String>> task = new Task<>() {
            
            @SuppressWarnings("synthetic-access")
            @Override
            protected List<String> call() throws Exception {

                // Reads the source box value on the background thread when the task runs.
                return Access.getRigAccess().getModelsBySource(sourceBox.getValue());
            }
        };
        
        task.setOnSucceeded(event -> {
            List<String> models = task.getValue();
            // Replaces the model list; the value already set in the box is kept.
            if (models != null) {
                modelBox.setItems(FXCollections.observableArrayList(models));
            }
        });

        // A failed query is only logged, and the model list stays as it was.
        task.setOnFailed(event -> LOGGER.error(task.getException()));

        new Thread(task).start();
    }

    /**
     * Load the rig source reference data into the source combo box.
     */
    private void loadRigSourceData() {

        // Runs the query off the FX thread; the succeeded handler fills the source box on the FX
        // thread.
        final Task<List<String>> task = new Task<>() {
            
            @SuppressWarnings("synthetic-access")
            @Override
            protected List<String> call() throws SQLException {
                return Access.getRigAccess().getAllSources();
            }
        };
        
        task.setOnSucceeded(event -> {
            List<String> sources = task.getValue();
            if (sources != null) {
                sourceBox.setItems(FXCollections.observableArrayList(sources));
            }
        });

        task.setOnFailed(event -> LOGGER.error(task.getException()));

        new Thread(task).start();
    }
}
