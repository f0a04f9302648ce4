package coldfusion.filter;

/**
 * One step of a request's filter chain: it does its part of the request and hands the request to
 * the next filter.
 */
public abstract class FusionFilter {

    protected FusionFilter next;

    public FusionFilter(FusionFilter next) {
        this.next = next;
    }

    public void invoke(FusionContext context) throws Throwable {
        next.invoke(context);
    }
}
