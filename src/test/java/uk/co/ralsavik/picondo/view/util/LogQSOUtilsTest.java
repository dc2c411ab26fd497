package uk.co.ralsavik.picondo.view.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.MainWindow;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.data.LogData;
import uk.co.ralsavik.picondo.view.data.QSOData;

/**
 * A QSO logged as the log form logs it is stored and shown first in the QSO list.
 */
class LogQSOUtilsTest {

    @Test
    void loggedQsoIsStoredAndListed() throws Exception {
        MainWindow.load();
        LogData logData = new LogData();
        logData.setCallsign("DL1ABC");
        logData.setSent("59");
        logData.setReceived("57");
        logData.setFrequency("14.200");
        logData.setBand("20m");
        logData.setMode("USB");
        QSOData qsoData = new QSOData(-1L);
        MainWindow.onFxThread(() -> {
            LogQSOUtils.logQSO(logData, qsoData);
            return null;
        });
        // Queued after the list data that logQSO queues, as LogController does.
        QSOData listed = MainWindow.onFxThread(() -> {
            ControllerRegistry.getInstance().getListController().addQSO(qsoData);
            return ControllerRegistry.getInstance().getListController().getLogTable().getItems().getFirst();
        });

        QSO stored = Access.getQSOAccess().findById(qsoData.getId()).orElseThrow();
        assertEquals("DL1ABC", stored.getCall());
        assertEquals(stored.getId(), listed.getId());
        assertEquals("DL1ABC", listed.getCallsign());
    }
}
