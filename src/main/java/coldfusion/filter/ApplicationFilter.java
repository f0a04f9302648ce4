package coldfusion.filter;

import coldfusion.runtime.AppHelper;

import java.io.File;

/**
 * Sets the request up in its application: that of the first Application.cfc found in the folder
 * of the request's page or a folder above it (see AppHelper). A page with none runs outside an
 * application.
 */
public class ApplicationFilter extends FusionFilter {

    /**
     * @param requestType the kind of request, such as 1 for a component call
     */
    public ApplicationFilter(FusionFilter next, int requestType) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        for (File dir = new File(context.getPagePath()).getAbsoluteFile().getParentFile(); dir != null; dir = dir.getParentFile()) {
            File cfc = new File(dir, "Application.cfc");
            if (cfc.isFile()) {
                new AppHelper(context).setupApplication(cfc);
                break;
            }
        }
        next.invoke(context);
    }
}
