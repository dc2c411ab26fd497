/*
 * Tracks each contact's progress through a digital exchange from decoded text lines, holding one
 * DigitalData entry per contact callsign in a shared list. addMessageLine picks the relevant
 * segment of a line, sorts it by token shape into step ZERO, ONE, TWO or UNK, and hands it to a
 * step handler. The step handlers create, update or remove the entry for the callsign that
 * determineContactCallsign derives. Callers read the head with getFirstDataLine, drop a logged
 * contact with digitalQSOLogged, and push an earlier entry to the log controller on the JavaFX
 * thread with onDigitalTraverseAction.
 */
package uk.co.ralsavik.picondo.view.util;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import uk.co.ralsavik.picondo.model.util.PreferUtils;
import uk.co.ralsavik.picondo.model.util.ValidUtils;
import uk.co.ralsavik.picondo.view.control.ControllerRegistry;
import uk.co.ralsavik.picondo.view.data.DigitalData;

/**
 * Tracks incoming digital mode messages as a simple state-machine.
 */
public class DigitalUtils {

  public interface DigitalCallback {
  }

  // Lines received within SEQUENTIAL_TIME millis of each other
  // are kept in sequence
  private static final long SEQUENTIAL_TIME = (1000 * 15);
  /**
   * Entries are keyed by contact callsign, and at most one exists per callsign because
   * processStepZero adds only after a failed lookup. Each addition also prunes entries older than
   * two minutes.
   */
  private final List<DigitalData> dataLines;
  /**
   * Read once when the class loads, falling back to "N0CALL", whereas checkMessage rereads the
   * preference on every call.
   */
  private static final String MY_CALLSIGN = PreferUtils.get("STATION_CALLSIGN", "N0CALL");
  /**
   * Only processMessageQueue sets this, and nothing in this class sets it back to false; while it
   * is true, step two keeps entries instead of removing them.
   */
  private boolean testMode = false;

  private static final Logger LOGGER = LogManager.getLogger();

  public DigitalUtils() {
    dataLines = new ArrayList<>();
  }

  /**
   * Clears the list and replays every line at a fixed frequency of 14074, pairing it with dbList
   * by index, so dbList must be at least as long as incomingLines. Returns the live list.
   */
  public List<DigitalData> processMessageQueue(String[] incomingLines, String[] dbList) {
    testMode = true;
    dataLines.clear();
    int count = 0;
    for (String incomingLine : incomingLines) {
      addMessageLine(incomingLine, dbList[count++], 14074L);
    }
    return dataLines;
  }

  /**
   * Removes the first entry for the callsign, then returns the new head, or null when the list is
   * empty.
   */
  public DigitalData digitalQSOLogged(String callsign) {
    removeDataForContactCallsign(callsign);
    return getFirstDataLine();
  }

  /**
   * Process an incoming line.
   * @param incomingLine the incoming line
   * @param db the "db" value accompanying the incoming line
   * @param freq the frequency
   * @return true if a complete data record can be returned
   */
  public boolean addMessageLine(String incomingLine, String db, long freq) {
    String message = checkMessage(incomingLine);
    // ZERO is tested first, so the order matters. "N0CALL G4ABC -12" is ONE, and "N0CALL G4ABC
    // RR73" fails ZERO and ONE and becomes TWO. Anything else is UNK and falls through to false.
    DigitalData.Step step = determineStep(message);

    if (step == DigitalData.Step.ZERO) {
      processStepZero(message, db, freq);
    } else if (step == DigitalData.Step.ONE) {
      processStepOne(message, db, freq);
    } else if (step == DigitalData.Step.TWO) {
      processStepTwo(message);
      // Returns true for every TWO message, even when processStepTwo gave up on the callsign.
      return true;
    }

    return false;
  }

  public DigitalData getFirstDataLine()  {
    return !dataLines.isEmpty() ? dataLines.getFirst() : null;
  }

