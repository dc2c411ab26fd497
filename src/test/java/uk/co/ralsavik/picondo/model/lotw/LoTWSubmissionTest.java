/*
 * Checks that LoTWSubmission runs the program it is given as tqsl and turns that program's exit
 * status into the result of its future. A shell script written under the user's home folder plays
 * tqsl: it exits with status zero only when the -l option names the location Home and the file
 * passed as its last argument holds the QSO's call in ADIF form. A submission for Home must
 * therefore give 1, and one for Away must give something else.
 */
package uk.co.ralsavik.picondo.model.lotw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.model.entity.QSO;

/**
 * Upload through a TQSL stand-in script kept under the build folder.
 */
class LoTWSubmissionTest {

    /**
     * Shared by both submissions; its six-letter call is what the script greps for as <call:6>.
     */
    private final QSO qso = QSO.builder().call("K1LOTW").qsoDate(LocalDate.of(2024, 5, 1))
            .timeOn(LocalTime.of(12, 0)).freq("14.074").band("20m").mode("FT8").build();

    @Test
    void tqslSuccessGivesOneAndItsFailureDoesNot() throws Exception {
        // succeeds only for the station location "Home" and an ADIF file (last argument) with the QSO
        Path tqsl = script("tqsl", """
                while [ $# -gt 1 ]; do
                  [ "$1" = -l ] && location=$2
                  shift
                done
                [ "$location" = Home ] && grep -q '<call:6>K1LOTW' "$1"
                """);
        assertEquals(1, submit(tqsl, "Home"));
        assertNotEquals(1, submit(tqsl, "Away"));
    }

    private int submit(Path tqsl, String location) throws Exception {
        // The get with a timeout makes a script that never exits fail the test after 30 seconds
        // instead of blocking the run.
        return new LoTWSubmission("K1ABC", tqsl.toString()).submitQSO(qso, location, "k1abc", "secret")
                .get(30, TimeUnit.SECONDS);
    }

    private static Path script(String name, String body) throws Exception {
        Path dir = Files.createDirectories(Path.of(System.getProperty("user.home"), "tqsl-stand-in"));
        Path file = dir.resolve(name);
        // Without the shebang line the operating system could not run the file as a program.
        Files.writeString(file, "#!/bin/sh\n" + body);
        file.toFile().setExecutable(true);
        return file;
    }
}
