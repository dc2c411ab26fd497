/*
 * Reacts to events from a WSJT-X listener: it parses logged QSO records from ADIF and adds them to
 * the logbook and list views, and feeds decoded messages addressed to this station into
 * DigitalUtils. It also watches the transmitted text to push the signal report sent to the current
 * contact into the log form. Most UI work is queued with Platform.runLater, so listener threads
 * never touch controls directly. Mutable state covers which contact last had its Sent value
 * written, the last transmitted text for de-duplication, and a counter that limits queued log-form
 * updates.
 */
package uk.co.ralsavik.picondo.model.wsjtx;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.adif.ADIFReader;
import uk.co.ralsavik.picondo.model.adif.ADIFReaderService;
import uk.co.ralsavik.picondo.model.entity.QSO;
import uk.co.ralsavik.picondo.model.err.AppException;
import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.data.DigitalData;
import uk.co.ralsavik.picondo.view.data.QSOData;
import uk.co.ralsavik.picondo.view.util.CallsignUtils;
import uk.co.ralsavik.picondo.view.util.DigitalUtils;
import uk.co.ralsavik.picondo.view.util.I18NUtils;
import uk.co.ralsavik.picondo.view.util.LogQSOUtils;

public class DigitalModeHandler implements WSJTXQSOListener.QSOEventHandler, AutoCloseable {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final long CONTACT_STALE_TIMEOUT_MS = 300000; // 5 minutes
    /**
     * Limit used by updateLogUI: the counter is incremented before the check, so at most 9
     * log-form updates can be queued at once.
     */
    private static final int MAX_PENDING_UI_UPDATES = 10; // Prevent UI queue buildup
    private final DigitalUtils digitalUtils = new DigitalUtils();
    private String currentContact = null;
    /**
     * Callsign whose Sent report was last written by updateLogUI; a new contact's Sent value is
     * pushed only once, so later updates do not overwrite a report set from transmitted text.
     */
    private String sentForContact = null;
    /**
     * Last transmitted text and the time it was accepted, used by onStatusUpdate to ignore repeats
     * within 2000 ms.
     */
    private String lastTxMessage = null;
    private long lastTxTime = 0;

    // Track pending UI updates to avoid overwhelming JavaFX
    private final AtomicInteger pendingUIUpdates = new AtomicInteger(0);

    // Contact entry holding a QSO record and the time it was last updated
    private static class ContactEntry {
        final WSJTXQSOListener.QSORecord record;
        final long lastUpdate;

        /**
         * Captures the wall-clock time in milliseconds at construction; the record and time cannot
         * change afterwards.
         */
        ContactEntry(WSJTXQSOListener.QSORecord record) {
            this.record = record;
            this.lastUpdate = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return record.toString();
        }
   }

    /**
     * Runs on the FX thread: after a QSO is logged, DigitalUtils supplies the next pending
     * contact's data, if any. The log form is then refilled with that contact's frequency through
     * updateLogUI, which queues its own runLater, so the form updates one pulse later.
     */
    public void digitalQSOLogged(String callsign) {
        Platform.runLater(() -> {
            DigitalData data = digitalUtils.digitalQSOLogged(callsign);
            if (data != null) {
                updateLogUI(data, data.getFreq());
                currentContact = data.getContactCallsign();
            } else {
                currentContact = null;
            }
        });
    }