  private void processStepTwo(String message) {
    String contactCallsign = determineContactCallsign(message);
    if (!callsignDetermined(contactCallsign)) {
      LOGGER.error("Step Two: Cannot determine callsign from message {}", message);
      return;
    }
    LOGGER.debug("Step Two: {} {}", contactCallsign, testMode);

    DigitalData existingData = getDataForContactCallsign(contactCallsign);
    // Don't remove the data in test mode
    if (!testMode && existingData != null) {
      boolean contained = dataLines.remove(existingData);
      LOGGER.debug("Existing data for {} removed {}", existingData.getContactCallsign(), contained);
    }
  }

  private void processStepOne(String message, String db, long freq) {
    String contactCallsign = determineContactCallsign(message);
    if (!callsignDetermined(contactCallsign)) {
      LOGGER.error("Step One: Cannot determine callsign from message {}", message);
      return;
    }
    LOGGER.debug("Step One: {}", contactCallsign);

    // With no entry yet, step zero is run to create one. If it still cannot be found, for example
    // because step zero returned early, nothing is recorded.
    DigitalData existingData = getDataForContactCallsign(contactCallsign);
    // If existing data not found, inject a new data and then redetermine
    if (existingData == null) {
      processStepZero(message, db, freq);
      existingData = getDataForContactCallsign(contactCallsign);
      if (existingData == null) {
        return;
      }
      existingData.setInitiatedByMe(false);
    }

    if (contactCallsign != null) {
      // In "N0CALL G4ABC R-05" the first token is the station's own callsign, so the received
      // report becomes "-05". Sent is filled from db only on entries created here.
      String[] tokens = message.split("\\s+");
      if (tokens.length < 3) {
        LOGGER.debug("Step One: Expected at least 3 tokens but got {} for message: {}",
                tokens.length, message);
        return;
      }
      if (isMyCallsign(tokens[0])) {
        existingData.setReceived(getReport(tokens[2]));
        if (!existingData.isInitiatedByMe()) {
          existingData.setSent(getSentFromDb(db));
        }
      }
    }
  }

  /**
   * An entry is old once its time is more than 120000 ms, two minutes, before now.
   */
  private boolean isOldDataLine(long lineMillis) {
    long now = System.currentTimeMillis();
    return lineMillis < (now - 120000);
  }

  /**
   * Collects, in list order, the positions of entries that isOldDataLine reports as old.
   */
  private List<Integer> getOldIndices() {
    List<Integer> indices = new ArrayList<>();
    int count = 0;
    for (DigitalData dd : dataLines) {
      if (isOldDataLine(dd.getTime())) {
        indices.add(count);
      }
      count++;
    }
    return indices;
  }

  /**
   * Pushes the entry before the one matching currentCallsign; a match at the head wraps to the
   * last entry. With [A, B, C], A gives C and C gives B. Nothing happens when there is no match or
   * only one entry.
   */
  public void onDigitalTraverseAction(String currentCallsign) {
    DigitalData previousData = null;
    for (DigitalData d : dataLines) {
      if (d.getContactCallsign().equals(currentCallsign)) {
        if (previousData != null) {
          traverseToPrevious(previousData);
          return;
        } else if (dataLines.size() > 1) {
          traverseToPrevious(dataLines.getLast());
          return;
        }
      }
      previousData = d;
    }
  }

  private void traverseToPrevious(DigitalData previousData) {
    // The log controller is updated through runLater so the UI changes run on the JavaFX thread.
    // Received and sent are pushed only when present.
    Platform.runLater(() -> {
      ControllerRegistry.getInstance().getLogController()
              .setDigitalModeData(previousData.getContactCallsign(),
                      previousData.getGridsquare(), previousData.getFreq());
      if (previousData.getReceived() != null) {
        ControllerRegistry.getInstance().getLogController()
                .setDigitalModeReceived(previousData.getContactCallsign(),
                        previousData.getReceived());
      }
      if (previousData.getSent() != null) {
        ControllerRegistry.getInstance().getLogController()
                .setDigitalModeSent(previousData.getContactCallsign(),
                        previousData.getSent());
      }
    });
  }

  private boolean callsignDetermined(String contactCallsign) {
    // Needed because determineContactCallsign can return the second token, for example "RR73" from
    // "N0CALL RR73", when the first token is the station's own callsign.
    return contactCallsign != null && !contactCallsign.equalsIgnoreCase("RR73")
            && !contactCallsign.equalsIgnoreCase("RRR") && !contactCallsign.equalsIgnoreCase("73");
  }

