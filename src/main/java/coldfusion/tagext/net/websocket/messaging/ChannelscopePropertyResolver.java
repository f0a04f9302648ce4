package coldfusion.tagext.net.websocket.messaging;

import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves the names of a selector (see ExprClassLoader) in scopes searched in the order they
 * were added: a subscriber's selector in the publisher's options and the message, a publisher's
 * in the subscriber's options and connection info.
 */
public class ChannelscopePropertyResolver {

    private final List<Struct> scopes = new ArrayList<Struct>();

    public void reset() {
        scopes.clear();
    }

    public void addScope(Struct scope) {
        scopes.add(scope);
    }

    /**
     * The value of the name in the first scope that has it; a name no scope has throws
     * ChannelException.
     */
    public Object resolve(String name) {
        for (Struct scope : scopes) {
            if (scope.containsKey(name))
                return scope.get(name);
        }
        throw new ChannelException("Variable " + name + " is undefined.", null);
    }
}
