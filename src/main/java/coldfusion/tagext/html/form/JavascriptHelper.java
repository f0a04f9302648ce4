package coldfusion.tagext.html.form;

/**
 * Helpers for the HTML and scripts the form and chart tags write.
 */
public class JavascriptHelper {

    /**
     * A script that writes the HTML of active content (such as an embedded player) into the page
     * when it runs, for browsers that hold such content inactive until a click when the page
     * itself holds it.
     *
     * @param type the script's type; null: "text/javascript"
     */
    public static String wrapActiveContent(String html, String type) {
        return "<script type=\"" + (type == null ? "text/javascript" : type) + "\">document.write('"
                + escapeForScript(html) + "');</script>\n";
    }

    /**
     * Text for a JavaScript string literal in single quotes: backslash, quote and line breaks
     * escaped, and "&lt;" too, so that the text cannot close the script.
     */
    public static String escapeForScript(String text) {
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n")
                .replace("<", "\\u003C");
    }
}
