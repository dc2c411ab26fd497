/*
 * Runs LoTWStatus.updateStatus against a local report server after logging two QSOs in logbook 1.
 * The server answers with an ADIF record only when the login matches, and marks the record
 * received only for the confirmed QSO's call. The LoTW preferences must be set before the first
 * check, with the password encrypted under the app hashcode, and they are removed afterwards.
 */
package uk.co.ralsavik.picondo.model.lotw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.LocalServer;
import uk.co.ralsavik.picondo.LocalServer.Reply;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dao.DbTestData;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.util.CryptoUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * The LoTW status check of logged QSOs against a report server that has confirmed one of them.
 */
class LoTWStatusTest {

    @Test
    void confirmedQsoIsMarkedTwoAndNotAskedAgainWhileAnUnconfirmedOneIsMarkedOne() throws Exception {
        DbTestData.setUpDatabase();
        QSO confirmed = DbTestData.qso(DbTestData.call("F4")).build();
        QSO uploaded = DbTestData.qso(DbTestData.call("F5")).build();
        Access.getQSOAccess().create(confirmed, 1L);
        Access.getQSOAccess().create(uploaded, 1L);
        // The server always replies 200. A wrong login gets an empty body, and a right one gets a
        // record whose QSL_RCVD flag appears only when qso_callsign is the confirmed call.
        try (LocalServer lotw = new LocalServer(request -> new Reply(200, !request.uri().contains("login=g4tst&password=secret") ? ""
                : "<eoh>\n<CALL:5>F4XYZ" + (request.uri().contains("qso_callsign=" + confirmed.getCall()) ? "<QSL_RCVD:1>Y" : "") + "<eor>\n"))) {
            // The hashcode is set up first, since the stored password is encrypted with it.
            PreferUtils.initialiseAppHashcode();
            PreferUtils.put("LOTW_REPORT_URL", lotw.url("/lotwreport.adi"));
            PreferUtils.put("LOTW_USERNAME", "g4tst");
            // The password is stored encrypted, and the server's check shows the request carries
            // the plain value.
            PreferUtils.put("LOTW_PASSWORD", new CryptoUtils().encrypt("secret", PreferUtils.get("APP_HASHCODE")));

            // A received confirmation gives status 2, which is also stored in the QSO's lotwUpload
            // field.
            assertEquals(2, LoTWStatus.updateStatus(confirmed.getId(), confirmed.getCall(), confirmed.getQsoDate(), "20m", "SSB"));
            assertEquals(2, Access.getQSOAccess().findById(confirmed.getId()).orElseThrow().getLotwUpload());
            String date = confirmed.getQsoDate().toString();
            // The query spans a single day, with start and end both set to the QSO date.
            assertTrue(lotw.requests().getFirst().uri().contains("qso_startdate=" + date + "&qso_enddate=" + date));

            assertEquals(2, LoTWStatus.updateStatus(confirmed.getId(), confirmed.getCall(), confirmed.getQsoDate(), "20m", "SSB"));
            // The second check returns 2 with no new request, so a confirmed QSO is not asked
            // about again.
            assertEquals(1, lotw.requests().size());

            // The record lacks QSL_RCVD, so the uploaded QSO gets status 1.
            assertEquals(1, LoTWStatus.updateStatus(uploaded.getId(), uploaded.getCall(), uploaded.getQsoDate(), "20m", "SSB"));
            assertEquals(1, Access.getQSOAccess().findById(uploaded.getId()).orElseThrow().getLotwUpload());
        } finally {
            // The LoTW preferences are removed so no later test is sent to the closed server.
            // APP_HASHCODE is left in place.
            for (String key : new String[] { "LOTW_REPORT_URL", "LOTW_USERNAME", "LOTW_PASSWORD" }) {
                PreferUtils.getInstance().remove(key);
            }
        }
    }
}
