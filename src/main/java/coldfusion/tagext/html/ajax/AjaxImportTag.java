package coldfusion.tagext.html.ajax;

import java.util.Locale;

/**
 * The imports of the tags that need client scripts (the AjaxImport tags), by tag name.
 */
public class AjaxImportTag {

    /** each tag's name and the class of its handler */
    private static final String[][] TAGS = { { "CFCHART", "coldfusion.tagext.io.ChartTag" },
            { "CFWEBSOCKET", "coldfusion.tagext.net.websocket.WebSocketTag" } };

    /**
     * Imports, through the assembler, the scripts of each tag named in the comma-separated list,
     * as the tag's own handler gives them; a name of no such tag imports nothing.
     */
    public static void generateImports(String tagNames, HtmlAssembler htmlAssembler) {
        for (String name : tagNames.split(",")) {
            name = name.trim().toUpperCase(Locale.ENGLISH);
            for (String[] tag : TAGS) {
                if (tag[0].equals(name)) {
                    try {
                        ((AjaxImport) Class.forName(tag[1]).newInstance()).generateImports(name, htmlAssembler);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }
}
