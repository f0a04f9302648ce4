/*
 * Round-trips values through XMLizerUtils.serializeXML and deserializeXML. It checks the types
 * each value comes back as, that shared and self-containing objects keep their identity, and that
 * bare simple values and elements without IDs are read. It also shows that a handler registered
 * for one application's Registry is used only while the current FusionContext names that
 * application. The context is cleared after each test.
 */
package coldfusion.runtime.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.XMLizerUtils;
import coldfusion.sql.imq.imqTable;
import coldfusion.xml.rpc.QueryBean;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLizerUtilsTest {

    @After
    public void leaveApplication() {
        // Clears the current context so that an application name set by one test does not select
        // handlers in the next.
        FusionContext.setCurrent(null);
    }

    @Test
    public void valuesRoundTripWithSharedAndSelfContainingOnes() throws Exception {
        List shared = new ArrayList(Arrays.asList("x", 2.5));
        // The list contains itself, so serialization must refer back to objects it has already
        // written instead of recursing.
        shared.add(shared);
        QueryBean query = new QueryBean();
        query.setColumnList(new String[] { "id", "name" });
        query.setData(new Object[][] { { 1.0, "a" }, { 2.0, null } });
        imqTable table = new imqTable(new String[] { "n" });
        table.addRow(new Object[] { "t" });
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<root><!--note--><a k=\"v\">t &amp; u</a><b/></root>")));
        Date date = new Date(1704448800000L);
        StringBuilder longText = new StringBuilder("a & b <c> ");
        // The text is over 100000 characters and holds XML special characters, and it must come
        // back unchanged.
        while (longText.length() < 100000)
            longText.append("long text ");

        Map value = new HashMap();
        value.put("text", longText.toString().trim());
        value.put("number", 42.5);
        value.put("date", date);
        value.put("none", null);
        value.put("binary", new byte[] { 0, 1, -1 });
        value.put("nested", new Object[] { "y", new Object[] { true, shared } });
        value.put("shared", shared);
        value.put("query", query);
        value.put("queryAgain", query);
        value.put("table", table);
        value.put("doc", doc);
        value.put("self", value);

        // The whole map goes out to XML and back in one round trip.
        Map back = (Map) XMLizerUtils.deserializeXML(Object.class, XMLizerUtils.serializeXML(value));
        assertEquals(value.keySet(), back.keySet());
        assertEquals(value.get("text"), back.get("text"));
        assertEquals(42.5, back.get("number"));
        // A Date comes back as a Calendar, and a list comes back as an Object[].
        assertEquals(date, ((Calendar) back.get("date")).getTime());
        assertNull(back.get("none"));
        assertArrayEquals(new byte[] { 0, 1, -1 }, (byte[]) back.get("binary"));
        Object[] sharedBack = (Object[]) back.get("shared");
        assertEquals(Arrays.asList("x", 2.5), Arrays.asList(sharedBack).subList(0, 2));
        // The list's self-reference and its second use under nested both point to the same
        // restored array.
        assertSame(sharedBack, sharedBack[2]);
        Object[] nested = (Object[]) back.get("nested");
        assertEquals("y", nested[0]);
        assertEquals(true, ((Object[]) nested[1])[0]);
        assertSame(sharedBack, ((Object[]) nested[1])[1]);
        QueryBean queryBack = (QueryBean) back.get("query");
        assertArrayEquals(query.getColumnList(), queryBack.getColumnList());
        assertArrayEquals(query.getData(), queryBack.getData());
        // The query written twice comes back as one object, and the imqTable comes back as a
        // QueryBean with its row.
        assertSame(queryBack, back.get("queryAgain"));
        assertArrayEquals(new Object[][] { { "t" } }, ((QueryBean) back.get("table")).getData());
        // isEqualNode compares the whole element tree, including the comment, the attribute and
        // the escaped text.
        assertTrue(doc.getDocumentElement().isEqualNode(((Document) back.get("doc")).getDocumentElement()));
        assertSame(back, back.get("self"));
    }

    @Test
    public void bareSimpleValuesAndElementsWithoutIds() throws Exception {
        // A simple value is written as bare text, and bare text is read back as the requested
        // type.
        assertEquals("42", XMLizerUtils.serializeXML(42));
        assertEquals(42.0, XMLizerUtils.deserializeXML(Double.class, "42"));
        assertEquals(Boolean.TRUE, XMLizerUtils.deserializeXML(Boolean.class, "true"));
        // An ENTRY and an ITEM without IDs are still read, and a one-item ARRAY becomes an
        // Object[].
        Map struct = (Map) XMLizerUtils.deserializeXML(Map.class,
                "<STRUCT><ENTRY NAME=\"a\" TYPE=\"ARRAY\"><ARRAY SIZE=\"1\"><ITEM INDEX=\"1\" TYPE=\"STRING\">x</ITEM></ARRAY></ENTRY></STRUCT>");
        assertArrayEquals(new Object[] { "x" }, (Object[]) struct.get("a"));
    }

    @Test
    public void registeredHandlerTakesOverItsTypeInItsApplicationOnly() throws Exception {
        // The handler is registered only in the registry named "upper". It upper-cases strings on
        // the way out and lower-cases them on the way in.
        Registry.getRegistry("upper").registerHandler(new Handler() {
            public boolean canSerialize(Object obj) {
                return obj instanceof String;
            }

            public void serialize(XMLGenerator generator, Object obj) {
                generator.addText(((String) obj).toUpperCase());
            }

            public String getType() {
                return STRING;
            }

            public boolean canDeSerialize(String type) {
                return STRING.equals(type);
            }

            public Object deserialize(XMLReader reader) {
                return reader.getText().toLowerCase();
            }
        });
        FusionContext context = new FusionContext();
        FusionContext.setCurrent(context);
        // The current context's application name selects the registry, so strings now go through
        // the handler.
        context.setApplicationName("upper");
        assertEquals("ABC", XMLizerUtils.serializeXML("abc"));
        assertEquals("abc", XMLizerUtils.deserializeXML(String.class, "ABC"));
        context.setApplicationName("other");
        // Under another name the default handling applies, and strings pass through unchanged both
        // ways.
        assertEquals("abc", XMLizerUtils.serializeXML("abc"));
        assertEquals("ABC", XMLizerUtils.deserializeXML(String.class, "ABC"));
    }
}
