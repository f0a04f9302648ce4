package coldfusion.runtime;

/**
 * Page helpers and their exceptions.
 */
public class CfJspPage {

    /**
     * A template (a .cfm or .cfc file, or its compiled class) that does not exist.
     */
    public static class NoSuchTemplateException extends ApplicationException {
        public String templatePath;

        public NoSuchTemplateException(String templatePath) {
            this.templatePath = templatePath;
        }

        public NoSuchTemplateException(String templatePath, Throwable cause) {
            super(cause);
            this.templatePath = templatePath;
        }
    }
}
