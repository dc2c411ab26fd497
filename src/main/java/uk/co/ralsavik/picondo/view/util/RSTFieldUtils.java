package uk.co.ralsavik.picondo.view.util;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Restricts the field to at most five characters from digits, '+' and '-'. It also supports
 * two-step digit entry: gaining focus selects the second digit, and typing a digit overtypes it
 * and then selects the first digit.
 */
public class RSTFieldUtils {
  private final TextField textField;

  /**
   * Set while this class changes the text itself, so the text listener neither re-filters nor
   * recurses on those updates.
   */
  private boolean programmaticSelection = false;

  public RSTFieldUtils(TextField customTextField) {
    this.textField = customTextField;
    setupCustomTextField();
  }

  private void setupCustomTextField() {
    // Sanitise text input
    textField.textProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        if (!programmaticSelection) {
          // Only allow numbers, +, and -
          String allowedChars = newValue.replaceAll("[^0-9+\\-]", "");
          // Limit to maximum 5 characters
          if (allowedChars.length() > 5) {
            allowedChars = allowedChars.substring(0, 5);
          }
          // When a zero is followed by a single digit, remove the zero
          if (allowedChars.length() > 1 && allowedChars.matches("0[0-9]") && !allowedChars.matches("[+\\-].*")) {
            // Only a text of exactly two characters can match, so "07" becomes "7" while "007" or
            // "-07" stay as they are.
            allowedChars = allowedChars.substring(1);
          }
          if (!allowedChars.equals(newValue)) {
            // setText fires this listener again, and the flag turns that second call into a no-op.
            programmaticSelection = true;
            textField.setText(allowedChars);
            programmaticSelection = false;
          }
        }
      }
    });

    // Select the second digit when the control gains focus
    textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
      @Override
      public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (newValue) {
          handleFocusGained();
        }
      }
    });

    // Block space within control
    textField.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
      if (event.getCode() == KeyCode.SPACE) {
        // The existing text is kept unchanged by the space character
        final String current = textField.getText();
        event.consume();
        textField.setText(current);
      }
    });

    // Overtype the selected second digit when a digit is typed, then select the first digit
    textField.addEventHandler(KeyEvent.KEY_TYPED, event -> {
      String character = event.getCharacter();
      if (character.matches("[0-9]")) {
        String currentText = textField.getText();
        int selectionStart = textField.getSelection().getStart();
        int selectionEnd = textField.getSelection().getEnd();
        // A digit typed with any other selection or caret position goes through normal editing and
        // the text filter.
        if (shouldHandleDigitReplacement(currentText, selectionStart, selectionEnd)) {
          event.consume();
          handleDigitReplacement(character, currentText, selectionStart);
        }
      }
    });
  }

  private void handleFocusGained() {
    String text = textField.getText();
    int secondDigitPos = -1;
    int digitCount = 0;
    for (int i = 0; i < text.length(); i++) {
      if (Character.isDigit(text.charAt(i))) {
        digitCount++;
        if (digitCount == 2) {
          secondDigitPos = i;
          break;
        }
      }
    }
    if (digitCount >= 2 && secondDigitPos != -1) {
      final int pos = secondDigitPos;
      // Deferred so the selection is applied after the focus change has finished processing, not
      // during it.
      Platform.runLater(() -> textField.selectRange(pos, pos + 1));
    }
  }

  private boolean shouldHandleDigitReplacement(String currentText, int selectionStart, int selectionEnd) {
    // Find second digit position
    int digitCount = 0;
    int secondDigitPos = -1;
    for (int i = 0; i < currentText.length(); i++) {
      if (Character.isDigit(currentText.charAt(i))) {
        digitCount++;
        if (digitCount == 2) {
          secondDigitPos = i;
          break;
        }
      }
    }
    // Only handle if we have at least 2 digits and the second digit is selected
    return digitCount >= 2 && secondDigitPos != -1 && selectionStart == secondDigitPos && selectionEnd == secondDigitPos + 1;
  }

  private void handleDigitReplacement(String digit, String currentText, int selectionStart) {
    // Find first digit position for reselection
    int firstDigitPos = -1;
    for (int i = 0; i < currentText.length(); i++) {
      if (Character.isDigit(currentText.charAt(i))) {
        firstDigitPos = i;
        break;
      }
    }
    // Replaces exactly one character at the selected position. For example, "59" with the 9
    // selected and 7 typed gives "57", and then the 5 is selected. This runs under the flag, so
    // the text filter does not see the update.
    String newText = currentText.substring(0, selectionStart) + digit + currentText.substring(selectionStart + 1);
    programmaticSelection = true;
    textField.setText(newText);
    if (firstDigitPos != -1) {
      textField.selectRange(firstDigitPos, firstDigitPos + 1);
    }
    programmaticSelection = false;
  }
}