    /**
     * Parses the ADIF text of the logged QSO, records it through LogQSOUtils.logQSO into a QSOData
     * keyed by the QSO id, then updates the list, logbooks and status on the FX thread. Parse and
     * logging failures are logged and rethrown as AppException; logging failures are also shown in
     * the status bar.
     */
    @Override
    public void onQSOLogged(WSJTXQSOListener.QSORecord qso) throws AppException {
        ADIFReaderService reader = new ADIFReader();
        List<QSO> qsos;
        try {
            qsos = reader.readContent(qso.getAdifRecord());
        } catch (ADIFReader.ADIFParseException e) {
            LOGGER.error(e.getMessage(), e);
            throw new AppException(e.getMessage(), e);
        }

        // Only the first parsed QSO is used; an empty list makes getFirst throw
        // NoSuchElementException.
        QSO inputQSO = qsos.getFirst();
        QSOData qsoData = new QSOData(inputQSO.getId());
        try {
            LogQSOUtils.logQSO(inputQSO, qsoData);
        } catch (AppException e) {
            onError(e.getMessage());
            LOGGER.error(e.getMessage(), e);
            throw new AppException(e.getMessage(), e);
        }

        // Update and Draw new QSO
        Platform.runLater(() -> {
            // Adds the new row and redraws before digitalQSOLogged moves the form on to the next
            // pending contact.
            ControllerRegistry.getInstance().getListController().addQSO(qsoData);
            ControllerRegistry.getInstance().getListController().drawLastQSO();
            ControllerRegistry.getInstance().getLogbooksController().updateLogbooks();
            digitalQSOLogged(qsoData.getCallsign());
            Integer count = CallsignUtils.lookupContactCount(inputQSO.getCall());
            if (count != null) {
                // Singular for any count up to 1, so a count of 1 shows "QSO" and 2 shows "QSOs".
                String qsosText = count > 1 ? "QSOs" : "QSO";
                ControllerRegistry.getInstance().getLogController().updateStatus(String.format(I18NUtils.get("log.count_qso"),
                        count, qsosText, inputQSO.getCall()));
            }
        });
    }

    /**
     * Only decodes flagged as directed at this station do any work.
     */
    @Override
    public void onMessageReceived(WSJTXQSOListener.DecodeMessage decode) {
        if (decode.isDirectedAtMe()) {
            handleMessageDirectedAtMe(decode);
        } else {
            handleNewDecodeMessage(decode);
        }
    }

    /**
     * Logged on the calling thread, shown in the status bar on the FX thread.
     */
    @Override
    public void onError(String error) {
        LOGGER.error(error);
        Platform.runLater(() -> ControllerRegistry.getInstance().getLogController().updateErrorStatus(error));
    }

    /**
     * Only a transmitting status with non-blank text is considered.
     */
    @Override
    public void onStatusUpdate(WSJTXQSOListener.StatusMessage status) {
        if (status.isTransmitting() && status.getTxMessage() != null && !status.getTxMessage().trim().isEmpty()) {
            String txMessage = status.getTxMessage().trim();
            // Example: the same text accepted at 10,000 ms is ignored at 11,500 ms (gap 1500) but
            // accepted at 12,000 ms (gap 2000). Ignored repeats do not move lastTxTime.
            long now = System.currentTimeMillis();
            // Deduplicate: ignore same TX message within short window (2 seconds)
            if (txMessage.equals(lastTxMessage) && (now - lastTxTime) < 2000) {
                LOGGER.trace("Ignoring duplicate TX message: {}", txMessage);
                return;
            }

            lastTxMessage = txMessage;
            lastTxTime = now;
            LOGGER.debug("Transmitting: {} at {} Hz", txMessage, status.getTxFrequency());
            // Check if this TX message is to a current contact and update Sent state
            handleTransmittedMessage(txMessage, status);
        }
    }

    public void onDigitalTraverseAction(String currentCallsign) {
        digitalUtils.onDigitalTraverseAction(currentCallsign);
    }

