package coldfusion.runtime;

import coldfusion.util.RB;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the server's exceptions. The message is the text its class's name keys in the message
 * bundle, given the values of the public fields its subclasses set; without public fields, a
 * wrapped exception gives its own message.
 */
public class NeoException extends RuntimeException {

    public NeoException() {
    }

    public NeoException(Throwable cause) {
        super(cause);
    }

    public String getMessage() {
        List<Object> args = new ArrayList<Object>();
        for (Class c = getClass(); c != NeoException.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isPublic(m) && !Modifier.isStatic(m)) {
                    try {
                        args.add(f.get(this));
                    } catch (IllegalAccessException e) {
                        args.add(null);
                    }
                }
            }
        }
        if (args.isEmpty() && getCause() != null)
            return getCause().getMessage();
        return RB.getString(this, getClass().getSimpleName(), args.toArray());
    }
}
