package coldfusion.tagext.io;

import coldfusion.tagext.GenericTag;

/**
 * The tag of the server's former graphs, which has no attributes or work left here. A chart may
 * not sit inside one (ChartTag.doStartTag).
 */
public abstract class GraphTag extends GenericTag {
}
