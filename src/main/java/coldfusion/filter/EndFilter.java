package coldfusion.filter;

/**
 * The last filter of a chain: the filters before it have set the request up, and nothing is left
 * to do.
 */
public class EndFilter extends FusionFilter {

    public EndFilter() {
        super(null);
    }

    public void invoke(FusionContext context) {
    }
}
