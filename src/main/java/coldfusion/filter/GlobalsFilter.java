package coldfusion.filter;

/**
 * Starts the request's scopes (see FusionContext.SymTab_initForRequest) before the request goes
 * on.
 */
public class GlobalsFilter extends FusionFilter {

    /**
     * @param needsFormScope whether the request's form fields are read; the server keeps no form
     * scope of its own, so they stay in the request
     */
    public GlobalsFilter(FusionFilter next, boolean needsFormScope) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        context.SymTab_initForRequest(true);
        next.invoke(context);
    }
}
