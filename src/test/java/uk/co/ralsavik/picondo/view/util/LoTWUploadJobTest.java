/*
 * Uploads one stored QSO to LoTW first through a tqsl script written to the home folder, then
 * through a tqsl path that does not exist. The script runs stubs/tqsl with PICONDO_STUBS_DIR set
 * to tqsl-store, where the uploaded ADIF is written, so the test can read back what was sent. The
 * first upload must mark the QSO as uploaded both in memory and in the database; the failed upload
 * must leave its QSOData at -1.
 */
package uk.co.ralsavik.picondo.view.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dao.DbTestData;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.util.CryptoUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.data.QSOData;

/**
 * A QSO uploaded to LoTW with the station's settings, through the TQSL stand-in stubs/tqsl.
 */
class LoTWUploadJobTest {

    @Test
    void qsoIsSignedAndUploadedByTqslAndAMissingTqslFails() throws Exception {
        Path home = Path.of(System.getProperty("user.home"));
        Path store = home.resolve("tqsl-store");
        // createDirectories returns the folder, so tqsl is the script file inside tqsl-job.
        Path tqsl = Files.createDirectories(home.resolve("tqsl-job")).resolve("tqsl");
        // The paths are single-quoted for the shell and "$@" passes on every argument unchanged;
        // the script needs /bin/sh, so this test runs only on Unix-like systems.
        Files.writeString(tqsl, "#!/bin/sh\nPICONDO_STUBS_DIR='" + store + "' exec '"
                + Path.of("stubs", "tqsl").toAbsolutePath() + "' \"$@\"\n");
        assertTrue(tqsl.toFile().setExecutable(true));
        PreferUtils.initialiseAppHashcode();
        PreferUtils.put("STATION_CALLSIGN", "G4TST");
        PreferUtils.put("MY_QTH", "Home QTH");
        PreferUtils.put("LOTW_USERNAME", "g4tst");
        PreferUtils.put("LOTW_PASSWORD", new CryptoUtils().encrypt("lotw-pw", PreferUtils.get("APP_HASHCODE")));
        // Removes the output of an earlier run, so the contains check below sees only this upload.
        Files.deleteIfExists(store.resolve("lotw/G4TST.adi"));
        DbTestData.setUpDatabase();
        QSO qso = DbTestData.qso("K1ABC").freq("7.074").band("40m").mode("FT8").build();
        // create must succeed and give the QSO the id that the QSOData below is built with.
        assertTrue(Access.getQSOAccess().create(qso, 1L));

        QSOData uploaded = new QSOData(qso.getId());
        uploaded.copyFromQSO(qso);
        PreferUtils.put("TQSL_PATH", tqsl.toString());
        LogQSOUtils.uploadDataToLoTW(qso, uploaded).get(30, TimeUnit.SECONDS);
        // 1 is the uploaded state of getLotw; the failed upload below leaves -1.
        assertEquals(1, uploaded.getLotw());
        // kept with the QSO, so that it is not uploaded again
        assertEquals(1, Access.getQSOAccess().findById(qso.getId()).orElseThrow().getLotwUpload());
        assertTrue(Files.readString(store.resolve("lotw/G4TST.adi")).contains("<CALL:5>K1ABC"));

        // A separate QSOData for the same QSO, so the failed run cannot change the one checked
        // above.
        QSOData failed = new QSOData(2L);
        failed.copyFromQSO(qso);
        PreferUtils.put("TQSL_PATH", home.resolve("no-such-folder/tqsl").toString());
        LogQSOUtils.uploadDataToLoTW(qso, failed).get(30, TimeUnit.SECONDS);
        assertEquals(-1, failed.getLotw());
    }
}