  private void processStepZero(String message, String db, long freq) {
    // Built before the callsign check and discarded if no callsign can be determined.
    DigitalData data = new DigitalData(message, DigitalData.Step.ZERO, db);
    data.setFreq(freq);

    String contactCallsign = determineContactCallsign(message);
    if (!callsignDetermined(contactCallsign)) {
      // Just catch out anything that I've missed
      if (!message.endsWith(" RR73") && !message.endsWith(" 73") && !message.endsWith(" RRR")) {
        LOGGER.error("Step Zero: Cannot determine callsign from message {}", message);
      }
      return;
    }
    LOGGER.debug("Step Zero: {}", contactCallsign);

    // The gridsquare is taken from the third token only; a two-token step-zero message has none
    // and is just logged.
    if (isStepZero(message)) {
      String[] tokens = message.split("\\s+");
      if (tokens.length >= 3) {
        data.setGridsquare(tokens[2]);
      } else {
        LOGGER.debug("Step Zero: Expected 3 tokens for gridsquare but got {} for message: {}",
                tokens.length, message);
      }
    }

    DigitalData existingData = getDataForContactCallsign(contactCallsign);

    if (existingData == null) {
      data.setContactCallsign(contactCallsign);
      data.setSent(getSentFromDb(db));
      if (getDataForContactCallsign(contactCallsign) == null) {
        // The insertion index is the number of entries whose time is at most 15 seconds before the
        // new one. With entries at 0 s and 20 s and a new one at 30 s, the count is 1, giving [0
        // s, new, 20 s]. The count never exceeds the size, so the index is always valid.
        int count = getCountWithinSequentialTime(data.getTime());
        dataLines.add(count, data);
        // Remove any old entries
        dataLines.removeIf(dd -> isOldDataLine(dd.getTime()));
      }
    } else {
      // Another station has spotted us
      if (existingData.isInitiatedByMe()) {
        existingData.setSent(getSentFromDb(db));
        if (existingData.getGridsquare() == null && data.getGridsquare() != null) {
          existingData.setGridsquare(data.getGridsquare());
        }
      }
    }
  }

  /**
   * Strips off the "R"
   *
   * @param input the input string containing a leading "R"
   * @return the input string with any "R" replaced with an empty string
   */
  private String getReport(String input) {
    // Every "R" is removed, so "R-05" gives "-05".
    return input.replace("R", "");
  }

  private int getCountWithinSequentialTime(long time) {
    int count = 0;
    long startTime = time - SEQUENTIAL_TIME;
    for (DigitalData data : dataLines) {
      if (data.getTime() >= startTime) {
        count++;
      }
    }
    return count;
  }

  private DigitalData getDataForContactCallsign(String contactCallsign) {
    for (DigitalData data : dataLines) {
      if (data.getContactCallsign().equals(contactCallsign)) {
        return data;
      }
    }
    return null;
  }

  /**
   * Returns right after the removal so the for-each loop never advances over the modified list,
   * which would throw ConcurrentModificationException.
   */
  private void removeDataForContactCallsign(String contactCallsign) {
    for (DigitalData data : dataLines) {
      if (data.getContactCallsign().equals(contactCallsign)) {
        dataLines.remove(data);
        return;
      }
    }
  }

  /**
   * Splits on ";" and returns the first trimmed segment starting with the station callsign, with
   * or without "<". For "G4ABC M0XYZ -10; N0CALL G4ABC R-05" the result is "N0CALL G4ABC R-05".
   * Without a match the whole line is returned.
   */
  private String checkMessage(String incomingLine) {
    if (incomingLine.contains(";")) {
      String[] tokens = incomingLine.split(";");
      final String myCallsign = PreferUtils.get("STATION_CALLSIGN");
      for (String t : tokens) {
        String token = t.trim();
        if (token.startsWith(myCallsign) || token.startsWith("<" + myCallsign)) {
          return token;
        }
      }
    }
    return incomingLine;
  }

  private boolean existsContactCallsign(String message) {
    return determineContactCallsign(message) != null;
  }

