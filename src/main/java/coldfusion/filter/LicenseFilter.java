package coldfusion.filter;

import javax.servlet.http.HttpServletResponse;

/**
 * Under a licence that allows one client address (LicenseManager.isSingleIP): the first address
 * that calls is that address, and a request from any other is refused with 403.
 */
public class LicenseFilter extends FusionFilter {

    private static String address;

    public LicenseFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        String remote = context.getRequest().getRemoteAddr();
        synchronized (LicenseFilter.class) {
            if (address == null)
                address = remote;
        }
        if (address.equals(remote))
            next.invoke(context);
        else
            context.getResponse().sendError(HttpServletResponse.SC_FORBIDDEN);
    }
}
