package coldfusion.tagext.net.websocket.messaging;

import coldfusion.compiler.ExprClassLoader;
import coldfusion.runtime.Struct;

/**
 * What a client's subscribe or publish request gave for a channel: its options (with the
 * channel's name as "channelname") and its compiled selector, with the resolver the selector is
 * evaluated with; no selector: null.
 */
public class ChannelRequestHeader {

    private Struct customOptionMap = new Struct();
    private ExprClassLoader.Selector selectorExpression;
    private ChannelscopePropertyResolver propertyResolver;

    public Struct getCustomOptionMap() {
        return customOptionMap;
    }

    public void setCustomOptionMap(Struct customOptionMap) {
        this.customOptionMap = customOptionMap;
    }

    public ExprClassLoader.Selector getSelectorExpression() {
        return selectorExpression;
    }

    public void setSelectorExpression(ExprClassLoader.Selector selectorExpression) {
        this.selectorExpression = selectorExpression;
    }

    public ChannelscopePropertyResolver getPropertyResolver() {
        return propertyResolver;
    }

    public void setPropertyResolver(ChannelscopePropertyResolver propertyResolver) {
        this.propertyResolver = propertyResolver;
    }
}
