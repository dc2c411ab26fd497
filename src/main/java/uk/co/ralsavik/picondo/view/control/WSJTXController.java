/*
 * Backs the WSJTX connection settings page. initialize fills the server field, the port and TTL
 * spinners, the multicast check box and the interface list from preferences, then records the
 * stored values. onOKAction validates the server as a multicast or plain IP address, depending on
 * the check box, and stores all five values. It then asks the app controller to reconnect only if
 * one of those values differs from what was recorded. A blank or invalid server returns a
 * localised error that matches the multicast setting.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.SocketException;
import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;

import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.model.wsjtx.WSJTXQSOListener;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class WSJTXController implements Initializable, SettingsStore {

    /**
     * These values are captured at the end of initialize and compared in onOKAction to decide
     * whether to reconnect. They are read without fallback values, unlike the controls that are
     * filled above.
     */
    private String initialServer;
    private int initialPort;
    private boolean initialUseMCast;
    private int initialUseTtl;
    private String initialIfMCast;

    @FXML private ComboBox<String> ifBox;
    @FXML private TextField serverField;
    @FXML private Spinner<Integer> portSpinner;
    @FXML private CheckBox multicastCheck;
    @FXML private Spinner<Integer> ttlSpinner;

    /**
     * Called to initialize a controller after its root element has been
     * completely processed.
     *
     * @param url            The location used to resolve relative paths for the root object, or
     *                       <tt>null</tt> if the location is not known.
     * @param resourceBundle The resources used to localize the root object, or <tt>null</tt> if
     *                       the root object was not localized.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // IP address
        serverField.setText(PreferUtils.get("WSJTX_SERVER", "127.0.0.1"));
        // The port spinner spans 1 to 9999 and the TTL spinner 0 to 255. Each starts from the
        // stored value, or from DEFAULT_PORT and 1 when nothing is stored.
        portSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(1, 9999, PreferUtils.getInt("WSJTX_PORT", WSJTXQSOListener.DEFAULT_PORT)));
        multicastCheck.setSelected(PreferUtils.getBool("WSJTX_USE_MCAST"));
        ttlSpinner.setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 255, PreferUtils.getInt("WSJTX_TTL", 1)));
        // Only the TTL spinner is disabled here. The interface box is enabled or disabled together
        // with it each time the check box is toggled.
        ttlSpinner.setDisable(!multicastCheck.isSelected());
        multicastCheck.setOnAction(event -> {
            ttlSpinner.setDisable(!multicastCheck.isSelected());
            ifBox.setDisable(!multicastCheck.isSelected());
        });
        FXUtils.setupValidation(serverField, new FXUtils.MandatoryTextValidator(serverField));

        // Interface IP address
        try {
            ifBox.getItems().addAll(WSJTXQSOListener.getNetworkInterfaceNames());
        } catch (SocketException se) {
            // If the network interfaces cannot be listed, the error is rethrown unchecked as
            // AppException, which ends the initialisation of this page.
            throw new AppException(se);
        }
        // With at least one interface listed, a stored, non-blank interface name is selected;
        // otherwise the first listed interface becomes the choice.
        if (!ifBox.getItems().isEmpty()) {
            String ifMCast = PreferUtils.get("WSJTX_IF_MCAST");
            if (ValidUtils.getIfPresent(ifMCast) != null) {
                ifBox.getSelectionModel().select(ifMCast);
            } else {
                // Use first item
                ifBox.getSelectionModel().select(0);
            }
        }

        initialServer = PreferUtils.get("WSJTX_SERVER");
        initialPort = PreferUtils.getInt("WSJTX_PORT");
        initialUseMCast = PreferUtils.getBool("WSJTX_USE_MCAST");
        initialUseTtl = PreferUtils.getInt("WSJTX_TTL");
        initialIfMCast = PreferUtils.get("WSJTX_IF_MCAST");

    }

    @Override
    public String onOKAction() {

        boolean valid = false;

        String server = FXUtils.getIfPresent(serverField);
        boolean useMCast = multicastCheck.isSelected();
        // The interface value is read and stored even when multicast is off. It is null when the
        // box has no items.
        String ifMCast = ifBox.getValue();

        // A blank server leaves valid false, so nothing is stored and the error message is
        // returned.
        if (server != null) {
            int port = portSpinner.getValue();
            int ttl = ttlSpinner.getValue();
            valid = isValidServerAddress();

            if (valid) {
                PreferUtils.put("WSJTX_SERVER", server);
                PreferUtils.put("WSJTX_PORT", port);
                PreferUtils.put("WSJTX_USE_MCAST", useMCast);
                PreferUtils.put("WSJTX_TTL", ttl);
                PreferUtils.put("WSJTX_IF_MCAST", ifMCast);
                // Objects.equals allows a null interface on either side. For example, changing
                // only the port from 2237 to 2238 triggers one reconnect, while unchanged values
                // trigger none.
                if ((!server.equals(initialServer)) || (port != initialPort) || (useMCast != initialUseMCast) || (ttl != initialUseTtl) || (!Objects.equals(ifMCast, initialIfMCast))) {
                    // Reconnect to WSJTX
                    ControllerRegistry.getInstance().getAppController().reconnect();
                }

            }
        }
        // Return possible error
        return valid ? null : (useMCast ? I18NUtils.get("wsjtx.invalid_mcast_server") : I18NUtils.get("wsjtx.invalid_server"));

    }

    /**
     * The address is read from the server field, and the check is chosen from the current check
     * box state, the same state onOKAction uses to pick its error message.
     */
    private boolean isValidServerAddress() {

        boolean valid;

        if (multicastCheck.isSelected()) {
            valid = ValidUtils.isValidMulticastIp(FXUtils.getIfPresent(serverField));
        } else {
            valid = ValidUtils.isValidIp(FXUtils.getIfPresent(serverField));
        }

        return valid;

    }

}
