/*
 * Compares each language's messages file with the English root file, loading each file on its own
 * so that a missing key is not filled in from the parent. Every tag in CustomController.langTag is
 * cut to its language, English is skipped, and the key sets must match both ways. Then the sorted
 * placeholder lists of each pair of texts must be equal: their order may differ, but their number
 * and form may not.
 */
package uk.co.ralsavik.picondo.view.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import uk.co.ralsavik.picondo.view.control.CustomController;

/**
 * Every language the Custom settings offer has its own messages file, found under the name the
 * program asks for, with the English file's keys and, for each key, the same format placeholders.
 */
class I18NUtilsTest {

    /** A String.format specifier (%d, %s, %4$td, %%) or a MessageFormat argument ({0}). */
    private static final Pattern PLACEHOLDER =
            Pattern.compile("%(\\d+\\$)?[-#+ 0,(<]*\\d*(\\.\\d+)?[tT]?[a-zA-Z%]|\\{\\d+[^}]*}");

    @Test
    void everyOfferedLanguageHoldsTheEnglishKeysAndPlaceholders() throws Exception {
        ResourceBundle english = ownBundle(Locale.ROOT);
        for (String tag : CustomController.langTag) {
            // Only the language is kept, so a tag with a region such as pt-BR would look for the
            // plain pt file.
            Locale language = Locale.forLanguageTag(Locale.forLanguageTag(tag).getLanguage());
            if (language.getLanguage().equals("en")) {
                continue;
            }
            ResourceBundle translation = ownBundle(language);
            assertNotNull(translation, "no messages file for " + tag);
            // Comparing with an empty list rather than asserting true prints the sorted missing
            // keys when it fails.
            assertEquals(List.of(), english.keySet().stream().filter(key -> !translation.containsKey(key)).sorted().toList(),
                    tag + " lacks keys");
            assertEquals(List.of(), translation.keySet().stream().filter(key -> !english.containsKey(key)).sorted().toList(),
                    tag + " has keys the English file lacks");
            for (String key : english.keySet()) {
                // Sorting lets a translation put %1$s after %2$s, but a placeholder that is lost
                // or changed fails the test.
                assertEquals(placeholders(english.getString(key)), placeholders(translation.getString(key)), tag + " " + key);
            }
        }
    }

    /** The bundle of the one file for this locale, without the parent chain that would hide a missing key. */
    private static ResourceBundle ownBundle(Locale locale) throws Exception {
        // newBundle with reload false reads only the file for this locale,
        // i18n/messages_<locale>.properties, or i18n/messages.properties for Locale.ROOT. It
        // returns null when that file is absent, and the assertNotNull above turns this into a
        // failure.
        return ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES)
                .newBundle("i18n.messages", locale, "java.properties", I18NUtilsTest.class.getClassLoader(), false);
    }

    private static List<String> placeholders(String text) {
        // Gives the text of each match, sorted; "Sent %d of %s to {0}" gives [%d, %s, {0}],
        // because '%' sorts before '{'.
        return PLACEHOLDER.matcher(text).results().map(match -> match.group()).sorted().toList();
    }

}
