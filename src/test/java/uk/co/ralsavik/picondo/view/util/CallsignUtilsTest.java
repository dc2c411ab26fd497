/*
 * Answers QRZ XML requests from a LocalServer, points the QRZ preferences at it, then runs a
 * look-up and checks the fields parsed from the reply. The handler answers a login with session
 * key K42, a look-up carrying that key with the callsign record, and anything else with a login
 * error. The test therefore passes only if the login comes first and its key is reused.
 */
package uk.co.ralsavik.picondo.view.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.LocalServer;
import uk.co.ralsavik.picondo.LocalServer.Reply;
import uk.co.ralsavik.picondo.model.qrz.Callsign;
import uk.co.ralsavik.picondo.model.util.CryptoUtils;
import uk.co.ralsavik.picondo.model.util.PreferUtils;

/**
 * A callsign look-up as the log form makes it: log in to the QRZ XML callbook with the stored
 * user and password, then ask for the call with the session key.
 */
class CallsignUtilsTest {

    @Test
    void lookUpLogsInAndGivesNameQthAndGrid() throws Exception {
        // The password "a;b" must arrive URL-encoded in the query, the ';' becoming %3B, while the
        // parameters themselves are separated by plain ';'.
        try (LocalServer qrz = new LocalServer(request -> new Reply(200, "<QRZDatabase>"
                + (request.uri().contains("username=G4TST;password=a%3Bb") ? "<Session><Key>K42</Key></Session>"
                : request.uri().contains("s=K42;callsign=M0TST") ? "<Callsign><call>M0TST</call><fname>Alice</fname>"
                        + "<name>Walker</name><addr2>Ambridge</addr2><grid>IO82kj</grid></Callsign>"
                : "<Session><Error>Username/password incorrect</Error></Session>") + "</QRZDatabase>"))) {
            // The password is stored encrypted with APP_HASHCODE, so the hash code must exist
            // before the encrypt call below.
            PreferUtils.initialiseAppHashcode();
            PreferUtils.put("QRZ_XML_URL", qrz.url("/xml/current/"));
            PreferUtils.put("QRZ_XML_PROBE_URL", qrz.url("/"));
            PreferUtils.put("QRZ_USER", "G4TST");
            PreferUtils.put("QRZ_PASSWORD", new CryptoUtils().encrypt("a;b", PreferUtils.get("APP_HASHCODE")));

            // lookupInQRZ returns a future; 20 seconds bounds both requests.
            Callsign found = CallsignUtils.lookupInQRZ("M0TST").get(20, TimeUnit.SECONDS);

            assertEquals("Alice", found.getFname());
            assertEquals("Walker", found.getName());
            assertEquals("Ambridge", found.getAddr2());
            assertEquals("IO82kj", found.getGrid());
        } finally {
            for (String key : new String[] { "QRZ_XML_URL", "QRZ_XML_PROBE_URL", "QRZ_USER", "QRZ_PASSWORD" }) {
                PreferUtils.getInstance().remove(key);
            }
        }
    }
}
