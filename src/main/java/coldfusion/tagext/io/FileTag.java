package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;

/**
 * The file tag's exceptions.
 */
public class FileTag {

    /**
     * An action on one file failed.
     */
    public static class SingleFileOperationException extends ApplicationException {
        public String action;
        public String file;

        public SingleFileOperationException(String action, Exception cause, String file) {
            super(cause);
            this.action = action;
            this.file = file;
        }
    }
}
