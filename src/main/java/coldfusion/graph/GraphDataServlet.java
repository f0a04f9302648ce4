package coldfusion.graph;

import coldfusion.server.ServiceFactory;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the images of the charts rendered on the server: the IMG tag of a chart names this
 * servlet (the graphing service's ServletName) with the image's graphID, such as
 * "?graphID=CF/123.png".
 */
public class GraphDataServlet extends HttpServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String graphID = request.getParameter("graphID");
        byte[] image = ServiceFactory.getGraphingService().getGraphData(graphID, getServletContext(), true);
        response.setContentType(getServletContext().getMimeType(graphID));
        response.setContentLength(image.length);
        response.getOutputStream().write(image);
    }
}
