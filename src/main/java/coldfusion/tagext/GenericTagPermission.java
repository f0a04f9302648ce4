package coldfusion.tagext;

import java.security.BasicPermission;

/**
 * The permission to run a tag, named by the tag, such as "cfwebsocket" (see
 * GenericTag.getPermission).
 */
public class GenericTagPermission extends BasicPermission {

    private static final long serialVersionUID = 1L;

    public GenericTagPermission(String tagName) {
        super(tagName);
    }
}
