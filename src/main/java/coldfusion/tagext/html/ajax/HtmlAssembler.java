package coldfusion.tagext.html.ajax;

import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.html.form.JavascriptHelper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Gathers the HTML a page's tags add for the browser: the script imports (its head part), each
 * imported once a page, and the inline scripts (its HTML part). Tags write each part out when
 * they end; what is written is not written again.
 */
public class HtmlAssembler {

    private static final String KEY = HtmlAssembler.class.getName();
    private static final String NL = System.getProperty("line.separator");

    private final Set<String> imported = new HashSet<String>();
    private final StringBuilder head = new StringBuilder();
    private final StringBuilder html = new StringBuilder();
    private int functions;

    /**
     * The page's assembler, kept as a page attribute.
     *
     * @param newInstance whether to start a new one for the page
     */
    public static HtmlAssembler getInstance(PageContext pageContext, boolean newInstance) {
        HtmlAssembler assembler = (HtmlAssembler) pageContext.getAttribute(KEY);
        if (assembler == null || newInstance) {
            assembler = new HtmlAssembler();
            pageContext.setAttribute(KEY, assembler);
        }
        return assembler;
    }

    /**
     * The scripts folder the page chose for its imports; null: the server's (no tag here sets
     * one).
     */
    public String getImportPath() {
        return null;
    }

    /**
     * Imports a script of the server's scripts folder, such as "/package/cfajax.js".
     */
    public void importJS(String src) {
        importJS(src, null, false, false);
    }

    /**
     * Imports a script once a page.
     *
     * @param charset the script's character set; null: the page's
     * @param defer whether the browser runs the script after it has read the page
     * @param fromWebRoot whether src is a URL path of its own rather than one under the scripts
     *            folder (RuntimeServiceImpl.getCFFormScriptSrc)
     */
    public void importJS(String src, String charset, boolean defer, boolean fromWebRoot) {
        String root = getImportPath() != null ? getImportPath()
                : ((RuntimeServiceImpl) ServiceFactory.getRuntimeService()).getCFFormScriptSrc();
        String url = fromWebRoot ? src : root.replaceAll("/$", "") + (src.startsWith("/") ? src : "/" + src);
        if (imported.add(url)) {
            head.append("<script type=\"text/javascript\" src=\"").append(url).append('"');
            head.append(charset == null ? "" : " charset=\"" + charset + "\"").append(defer ? " defer" : "");
            head.append("></script>").append(NL);
        }
    }

    public void openScriptTag() {
        html.append("<script type=\"text/javascript\">").append(NL);
    }

    public void closeScriptTag() {
        html.append("</script>").append(NL);
    }

    /**
     * Appends text; null appends "null".
     */
    public HtmlAssembler appendContent(String content) {
        html.append(content);
        return this;
    }

    public HtmlAssembler appendContent(char c) {
        html.append(c);
        return this;
    }

    /**
     * Appends text, with quote as a JavaScript string literal in single quotes (with "&lt;"
     * escaped, so that the text cannot close the script); null appends "null".
     */
    public HtmlAssembler appendContent(String content, boolean quote) {
        if (!quote || content == null)
            return appendContent(content);
        html.append('\'').append(JavascriptHelper.escapeForScript(content)).append('\'');
        return this;
    }

    public void newLine() {
        html.append(NL);
    }

    /**
     * Opens the declaration of a page-level function named "_cf_&lt;prefix&gt;_&lt;name&gt;".
     *
     * @param unique whether the name ends with a number of its own on the page
     * @param newLine whether a line break follows the opening brace
     * @param parameters the parameter list, such as "a,b"; null: none
     * @return the function's name
     */
    public String openFunction(String prefix, String name, boolean unique, boolean newLine, String parameters) {
        String function = "_cf_" + prefix + "_" + name + (unique ? "_" + ++functions : "");
        html.append("function ").append(function).append('(').append(parameters == null ? "" : parameters).append("){");
        if (newLine)
            html.append(NL);
        return function;
    }

    public void closeFunction() {
        html.append('}').append(NL);
    }

    /**
     * Runs the function of that name when the page has loaded.
     */
    public void setEventOnLoad(String function) {
        html.append("window.addEventListener('load', ").append(function).append(", false);").append(NL);
    }

    /**
     * Writes the script imports not yet written.
     */
    public void writeHead(JspWriter out) throws IOException {
        out.write(head.toString());
        head.setLength(0);
    }

    /**
     * Writes the inline scripts not yet written.
     */
    public void writeHtml(JspWriter out) throws IOException {
        out.write(html.toString());
        html.setLength(0);
    }
}
