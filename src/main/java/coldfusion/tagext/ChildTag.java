package coldfusion.tagext;

import coldfusion.runtime.ApplicationException;

import javax.servlet.jsp.tagext.Tag;

/**
 * Base of a tag that works only inside a tag of a given class (such as a chart series inside a
 * chart): when its parent is set, before its attributes, it finds the nearest enclosing tag of
 * that class and hands it to setAncestor.
 */
public abstract class ChildTag extends GenericTag {

    private final Class ancestorClass;

    protected ChildTag(Class ancestorClass) {
        this.ancestorClass = ancestorClass;
    }

    /**
     * Throws InvalidTagNestingException when no enclosing tag is of the ancestor class.
     */
    public void setParent(Tag parent) {
        super.setParent(parent);
        Tag ancestor = findAncestorWithClass(this, ancestorClass);
        if (ancestor == null)
            throw new InvalidTagNestingException(getTagPublicName(), ancestorClass.getSimpleName());
        setAncestor(ancestor);
    }

    /**
     * Takes the nearest enclosing tag of the ancestor class.
     */
    protected abstract void setAncestor(Tag ancestor);

    public static class InvalidTagNestingException extends ApplicationException {
        public String tag;
        public String ancestor;

        public InvalidTagNestingException(String tag, String ancestor) {
            this.tag = tag;
            this.ancestor = ancestor;
        }
    }
}
