package coldfusion.graph;

import coldfusion.runtime.ApplicationException;

/**
 * An error in what a page asked of a chart: an attribute value or a combination the charts do not
 * accept.
 */
public class GraphException extends ApplicationException {

    public GraphException() {
    }

    public GraphException(Throwable cause) {
        super(cause);
    }
}