    /**
     * Writes the report sent to the form only when the transmitted text names the same callsign as
     * the first pending DigitalUtils entry and contains a report token. Any exception is logged
     * and swallowed so one bad message does not stop status handling.
     */
    private void handleTransmittedMessage(String txMessage, WSJTXQSOListener.StatusMessage status) {
      try {
        // Parse the Tx message to extract contact info
        String[] tokens = txMessage.split("\\s+");
        LOGGER.debug("UI tokens from Tx message: {}", tokens.length);

        if (tokens.length >= 2) {
            // Extract target callsign from various Tx formats
            String contactCallsign = extractContactCallsignFromTx(txMessage);
            LOGGER.debug("contactCallsign: {}", contactCallsign);
            if (contactCallsign != null) {
                // Check if we have stored data for this contact
                DigitalData data = digitalUtils.getFirstDataLine();

               if( data != null) {
                  if ( data.getContactCallsign( ) != null ) {
                     LOGGER.debug("Data Callsign: {}", data.getContactCallsign( ));
                  }
               }

               // Exact, case-sensitive comparison with the contact parsed from the transmitted
               // text.
               if (data != null && data.getContactCallsign() != null && data.getContactCallsign().equals(contactCallsign)) {
                    // Extract report from message (look for signal report patterns)
                    String reportSent = extractReportFromMessage(txMessage);
                    LOGGER.debug("Report Sent {} Data Sent: {}", reportSent, data.getSent());

                    if (reportSent != null) {
                        Platform.runLater(() -> {
                            ControllerRegistry.getInstance().getLogController()
                                .setDigitalModeSent(contactCallsign, reportSent);
                            LOGGER.debug("*** Report Sent to UI: {}", reportSent);
                        });
                    }
                }
            }
        }
      } catch (Exception e) {
        // Logged only; the Sent field is left as it was.
        LOGGER.error("Error handling transmitted message '{}': {}", txMessage, e.getMessage(), e);
      }
   }

