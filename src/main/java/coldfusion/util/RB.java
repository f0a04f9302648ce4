package coldfusion.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts. The bundle of a class is the RB.properties of its package; a key the bundle
 * lacks is looked up in the bundles of its superclasses, and else gives the key followed by its
 * arguments.
 */
public class RB {

    public static String getString(Object caller, String key, Object... args) {
        Class cls = caller instanceof Class ? (Class) caller : caller.getClass();
        try {
            String pkg = cls.getPackage() == null ? "" : cls.getPackage().getName() + ".";
            String text = ResourceBundle.getBundle(pkg + "RB", java.util.Locale.getDefault(), cls.getClassLoader()).getString(key);
            return MessageFormat.format(text, args);
        } catch (MissingResourceException e) {
            if (cls.getSuperclass() != null && cls.getSuperclass().getClassLoader() != null)
                return getString(cls.getSuperclass(), key, args);
            StringBuilder text = new StringBuilder(key);
            for (int i = 0; i < args.length; i++)
                text.append(i == 0 ? ": " : ", ").append(args[i]);
            return text.toString();
        }
    }
}
