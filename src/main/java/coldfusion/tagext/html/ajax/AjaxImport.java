package coldfusion.tagext.html.ajax;

/**
 * A tag whose output needs client scripts on the page.
 */
public interface AjaxImport {

    /**
     * Imports the scripts the tag needs through the page's assembler.
     *
     * @param tagName the tag's name, such as "CFCHART"
     */
    void generateImports(String tagName, HtmlAssembler htmlAssembler);
}
