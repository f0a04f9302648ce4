package coldfusion.security;

import coldfusion.runtime.ApplicationException;

/**
 * Security helpers and their exceptions.
 */
public class SecurityUtils {

    /**
     * A request asked to change a session it does not have.
     */
    public static class SessionManipulationException extends ApplicationException {
    }
}
