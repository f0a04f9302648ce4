package coldfusion.server;

import java.io.IOException;

import javax.servlet.ServletContext;

/**
 * Renders charts on the server: to an image tag whose image it keeps for the servlet that serves
 * it, or to the image's bytes.
 */
public interface GraphingService extends Service {

    /**
     * Renders the chart and gives the IMG tag of its image.
     *
     * @param graphType the image format, "png" or "jpg"
     * @param contextPath the request's context path, which starts the image's URL
     * @param url the URL a click on a data point goes to ("" none)
     * @param style the chart's style
     * @param content the chart's content (its series and attributes)
     * @param newFormat whether the chart is an interactive one
     */
    public String generateGraph(String graphType, int height, int width, String contextPath, String url,
            String style, String content, boolean newFormat);

    /**
     * Renders the chart and gives its image's bytes.
     */
    public byte[] generateBytes(String graphType, int height, int width, String url, String style,
            String content, boolean newFormat) throws IOException;

    /**
     * The image a tag of generateGraph names by its graphID parameter.
     */
    public byte[] getGraphData(String graphID, ServletContext servletContext, boolean useNewCache) throws IOException;
}
