package coldfusion.filter;

/**
 * Makes the given file the request's current page, from which relative names and the request's
 * Application.cfc are found.
 */
public class PathFilter extends FusionFilter {

    private final String path;

    public PathFilter(FusionFilter next, String path) {
        super(next);
        this.path = path;
    }

    public void invoke(FusionContext context) throws Throwable {
        context.setPagePath(path);
        next.invoke(context);
    }
}
