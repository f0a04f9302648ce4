/*
 * Drives ChartTag and ChartSeriesTag through the JSP tag lifecycle, as compiled page code would,
 * using a page context from TestRequest inside a server started once for the class. An in-memory
 * H2 database supplies a two-row result set, stored under the page attribute q, for the series to
 * read. Output goes to a StringWriter, so tests can find the emitted IMG tag and fetch its image
 * over HTTP from the running server. One test swaps the graphing service for a recording proxy to
 * see which style each chart receives, then restores the original.
 */
package coldfusion.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import coldfusion.TestRequest;
import coldfusion.TestServer;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.server.GraphingService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.ChartSeriesTag;
import coldfusion.tagext.io.ChartTag;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.jsp.tagext.BodyTag;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The chart tags run as a compiled page runs them, in the started server.
 */
public class ChartTest {

    private static TestServer server;
    /**
     * The in-memory H2 database exists while this connection is open; it is closed in stop().
     */
    private static Connection db;
    private NeoPageContext page;
    /**
     * JUnit creates a new instance for each test, so every test starts with empty output.
     */
    private final StringWriter output = new StringWriter();

    /** A tag's attributes, set as a page sets them. */
    interface Attributes<T> {
        void set(T tag) throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception {
        server = TestServer.started();
        // Only a connection is opened; each query is an inline VALUES table, so no schema is
        // needed.
        db = DriverManager.getConnection("jdbc:h2:mem:charts");
    }

    @AfterClass
    public static void stop() throws Exception {
        db.close();
        server.stop();
    }

    @Before
    public void request() throws Exception {
        TestRequest request = new TestRequest();
        // An empty context path makes the IMG src a root-relative path, which server.url can turn
        // into a full URL on the "/" context.
        request.request.put("getContextPath", "");
        // Autoflush pushes each println straight into output, so tests can read it right after the
        // tag ends.
        request.response.put("getWriter", new PrintWriter(output, true));
        page = request.context.pageContext;
        // A scrollable result set can be repositioned; pngChartIsServedToItsImageTag reads q from
        // two series. Rows: Q1 (sales 10, costs 4), Q2 (sales 20, costs 6).
        page.setAttribute("q", db.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
                .executeQuery("SELECT * FROM (VALUES ('Q1', 10, 4), ('Q2', 20, 6)) AS t(quarter, sales, costs)"));
    }

    /** Runs a chart tag holding the series tags. */
    @SafeVarargs
    private static void chart(NeoPageContext page, Attributes<ChartTag> attributes, Attributes<ChartSeriesTag>... series)
            throws Exception {
        // A new handler for each call, unlike the overload, which can reuse one.
        chart(page, new ChartTag(), attributes, series);
    }

    /** Runs the chart tag handler given, as a page reusing it does. */
    @SafeVarargs
    private static void chart(NeoPageContext page, ChartTag chart, Attributes<ChartTag> attributes,
            Attributes<ChartSeriesTag>... series) throws Exception {
        chart.setPageContext(page);
        chart.setParent(null);
        attributes.set(chart);
        // The chart must ask for a buffered body; pushBody then gives it the body content that the
        // series tags run inside.
        assertEquals(BodyTag.EVAL_BODY_BUFFERED, chart.doStartTag());
        chart.setBodyContent(page.pushBody());
        chart.doInitBody();
        for (Attributes<ChartSeriesTag> s : series) {
            ChartSeriesTag tag = new ChartSeriesTag();
            tag.setPageContext(page);
            // Series tags get the chart as their parent, which links them to that chart.
            tag.setParent(chart);
            s.set(tag);
            tag.doStartTag();
            tag.doEndTag();
            tag.release();
        }
        chart.doAfterBody();
        // popBody comes before doEndTag, so the chart writes its final markup to the page writer
        // and into output, not into the discarded body.
        page.popBody();
        chart.doEndTag();
        // If any step throws, release is never reached, so a reused handler carries over whatever
        // state the failed run left.
        chart.release();
    }

    private static Attributes<ChartSeriesTag> query(final String column) {
        // A bar series over q, with the quarter column as item names and the given column as
        // values.
        return s -> {
            s.setType("bar");
            s.setQuery("q");
            s.setItemColumn("quarter");
            s.setValueColumn(column);
        };
    }

