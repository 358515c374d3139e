package unnamed;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Maintains the strings to be displayed in various languages.
 *
 */
final class Messages {
    /** To hold all messages. **/
    private static ResourceBundle bundle;

    // Load the resource bundle.
    static {
        // Loaded once at class init. If the default locale lookup fails, en_US is tried. A failure
        // there too makes class init fail, so no message can be read.
        try {
            bundle = ResourceBundle.getBundle(
                "MessagesBundle", Locale.getDefault()
            );
        } catch (final MissingResourceException e) {
            bundle = ResourceBundle.getBundle(
                "MessagesBundle",
            new Locale ("en", "US"));
        }
    }

    /**
     * Returns the selected message for the current language.
     *
     * @param messageName the name for the message
     * @return textual elements of messages
     */
    public static String getMessage (final String messageName ) {
        // An unknown key throws MissingResourceException.
        return (bundle.getString(messageName));
    }

    /**
     * Returns the complete locale message for the given key,
     * filled with placement variables.  The language depends
     * on the default locale of the Java runtime.
     *
     * @param key     name for the message
     * @param strings the string(s) for the placement variable(s)
     * @return the message, expanded with given values
     */
    public static String getFormattedMessage (
        final String key, final String[] strings
    ) {
        String message = bundle.getString(key);
        final StringBuffer buffer = new StringBuffer();
        // Replaces %0, %1 and so on, one pass per value. Each pass works on the previous result,
        // so a value containing "%1" is itself replaced later. "%1" also matches the start of
        // "%10". "Replace %0?" with {"a.png"} gives "Replace a.png?".
        for (int no = 0; no < strings.length; no++) {
            final String token = "%" + no;
            final String sub = strings[no];
            int from = 0;
            int previous = 0;
            while ((previous = message.indexOf(token, from)) >= 0) {
                buffer.append(message.substring(from, previous));
                buffer.append(sub);
                from = previous + token.length();
            }
            buffer.append(message.substring(from));
            message = buffer.toString();
            buffer.setLength(0);
        }
        return message;
    }

    /**
     * Returns the mnemonic character for the selected message name.
     *
     * @param mnemonicName the name for the mnemonic character key
     * @return the character for the mnemonic key
     */
    public static char getMnemonic(
        final String mnemonicName
    ) {
        // Only the first character is used. An empty value throws StringIndexOutOfBoundsException.
        return (bundle.getString(mnemonicName).charAt(0));
    }

}