  private boolean isMyCallsign(String token) {
    return token.equals(MY_CALLSIGN);
  }

  /**
   * Accepts 2 to 5 tokens and strips angle brackets from the first two. If the first token
   * contains the station callsign, so "<N0CALL/P>" also matches, the second token is returned;
   * otherwise the first.
   */
  private String determineContactCallsign(String message) {
    String[] tokens = message.split("\\s+");
    if (tokens.length < 2 || tokens.length > 5) {
      LOGGER.error("Invalid message format - expected 2-5 tokens, got {}: {}", tokens.length, message);
      return null;
    } else if (tokens.length == 2) {
      if (tokens[1].equals("RRR") || tokens[1].equals("R73") || tokens[1].equals("73")) {
        LOGGER.error("Two tokens and no contact callsign in {}", message);
        return null;
      }
    }

    String stripTokenZero = tokens[0].replace("<", "").replace(">", "");
    String stripTokenOne = tokens[1].replace("<", "").replace(">", "");

    return stripTokenZero.toUpperCase().contains(MY_CALLSIGN) ?
            stripTokenOne : stripTokenZero;
  }

  private DigitalData.Step determineStep(String message) {
    if (isStepZero(message)) {
      return DigitalData.Step.ZERO;
    } else if (isStepOne(message)) {
      return DigitalData.Step.ONE;
    } else if (isStepTwo(message)) {
      return DigitalData.Step.TWO;
    } else {
      return DigitalData.Step.UNK;
    }
  }

  /**
   * Format the db value, prepending the necessary '+' or '-' and adding the leading 0.
   * @param db The db string from the incoming stream
   * @return the required formatted output
   */
  private String getSentFromDb(String db) {
    // "-5" gives "-05", "7" gives "+07" and "12" gives "+12", while "-12" and every other length
    // come back unchanged. A null db throws NullPointerException.
    if (db.length() == 2 && db.startsWith("-")) {
      return "-0" + db.substring(1);
    } else if (db.length() == 1 && !db.startsWith("-")) {
      return "+0" + db;
    } else if (db.length() == 2 && !db.startsWith("-")) {
      return "+" + db;
    }
    return db;
  }
  /**
   * 2 tokens followed by a grid-square
   *
   * @param message in a possible step zero format
   * @return true if 2 tokens of the form CALLSIGN CALLSIGN | CALLSIGN GRIDSQUARE
   */
  private boolean isStepZero(String message) {
    // Two tokens that are not a sign-off count as ZERO, as do three tokens whose third token
    // passes ValidUtils.isValidGridsquare. RR73 is excluded explicitly so it falls through to step
    // two.
    String[] tokens = message.split("\\s+");
    if (tokens.length == 2 && !tokens[1].equals("RRR") && !tokens[1].equals("R73")
            && !tokens[1].equals("73")) {
      return true;
    } else if (tokens.length == 3) {
      return ValidUtils.isValidGridsquare(tokens[2]) && !tokens[2].equals("RR73");
    } else {
      return false;
    }
  }

  /**
   * Two tokens followed by <code>[+-]xx</code> 
   *
   * @param message in a possible step one format
   * @return true if 2 tokens of the form CALLSIGN CALLSIGN +|-xx
   */
  private boolean isStepOne(String message) {
    String[] tokens = message.split("\\s+");
    if (tokens.length < 3) {
      return false;
    }

    // Matches an optional R, a sign and exactly two digits, so "-05" and "R+12" match while "-5"
    // does not. Only the third token is checked, so messages of four or five tokens can also be
    // ONE.
    String pattern = "^R?[+-]\\d{2}$";
    return tokens[2].matches(pattern);
  }

  /**
   * Test for this being a Step Two
   * @param message in a possible step two format
   * @return true if the message ends with RR73, 73 or RRR
   */
  private boolean isStepTwo(String message) {
    // The leading space requires a preceding token, and the uppercase comparison also accepts
    // "rr73".
    return message.toUpperCase().endsWith(" RR73")
            || message.toUpperCase().endsWith(" 73")
            || message.toUpperCase().endsWith(" RRR");
  }
}
