package coldfusion.filter;

/**
 * The errors of a request. They go to the caller of the chain, which reports them (see
 * CFRestServlet): it passes the request on.
 */
public class ExceptionFilter extends FusionFilter {

    public ExceptionFilter(FusionFilter next) {
        super(next);
    }
}
