/*
 * Declares the REST functions of the hello resource as UDFMethod fields. Their attribute pairs
 * carry the HTTP method, the sub-path and where each argument comes from. Each invoke reads the
 * arguments map that was already filled or the current FusionContext. greet takes the feature
 * permit first, info and made read and write the current request through FusionContext, and fail
 * throws.
 */
package rest;

import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFComponent;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;

import java.util.Map;

/**
 * Stands in for the compiler's output of &lt;REST folder&gt;/rest/Hello.cfc: a REST component at
 * "hello" whose functions take path, query, form and body arguments, give a struct, set a custom
 * response and fail.
 */
@CFComponent.Attributes({ "rest", "true", "restpath", "hello" })
public class Hello extends CFComponent {

    /** takes the edition's one permit first, as the compiled code of a feature tag does */
    public final UDFMethod greet = new UDFMethod("greet", "ACCESS", "remote", "RETURNTYPE", "string", "HTTPMETHOD", "GET",
            "RESTPATH", "greet/{name}", "PARAMETERS", new Object[] { new AttributeCollection("NAME", "name", "RESTARGSOURCE", "path"),
                    new AttributeCollection("NAME", "greeting", "RESTARGSOURCE", "query", "RESTARGNAME", "salute", "DEFAULT", "Hello") }) {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            FeatureRouter.getInstance().allowFeature(0, null);
            // greeting comes from the query parameter salute and defaults to Hello, so GET
            // hello/greet/ann gives Hello ann, and adding ?salute=Hi gives Hi ann.
            return arguments.get("greeting") + " " + arguments.get("name");
        }
    };

    public final UDFMethod form = new UDFMethod("form", "ACCESS", "remote", "RETURNTYPE", "string", "HTTPMETHOD", "POST",
            "RESTPATH", "form", "PARAMETERS", new Object[] { new AttributeCollection("NAME", "name", "RESTARGSOURCE", "form"),
                    new AttributeCollection("NAME", "age", "TYPE", "numeric", "RESTARGSOURCE", "form") }) {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            // age is declared numeric, so it is turned into text with Cast._String before it is
            // joined to the name with a space.
            return arguments.get("name") + " " + Cast._String(arguments.get("age"));
        }
    };

    public final UDFMethod json = new UDFMethod("json", "ACCESS", "remote", "RETURNTYPE", "string", "HTTPMETHOD", "PUT",
            "RESTPATH", "json", "PARAMETERS", new Object[] { new AttributeCollection("NAME", "body", "TYPE", "struct") }) {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            // body has no RESTARGSOURCE and is typed struct; for a body {"NAME":"ann","age":30}
            // the keys NAME and age read here give ann followed by the age.
            Map body = (Map) arguments.get("body");
            return body.get("NAME") + " " + body.get("age");
        }
    };

    /** the name, the request's application and its method */
    public final UDFMethod info = new UDFMethod("info", "ACCESS", "remote", "RETURNTYPE", "struct", "HTTPMETHOD", "GET",
            "RESTPATH", "info") {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            Struct info = new Struct();
            info.put("name", "bob");
            // The application name and the HTTP method come from the current FusionContext rather
            // than from arguments, so the result shows what the REST call ran under.
            info.put("app", FusionContext.getCurrent().getApplicationName());
            info.put("method", FusionContext.getCurrent().getRequest().getMethod());
            return info;
        }
    };

    /** as restSetResponse does */
    public final UDFMethod made = new UDFMethod("made", "ACCESS", "remote", "RETURNTYPE", "void", "HTTPMETHOD", "POST",
            "RESTPATH", "made") {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            Struct headers = new Struct();
            headers.put("Content-Type", "text/x-made");
            headers.put("X-Made", "yes");
            Struct response = new Struct();
            // invoke returns null, so the status, content and headers of the reply are those of
            // this struct, set on the context.
            response.put("status", 201);
            response.put("content", "made");
            response.put("headers", headers);
            FusionContext.getCurrent().setRestCustomResponse(response);
            return null;
        }
    };

    // PRODUCES allows text/plain and text/html, and the exception's message holds < and >, which
    // HTML escaping would change.
    public final UDFMethod fail = new UDFMethod("fail", "ACCESS", "remote", "RETURNTYPE", "string", "HTTPMETHOD", "GET",
            "RESTPATH", "fail", "PRODUCES", "text/plain, text/html") {
        public Object invoke(Map arguments, NeoPageContext pageContext) {
            throw new IllegalStateException("boom <1>");
        }
    };
}
