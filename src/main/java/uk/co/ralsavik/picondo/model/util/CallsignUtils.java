/*
 * Static callsign helpers. One builds a random, plausible-looking callsign from a fixed prefix
 * list, a digit and a letter suffix. The other spells a callsign out in NATO words through a
 * character table. Both read only final shared tables and one shared SecureRandom, so no instance
 * is needed.
 */
package uk.co.ralsavik.picondo.model.util;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;

/**
 * Callsign helpers of the model: a random stand-in callsign that hides the user's own in logs and
 * reports, and the NATO spelling of a callsign.
 */
public class CallsignUtils {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Prefixes have one or two letters, so a generated callsign is four to six characters long.
     */
    private static final String[] PREFIXES = {"G", "M", "K", "W", "N", "DL", "F", "I", "EA", "VK", "JA", "SV", "ON", "PA", "OH"};

    private static final Map<Character, String> NATO = Map.ofEntries(
            Map.entry('A', "Alfa"), Map.entry('B', "Bravo"), Map.entry('C', "Charlie"), Map.entry('D', "Delta"),
            Map.entry('E', "Echo"), Map.entry('F', "Foxtrot"), Map.entry('G', "Golf"), Map.entry('H', "Hotel"),
            Map.entry('I', "India"), Map.entry('J', "Juliett"), Map.entry('K', "Kilo"), Map.entry('L', "Lima"),
            Map.entry('M', "Mike"), Map.entry('N', "November"), Map.entry('O', "Oscar"), Map.entry('P', "Papa"),
            Map.entry('Q', "Quebec"), Map.entry('R', "Romeo"), Map.entry('S', "Sierra"), Map.entry('T', "Tango"),
            Map.entry('U', "Uniform"), Map.entry('V', "Victor"), Map.entry('W', "Whiskey"), Map.entry('X', "X-ray"),
            Map.entry('Y', "Yankee"), Map.entry('Z', "Zulu"), Map.entry('0', "Zero"), Map.entry('1', "One"),
            Map.entry('2', "Two"), Map.entry('3', "Three"), Map.entry('4', "Four"), Map.entry('5', "Five"),
            Map.entry('6', "Six"), Map.entry('7', "Seven"), Map.entry('8', "Eight"), Map.entry('9', "Niner"),
            Map.entry('/', "Stroke"));

    /**
     * Private, as the class holds only static members and is never instantiated.
     */
    private CallsignUtils() {
    }

    /**
     * A well-formed callsign: a prefix, one digit and a suffix of two or three letters.
     */
    public static String getRandomStationCall() {
        StringBuilder call = new StringBuilder(PREFIXES[RANDOM.nextInt(PREFIXES.length)]);
        call.append(RANDOM.nextInt(10));
        // nextInt(2) is 0 or 1, giving a suffix of 2 or 3 letters; for example "DL" + 5 + "QX"
        // gives "DL5QX".
        int suffixLength = 2 + RANDOM.nextInt(2);
        for (int i = 0; i < suffixLength; i++) {
            call.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return call.toString();
    }

    /**
     * "G4ABC" gives "Golf Four Alfa Bravo Charlie". Characters without a word are left out;
     * null gives an empty text.
     */
    public static String callsignToNato(String callsign) {
        if (callsign == null) {
            return "";
        }
        StringBuilder words = new StringBuilder();
        // Upper-casing with Locale.ROOT lets "g4abc" match the upper-case keys in any locale;
        // "G4ABC/P" ends in "Charlie Stroke Papa".
        for (char c : callsign.toUpperCase(Locale.ROOT).toCharArray()) {
            String word = NATO.get(c);
            if (word != null) {
                // A space goes only between words, so skipped characters never leave double or
                // leading spaces.
                if (!words.isEmpty()) {
                    words.append(' ');
                }
                words.append(word);
            }
        }
        return words.toString();
    }
}
