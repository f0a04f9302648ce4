package coldfusion.graph;

/**
 * The errors of the graphing service (InteractiveGraphingServiceImpl): its engine, its state and
 * its settings.
 */
public class GraphingServiceImpl {

    /**
     * The chart could not be drawn, written or read back.
     */
    public static class GraphingEngineException extends GraphException {
        public GraphingEngineException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The service is stopped.
     */
    public static class GraphingServiceUnavailableException extends GraphException {
    }

    public static class InvalidCacheDirectoryException extends GraphException {
        public String directory;

        public InvalidCacheDirectoryException(String directory) {
            this.directory = directory;
        }
    }

    public static class UnknownCacheTypeException extends GraphException {
        public int cacheType;

        public UnknownCacheTypeException(int cacheType) {
            this.cacheType = cacheType;
        }
    }

    /**
     * A chart's image tag was asked for without the request's context path.
     */
    public static class NullContextPathException extends GraphException {
    }
}
