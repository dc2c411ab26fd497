/*
 * Backs the station settings page. initialize sets up upper-casing, length limits and validators
 * on the text fields, then fills them from stored preferences and moves focus to the callsign
 * field when it is still empty. onOKAction is called by the settings dialog through SettingsStore.
 * It writes the station values only when the four validated fields all pass; otherwise it returns
 * a localised message and leaves the preferences unchanged. The validators created in initialize
 * are the ones onOKAction reads, so initialize must run first.
 */
package uk.co.ralsavik.picondo.view.control;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;

import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;

public class StationController implements Initializable, SettingsStore {

    private FXUtils.LengthTextValidator callsignValidator;
    @FXML private TextField callsignField;
    private FXUtils.LengthTextValidator operatorNameValidator;
    @FXML private TextField operatorCallsignField;
    @FXML private TextField operatorNameField;
    private FXUtils.GridsquareTextValidator gridsquareValidator;
    @FXML private TextField gridsquareField;
    private FXUtils.LengthTextValidator qthValidator;
    @FXML private TextField qthField;
    @FXML private TextField antennaField;

    /**
     * {@inheritDoc}
     *
     * @param url
     * @param resourceBundle
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        // Force upper case
        FXUtils.setupUppercaseField(callsignField);
        FXUtils.setupUppercaseField(operatorCallsignField);
        FXUtils.setupUppercaseField(gridsquareField);

        // Field limits
        FXUtils.setupMaxLengthField(gridsquareField, 6);
        FXUtils.setupMaxLengthField(antennaField, 20);

        // Field validation
        callsignValidator = new FXUtils.LengthTextValidator(callsignField, 3, 20);
        operatorNameValidator = new FXUtils.LengthTextValidator(operatorNameField, 2, 50);
        gridsquareValidator = new FXUtils.GridsquareTextValidator(gridsquareField, true);
        qthValidator = new FXUtils.LengthTextValidator(qthField, 2, 50);
        FXUtils.setupValidation(callsignField, callsignValidator);
        FXUtils.setupValidation(operatorNameField, operatorNameValidator);
        FXUtils.setupValidation(gridsquareField, gridsquareValidator);
        FXUtils.setupValidation(qthField, qthValidator);

        // Set values
        String callsign = PreferUtils.get("STATION_CALLSIGN");
        String operatorCallsign = PreferUtils.get("OPERATOR_CALLSIGN");
        String name = PreferUtils.get("OPERATOR_NAME");
        String gridsquare = PreferUtils.get("MY_GRIDSQUARE");
        String qth = PreferUtils.get("MY_QTH");
        String antenna = PreferUtils.get("MY_ANTENNA");

        // A null preference leaves the field with the content it was given in FXML, so only stored
        // values overwrite it.
        if (callsign != null) {
            callsignField.setText(callsign);
        }

        if (operatorCallsign != null) {
            operatorCallsignField.setText(operatorCallsign);
        }

        if (name != null) {
            operatorNameField.setText(name);
        }

        if (gridsquare != null) {
            gridsquareField.setText(gridsquare);
        }

        if (qth != null) {
            qthField.setText(qth);
        }

        if (antenna != null) {
            antennaField.setText(antenna);
        }

        // Nothing set, set focus
        if (FXUtils.getIfPresent(callsignField) == null) {
            // Focus on callsign field
            Platform.runLater(() -> callsignField.requestFocus());
        }

    }

    @Override
    public String onOKAction() {

        boolean valid = false;

        // valid is true only when all four validators pass; the initial false is always replaced
        // here.
        valid = callsignValidator.isValid() && operatorNameValidator.isValid() && gridsquareValidator.isValid() && qthValidator.isValid();
        // Nothing is written unless every check passes, so a rejected page keeps all of its
        // earlier station preferences.
        if (valid) {
            // Store
            PreferUtils.put("STATION_CALLSIGN", callsignValidator.text());
            String operCall = FXUtils.getIfPresent(operatorCallsignField);
            // An operator callsign equal to the station callsign is not stored, and any earlier
            // OPERATOR_CALLSIGN is removed.
            if ((operCall != null) && (!operCall.equals(callsignValidator.text()))) {
                PreferUtils.put("OPERATOR_CALLSIGN", operCall);
            } else {
                // Not supplied, or same as station callsign
                PreferUtils.getInstance().remove("OPERATOR_CALLSIGN");
            }
            // The validated fields are stored through their validators' text rather than read from
            // the fields directly.
            PreferUtils.put("OPERATOR_NAME", operatorNameValidator.text());
            PreferUtils.put("MY_GRIDSQUARE", gridsquareValidator.text());
            PreferUtils.put("MY_QTH", qthValidator.text());
            // When getIfPresent returns null, MY_ANTENNA is removed instead of being stored,
            // matching how the operator callsign is handled.
            String okAntenna = FXUtils.getIfPresent(antennaField);
            if (okAntenna != null) {
                PreferUtils.put("MY_ANTENNA", okAntenna);
            } else {
                // Not supplied
                PreferUtils.getInstance().remove("MY_ANTENNA");
            }
        }

        // Return possible error
        return valid ? null : I18NUtils.get("station.missing_info");

    }

}
