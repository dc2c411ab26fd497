/*
 * Drives two dialogs the way the main window opens them. Each test calls MainWindow.load, loads
 * the dialog's FXML through FXUtils.loadFXML, and works its nodes and its controller's OK handler
 * on the JavaFX thread through MainWindow.onFxThread. The edit test first logs and lists a QSO,
 * then changes two rows of the edit table and reads the stored QSO back from the database. The
 * licence test types keys, watches the OK button's disabled state and polls the status field, then
 * removes the licence preferences the check wrote.
 */
package uk.co.ralsavik.picondo.view.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.MainWindow;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.util.LicenseUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.data.LogData;
import uk.co.ralsavik.picondo.view.data.QSOData;
import uk.co.ralsavik.picondo.view.util.FXUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;
import uk.co.ralsavik.picondo.view.util.LogQSOUtils;

/**
 * Dialogs loaded as the main window loads them, doing their job through their controller.
 */
class DialogsTest {

    @Test
    void editSavesTheChangedRowsOfTheSelectedQso() throws Exception {
        MainWindow.load();
        LogData logData = new LogData();
        logData.setCallsign("OK1EDT");
        logData.setSent("59");
        logData.setReceived("57");
        logData.setFrequency("7.150");
        logData.setBand("40m");
        logData.setMode("LSB");
        // An id of -1 marks a QSO that is not stored yet; the later lookups use qsoData.getId(),
        // so they rely on logQSO giving it the stored id.
        QSOData qsoData = new QSOData(-1L);
        MainWindow.onFxThread(() -> {
            LogQSOUtils.logQSO(logData, qsoData);
            return null;
        });

        // A second FX call, so that whatever logQSO queued on the JavaFX thread has run before the
        // QSO is added to the list and row 0 is selected.
        MainWindow.onFxThread(() -> {
            ControllerRegistry.getInstance().getListController().addQSO(qsoData);
            ControllerRegistry.getInstance().getListController().getLogTable().getSelectionModel().clearAndSelect(0);
            FXUtils.FXMLData fxmlData = FXUtils.loadFXML("edit");
            EditController edit = (EditController) fxmlData.getController();
            edit.setStage(new Stage());
            // The loop below finds rows only after this call has filled the table from the QSO
            // with this id.
            edit.setQsoId(qsoData.getId());
            @SuppressWarnings("unchecked")
            TableView<EditController.QSOView> table = (TableView<EditController.QSOView>) fxmlData.getPane().lookup("#qsoTable");
            for (EditController.QSOView row : table.getItems()) {
                // Rows are matched by their name: only name and rst_rcvd change, so the callsign
                // and the sent report must come back unchanged.
                if (row.getName().equals("name")) {
                    row.setValue("Jana");
                } else if (row.getName().equals("rst_rcvd")) {
                    row.setValue("55");
                }
            }
            // onOKAction writes the changed rows; the database read below runs only after this FX
            // call has returned.
            edit.onOKAction();
            return null;
        });

        QSO stored = Access.getQSOAccess().findById(qsoData.getId()).orElseThrow();
        // Joined into one string so that a failure shows all four fields: the two unchanged ones
        // beside the two edited values.
        assertEquals("OK1EDT Jana 59 55", String.join(" ", stored.getCall(), stored.getName(),
                stored.getRstSent(), stored.getRstRcvd()));
    }

    @Test
    void licenceDialogRefusesAMadeUpKey() throws Exception {
        MainWindow.load();
        FXUtils.FXMLData fxmlData = MainWindow.onFxThread(() -> FXUtils.loadFXML("license"));
        LicenseController licence = (LicenseController) fxmlData.getController();
        TextField keyField = (TextField) fxmlData.getPane().lookup("#keyField");
        TextField statusField = (TextField) fxmlData.getPane().lookup("#statusField");
        Button okButton = (Button) fxmlData.getPane().lookup("#okButton");
        try {
            MainWindow.onFxThread(() -> {
                licence.setStage(new Stage());
                ((TextField) fxmlData.getPane().lookup("#callsignField")).setText("G4TST");
                keyField.setText("TooShortKey");
                // The OK button follows the key length: "TooShortKey" has 11 characters, so the
                // button stays disabled.
                assertTrue(okButton.isDisable(), "a key that is not 64 characters long is not checked");
                // Ten characters repeated six times plus four gives 60 + 4 = 64, the length that
                // enables the button.
                keyField.setText("MadeUpKey0".repeat(6) + "ABCD");
                assertFalse(okButton.isDisable());
                licence.onOkAction();
                return null;
            });
            // The check finishes on another thread, so the status field is polled every 100 ms, up
            // to 100 times (about 10 s), until it is no longer empty.
            String status = "";
            for (int i = 0; i < 100 && status.isEmpty(); i++) {
                Thread.sleep(100);
                status = MainWindow.onFxThread(statusField::getText);
            }

            // A refused key leaves the "none" status text, sets LICENSE_KEY_INVALID and keeps the
            // user on the free level.
            assertEquals(I18NUtils.get("license.status_none"), status);
            assertTrue(PreferUtils.getBool("LICENSE_KEY_INVALID"));
            assertTrue(LicenseUtils.isFreeUser());
        } finally {
            // These keys are written while the key is checked; removing them keeps a later test
            // from starting with a licence or an invalid-key flag.
            for (String key : new String[] {"LICENSE_CALLSIGN", "LICENSE_KEY", "LICENSE_KEY_INVALID"}) {
                PreferUtils.getInstance().remove(key);
            }
        }
    }
}
