/*
 * Downloads a CSV file over HTTP and replaces the whole contents of one reference table with rows
 * built from it, inside a single transaction. readCsvFromUrlAsync checks its arguments, sends an
 * asynchronous GET, and in the completion stage reads the body line by line. It drops a leading
 * number of lines and hands the rest in batches to a DataProcessor, which writes them into an
 * empty temporary staging table with the target's columns. Only when at least one line has been
 * staged does it empty the target, copy the staged rows across and commit. Any failure rolls the
 * transaction back and completes the returned future exceptionally with an AppException.
 */
package uk.co.ralsavik.picondo.view.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.dao.Access;
import uk.co.ralsavik.picondo.model.err.AppException;

public class RemoteReadUtils {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The processor gets a connection with auto-commit off and the staging table name, not the real
   * table, so its inserts join the caller's transaction; any exception it throws causes a
   * rollback.
   */
  public interface DataProcessor {
    void processBatch(List<String> lines, Connection connection, String table) throws Exception;
  }

  /**
   * These argument checks throw IllegalArgumentException straight to the caller before any request
   * is sent; failures after sending complete the returned future exceptionally instead.
   */
  public static CompletableFuture<Void> readCsvFromUrlAsync(DataProcessor processor, String url, int batchSize, int omitLines, String table) {
    // As a precaution against SQL injection, limit the target table to a set of supported tables
    if (!List.of("pota", "sota", "wwff").contains(table)) {
      throw new IllegalArgumentException("Unsupported reference table: " + table);
    }
    // batchSize must be at least 1 because a batch is flushed only when its size equals batchSize,
    // which cannot happen for 0 after an add.
    if (batchSize <= 0|| omitLines < 0) {
      throw new IllegalArgumentException("Invalid CSV batch settings");
    }

    HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("User-Agent", "Picondo").GET().build();
    return HttpClient.newHttpClient().sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).thenAccept(response -> {

      try (InputStream body = response.body()) {

        if (response.statusCode() != 200) {
          throw new AppException("HTTP response is " + response.statusCode());
        }

        // The 64 KiB buffer and line-by-line reading mean the body is streamed rather than held in
        // memory as a whole.
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8), 64 * 1024);
             final Connection conn = Access.getConnection()) {

          // Saved so that the finally block can put the connection back in its previous commit
          // mode.
          final boolean originalAutoCommit = conn.getAutoCommit();
          final String staging = "picondo_download_stage";

          try {

            conn.setAutoCommit(false);

            try (Statement statement = conn.createStatement()) {
              statement.execute("DROP TABLE IF EXISTS temp." + staging);
              // WHERE 0 selects no rows, so the staging table copies the target's columns but
              // starts empty; the drop before it clears any staging table left on this connection.
              statement.execute("CREATE TEMP TABLE " + staging + " AS SELECT * FROM " + table + " WHERE 0");
            }

            List<String> batch = new ArrayList<>(batchSize);
            String line;
            int skipped = 0;
            long rows = 0;

            while ((line = reader.readLine()) != null) {
              // Example: with omitLines 1, the first line (such as a header) is dropped; blank
              // lines after that are still passed on as records.
              if (skipped < omitLines) {
                skipped++;
                continue;
              }

              batch.add(line);
              // Example: 2500 lines with batchSize 1000 give two full batches here and a final
              // batch of 500 below.
              if (batch.size() == batchSize) {
                processor.processBatch(batch, conn, staging);
                rows += batch.size();
                batch.clear();
              }
            }

            if (!batch.isEmpty()) {
              processor.processBatch(batch, conn, staging);
              rows += batch.size();
            }

            // An empty or header-only download stops here, before the DELETE, so the rollback
            // keeps the existing reference data.
            if (rows == 0) {
              throw new AppException("Downloaded CSV contains no records");
            }

            try (Statement statement = conn.createStatement()) {
              // The delete and insert share the transaction with the staging inserts, so the
              // commit replaces the target as a whole or not at all.
              statement.executeUpdate("DELETE FROM " + table);
              statement.executeUpdate("INSERT INTO " + table + " SELECT * FROM " + staging);
            }

            conn.commit();
            LOGGER.info("Updated {} reference data ({} source rows)", table, rows);

          } catch (Exception e) {
            try {
              conn.rollback();
            } catch (Exception e2) {
              // A rollback failure is attached as suppressed so that the original cause is kept.
              e.addSuppressed(e2);
            }

            throw new AppException("Failed to update " + table + " reference data", e);
          } finally {
            // The staging table is dropped on success and on failure alike; the nested finally
            // restores auto-commit even if the drop throws.
            try (Statement statement = conn.createStatement()) {
              statement.execute("DROP TABLE IF EXISTS temp." + staging);
            } finally {
              conn.setAutoCommit(originalAutoCommit);
            }
          }
        }
      } catch (Exception e) {
        // Every failure is wrapped again here, including the AppException thrown above, so callers
        // see two layers of wrapping.
        throw new AppException("CSV download or processing failed", e);
      }
    });

  }

}