    /**
     * Returns the first token, angle brackets removed, that is not this station's callsign
     * (ignoring case), not CQ, not a report such as -14 or R+05, and at least 3 characters long.
     * For "MYCALL <THEIRCALL> R-14" it returns THEIRCALL. Fewer than two tokens give null.
     */
    private String extractContactCallsignFromTx(String message) {
        // Handle various Tx message formats:
        // "MYCALL THEIRCALL RR73" -> THEIRCALL is contact
        // "MYCALL <THEIRCALL> RR73" -> THEIRCALL is contact
        // "MYCALL <THEIRCALL> R-14" -> THEIRCALL is contact

        String myCallsign = PreferUtils.get("STATION_CALLSIGN");
        String[] tokens = message.split("\\s+");

        // For "CQ" messages, there's no specific target
        if (tokens.length >= 2) {
            // Exact match on both tokens, so "CQ MYCALL GRID" returns null before the token scan.
            if (tokens[0].equals("CQ") && tokens[1].equals(myCallsign)) {
                return null; // CQ call, no specific target
            }

            // Look through tokens to find the contact (not us, not CQ, not a report)
            for (String token : tokens) {
                String stripped = token.replace("<", "").replace(">", "");
                // Token order decides the result: the first token that passes every test wins.
                if (!stripped.equalsIgnoreCase(myCallsign) &&
                    !stripped.equals("CQ") &&
                    !stripped.matches("[+-]\\d{2}") &&     // Not a signal report
                    !stripped.matches("R[+-]\\d{2}") &&     // Not a roger-report
                    stripped.length() >= 3) {  // Reasonable callsign length
                    return stripped;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first token matching an optional R plus a sign and two digits, with R removed:
     * "R-14" gives "-14", "+05" gives "+05". Returns null if no token matches.
     */
    private String extractReportFromMessage(String message) {
        String[] tokens = message.split("\\s+");

        for (String token : tokens) {
            // Look for signal report patterns
            if (token.matches("R?[+-]\\d{2}")) {
               // Removes every R in the token, which for a matching token is only the leading one.
               return token.replace("R", "");
            }
        }
        return null;
    }

    /**
     * Passes the decode to DigitalUtils. Then it shows this station's part of the message with its
     * SNR in the status bar. Parsing errors are logged and swallowed so later decodes are still
     * handled.
     */
    private void handleMessageDirectedAtMe(WSJTXQSOListener.DecodeMessage decode) {
        try {
            boolean concluded = digitalUtils.addMessageLine(decode.getMessage(), String.valueOf(decode.getSnr()), decode.getFrequency());
            // When the exchange is not concluded, the form is refreshed from the first pending
            // entry. If no entry exists, the method returns before the status bar update. A
            // concluded exchange skips the form but still shows the status text.
            if (!concluded) {
                DigitalData data = digitalUtils.getFirstDataLine();
                if (data == null) {
                    return;
                }
                updateLogUI(data, decode.getFrequency());
            }

            Platform.runLater(() -> {
                // Show the received message in the status bar
                String displayText = String.format(I18NUtils.get("log.received_message")
                        , getMyPartOfMessage(decode.getMessage()), decode.getSnr());
                ControllerRegistry.getInstance().getLogController().updateStatus(displayText);
            });


        } catch (IndexOutOfBoundsException e) {
          LOGGER.error("Error parsing message '{}': {}", decode.getMessage(), e.getMessage());

          // Continue processing other messages rather than stopping everything
          LOGGER.error("Full exception: ", e);

       } catch (Exception e) {
          LOGGER.error("Unexpected error handling message '{}': {}", decode.getMessage(), e.getMessage(), e);
       }
    }

    /**
     * With no semicolon the whole line is returned, and null stays null. With semicolons, the
     * first trimmed segment starting with this station's callsign, bare or after "<", is returned,
     * else an empty string. Example: "A1AA B2BB; MYCALL <C3CC> -10" gives "MYCALL <C3CC> -10".
     */
    private String getMyPartOfMessage(String incomingLine) {
        if (incomingLine != null && incomingLine.contains(";")) {
            String[] tokens = incomingLine.split(";");
            String myCallsign = PreferUtils.get("STATION_CALLSIGN");
            for (String t: tokens) {
                String token = t.trim();
                if (token.startsWith(myCallsign) || token.startsWith("<" + myCallsign)) {
                    return token;
                }
            }
            return "";
        }
        return incomingLine;
    }

    /**
     * Queues one log-form refresh unless 9 are already pending. With 9 pending, incrementing gives
     * 10, so the update is dropped and the counter is restored at once.
     */
    private void updateLogUI(DigitalData data, long freq) {
        // Queue depth check prevents UI spam when multiple messages arrive rapidly
        if (pendingUIUpdates.incrementAndGet() < MAX_PENDING_UI_UPDATES) {
            Platform.runLater(() -> {
                try {
                    LOGGER.debug("Update Sent: {} Update Received: {}", data.getSent(), data.getReceived());
                    ControllerRegistry.getInstance().getLogController()
                            .setDigitalModeData(data.getContactCallsign(), data.getGridsquare(), freq);
                    if (data.getReceived() != null) {
                        ControllerRegistry.getInstance().getLogController()
                                .setDigitalModeReceived(data.getContactCallsign(), data.getReceived());
                    }
                    // Update Sent only if changing contacts
                    if (!data.getContactCallsign().equals(sentForContact) && data.getSent() != null) {
                        // Sent is written only when the contact differs from the last one written
                        // and a Sent value exists; the contact is then remembered.
                        ControllerRegistry.getInstance().getLogController()
                                .setDigitalModeSent(data.getContactCallsign(), data.getSent());
                        sentForContact = data.getContactCallsign();
                    }
                } finally {
                    // Decremented even if a controller call throws, so the counter cannot drift
                    // upward and block all later updates.
                    pendingUIUpdates.decrementAndGet();
                }
            });
        } else {
            pendingUIUpdates.decrementAndGet();
            // Log dropped updates in debug mode
            LOGGER.debug("Skipping UI update due to queue depth for callsign: {}", data.getContactCallsign());
        }
    }

    /**
     * Decodes not addressed to this station end here with no effect.
     */
    private void handleNewDecodeMessage(WSJTXQSOListener.DecodeMessage decode) {
        // CQ calls and other general decode messages not directed at us are ignored
    }

    /**
     * Clears the Sent tracking and de-duplication state, so the next contact's Sent value is
     * written and the next transmitted text is not treated as a repeat.
     */
    @Override
    public void close() {
        // Reset state when handler is closed
        sentForContact = null;
        lastTxMessage = null;
        lastTxTime = 0;
        LOGGER.debug("DigitalModeHandler resources cleaned up");
    }
}
