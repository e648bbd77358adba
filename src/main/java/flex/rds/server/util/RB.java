/*
 * Looks up key in the bundle for the default locale and fills its {0}, {1} placeholders from args
 * with MessageFormat, where a single quote in a message must be doubled.
 */
package flex.rds.server.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Messages of the RDS server, from flex/rds/server/messages.properties.
 */
public class RB {

    private static final String BUNDLE = "flex.rds.server.messages";

    public static String getString(Object caller, String key, Object... args) {
        ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE);
        return MessageFormat.format(bundle.getString(key), args);
    }
}