    @Test
    public void pngChartIsServedToItsImageTag() throws Exception {
        chart(page, c -> {
            c.setFormat("png");
            c.setChartWidth(400);
            c.setChartHeight(300);
        }, query("sales"), query("costs"),
                s -> s.setData(Arrays.asList(Arrays.<Object>asList("Q1", 5), Arrays.<Object>asList("Q2", 8))));
        Matcher img = Pattern.compile("<IMG SRC=\"([^\"]+)\"").matcher(output.toString());
        assertTrue(output.toString(), img.find());
        // The image is fetched over real HTTP, showing the server serves what the tag's src points
        // to.
        HttpURLConnection connection = (HttpURLConnection) server.url(img.group(1)).openConnection();
        assertEquals("image/png", connection.getContentType());
        BufferedImage image = ImageIO.read(connection.getInputStream());
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());
    }

    @Test
    public void nameTakesTheImageBytesOrAStream() throws Exception {
        chart(page, c -> {
            c.setFormat("png");
            c.setName("bytes");
        }, query("sales"));
        // No width was set, and the stored PNG bytes decode to an image 320 pixels wide.
        assertEquals(320, ImageIO.read(new ByteArrayInputStream((byte[]) page.getAttribute("bytes"))).getWidth());
        chart(page, c -> {
            c.setFormat("jpg");
            c.setName("stream");
            c.setReturnAsInputStream(true);
        }, query("sales"));
        InputStream jpeg = (InputStream) page.getAttribute("stream");
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the stream holds a JPEG.
        assertEquals(0xFF, jpeg.read());
        assertEquals(0xD8, jpeg.read());
        // When name is set, the chart stores the image and writes nothing to the page.
        assertEquals("", output.toString());
    }

    @Test
    public void standardEditionRefusesInteractiveCharts() throws Exception {
        // Refused: the html format, and png with newcharting set.
        List<Attributes<ChartTag>> interactive = Arrays.asList(c -> c.setFormat("html"), c -> {
            c.setFormat("png");
            c.setNewcharting(true);
        });
        for (Attributes<ChartTag> attributes : interactive) {
            try {
                chart(page, attributes);
                fail();
            } catch (FeatureNotAvailableException e) {
            }
        }
    }

    @Test
    public void handlerReusedAfterARefusedHtmlChartDrawsAPng() throws Exception {
        ChartTag chart = new ChartTag();
        try {
            // The refusal ends the call before release, so the same handler starts the next run
            // straight from the refused state.
            chart(page, chart, c -> c.setFormat("html"));
            fail();
        } catch (FeatureNotAvailableException e) {
        }
        chart(page, chart, c -> c.setFormat("png"), query("sales"));
        assertTrue(output.toString(), output.toString().contains("<IMG SRC="));
    }

    @Test
    public void styleComesFromTheServerStylesOrThePage() throws Exception {
        final GraphingService service = ServiceFactory.getGraphingService();
        final List<String> styles = new ArrayList<String>();
        // Each call to the proxy records its sixth argument as the style, then passes the call on
        // to the saved real service.
        ServiceFactory.setGraphingService((GraphingService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { GraphingService.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
                        styles.add((String) args[5]);
                        return m.invoke(service, args);
                    }
                }));
        try {
            chart(page, c -> c.setFormat("png"), query("sales"));
            // A pie series with no query or data gets the default pie style.
            chart(page, c -> c.setFormat("png"), s -> s.setType("pie"));
            chart(page, c -> {
                c.setFormat("png");
                c.setStyle("beige");
            }, query("sales"));
            chart(page, c -> {
                c.setFormat("png");
                // A style given as XML text is passed to the service exactly as written.
                c.setStyle("<style name=\"page\"/>");
            });
            assertTrue(styles.get(0), styles.get(0).contains("<style name=\"default\"/>"));
            assertTrue(styles.get(1), styles.get(1).contains("<style name=\"default_pie\"/>"));
            assertTrue(styles.get(2), styles.get(2).contains("<style name=\"beige\"/>"));
            assertEquals("<style name=\"page\"/>", styles.get(3));
            try {
                // A path that names no style file is refused, and the exception names that path.
                chart(page, c -> c.setStyle("/styles/none.xml"));
                fail();
            } catch (ChartTag.UnknownStyleFileException e) {
                assertEquals("/styles/none.xml", e.file);
            }
        } finally {
            ServiceFactory.setGraphingService(service);
        }
    }

    @Test
    public void badFormatRendererOrSeriesTypeIsRefused() throws Exception {
        try {
            chart(page, c -> c.setRenderer("html"));
            fail();
        } catch (ChartTag.InvalidFormatNRendererException e) {
            // No format was set, yet the refusal reports the format as "flash".
            assertEquals("flash", e.getFormat());
        }
        try {
            // An unknown series type is refused, and the exception names it.
            chart(page, c -> c.setFormat("png"), s -> s.setType("donut"));
            fail();
        } catch (GraphCommon.InvalidChartTypeException e) {
            assertEquals("donut", e.type);
        }
    }
}
