/*
 * Takes the log form's controller from the ControllerRegistry after MainWindow.load and, on the
 * JavaFX thread, checks that a frequency picks the mode and that clearForm empties the received
 * exchange.
 */
package uk.co.ralsavik.picondo.view.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.MainWindow;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * The log form follows the frequency typed into it, and clearing it leaves nothing of the last contact.
 */
class LogControllerTest {

    @Test
    void frequencySetsModeWhenModesWereNeverSaved() throws Exception {
        MainWindow.load();
        // With no saved MODES the mode is chosen from the frequency alone, so 14.074 replaces the
        // USB set just before it with FT8.
        PreferUtils.getInstance().remove("MODES");
        String mode = MainWindow.onFxThread(() -> {
            LogController logController = ControllerRegistry.getInstance().getLogController();
            logController.setMode("USB");
            logController.setFrequency("14.074");
            return logController.getCurrentLogData().getMode();
        });
        assertEquals("FT8", mode);
    }

    @Test
    void clearingTheFormDropsTheReceivedExchange() throws Exception {
        MainWindow.load();
        String exchange = MainWindow.onFxThread(() -> {
            LogController logController = ControllerRegistry.getInstance().getLogController();
            logController.getCurrentLogData().setSrxString("CA");
            logController.clearForm();
            return logController.getCurrentLogData().getSrxString();
        });
        assertEquals("", exchange);
    }
}
