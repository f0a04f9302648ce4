package coldfusion.runtime;

import java.util.Locale;

/**
 * A scope whose names do not depend on case: each name is stored upper-cased, through bind,
 * unbind and resolve. A null value counts as absent.
 */
public abstract class AbstractScope extends Scope {

    private static final long serialVersionUID = 1L;

    protected abstract void bind(String name, Object value);

    protected abstract void unbind(String name);

    protected abstract Object resolve(String name);

    private static String canonical(String name) {
        return name.toUpperCase(Locale.ENGLISH);
    }

    protected void bindName(String name, Object value) {
        bind(canonical(name), value);
    }

    protected void unbindName(String name) {
        unbind(canonical(name));
    }

    protected Object resolveName(String name) {
        return resolve(canonical(name));
    }

    protected boolean containsName(String name) {
        return resolve(canonical(name)) != null;
    }
}
