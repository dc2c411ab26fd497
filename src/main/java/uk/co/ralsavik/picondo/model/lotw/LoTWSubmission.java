/*
 * Runs TQSL as an external process to sign and upload one QSO, off the calling thread. submitQSO
 * wraps runTqsl in a CompletableFuture. runTqsl writes the QSO to a temporary ADIF file, starts
 * TQSL with fixed batch flags and reads its merged output. It then maps the exit code to SUCCESS
 * or FAILURE and records that status against the stored QSO. The temporary file is deleted
 * whatever happens.
 */
package uk.co.ralsavik.picondo.model.lotw;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.adif.ADIFWriter;
import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.dao.QSOUploadTrackingRepository;
import uk.co.ralsavik.picondo.model.entity.QSO;

/**
 * Uploads one QSO to LoTW through the TQSL program: the QSO is written to a temporary ADIF file,
 * which TQSL signs with the station location's certificate and uploads, without dialogs.
 */
public class LoTWSubmission {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Status of a successful upload.
     */
    private static final int SUCCESS = 1;
    /**
     * Status of an upload TQSL did not complete.
     */
    private static final int FAILURE = -1;

    private final String myCallsign;
    private final String tqslPath;

    /**
     * Constructor
     *
     * @param myCallsign default callsign TQSL signs with
     * @param tqslPath path of the TQSL program
     */
    public LoTWSubmission(String myCallsign, String tqslPath) {
        this.myCallsign = myCallsign;
        this.tqslPath = tqslPath;
    }

    /**
     * Sign and upload a QSO in the background. TQSL signs with its own certificate, so the LoTW
     * username and password are not passed to it.
     *
     * @param qso QSO to upload
     * @param myQth name of the TQSL station location
     * @param lotwUsername LoTW username
     * @param password LoTW password
     * @return future of SUCCESS when TQSL exits with 0, otherwise FAILURE; it completes
     *         exceptionally when the file cannot be written or TQSL cannot be started
     */
    public CompletableFuture<Integer> submitQSO(QSO qso, String myQth, String lotwUsername, String password) {
        // supplyAsync without an executor runs the task on the common fork-join pool. Checked
        // exceptions cannot leave the lambda, so each is wrapped, and the future then completes
        // exceptionally with a CompletionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return runTqsl(qso, myQth);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (SQLException e) {
                throw new CompletionException(e);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that waitFor cleared when it threw.
                Thread.currentThread().interrupt();
                throw new CompletionException(e);
            }
        });
    }

    private int runTqsl(QSO qso, String myQth) throws IOException, InterruptedException, SQLException {
        // Outside the try because, if creation fails, there is no file to delete.
        final File adif = Files.createTempFile("picondo-lotw-", ".adi").toFile();
        try {
            new ADIFWriter().writeFile(List.of(qso), adif);

            // -q: batch mode without message boxes, -d: no date range dialog, -u: upload after
            // signing, -a all: sign every QSO without asking, -c: default callsign, -l: station
            // location.
            final Process process = new ProcessBuilder(tqslPath, "-q", "-d", "-u", "-a", "all",
                    "-c", myCallsign, "-l", myQth, adif.getAbsolutePath())
                    .redirectErrorStream(true)
                    .start();

            final String output;
            // The output is read to its end before waitFor; reading only afterwards could leave
            // TQSL blocked on a full pipe, and waitFor would then never return.
            try (InputStream in = process.getInputStream()) {
                output = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            final int exitCode = process.waitFor();
            // Every non-zero exit code becomes FAILURE; the code itself only reaches the error
            // log.
            final int status = exitCode == 0 ? SUCCESS : FAILURE;

            if (status == SUCCESS) {
                LOGGER.debug("[LoTW] TQSL: {}", output);
            } else {
                LOGGER.error("[LoTW] TQSL exited with {}: {}", exitCode, output);
            }
            // The status is kept with the QSO, so that an uploaded QSO is not sent again.
            if (qso.getId() != null) {
                Access.getQSOUploadTrackingRepository().updateServiceUpload(
                        QSOUploadTrackingRepository.UploadService.LOTW, qso.getId(), status, LocalDateTime.now());
            }
            return status;
        } finally {
            // Runs on success, failure and exception alike, so the written ADIF file is not left
            // in the temp folder.
            Files.deleteIfExists(adif.toPath());
        }
    }
}
