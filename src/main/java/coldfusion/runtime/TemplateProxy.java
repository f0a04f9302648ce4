package coldfusion.runtime;

import coldfusion.util.Key;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One instance of a component (see CFComponent): calls its functions and describes it. It is
 * written to a stream as a TemplateProxyWrapper holding its name and scopes.
 */
public class TemplateProxy implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final WeakHashMap cfcWrapperMap = new WeakHashMap();

    private static final WeakHashMap metadataCache = new WeakHashMap();

    private final transient CFComponent component;
    private final String name;
    private final transient File file;

    /**
     * @param name the component's dotted name, which is its class's name
     * @param file its .cfc file; null when not known
     */
    public TemplateProxy(CFComponent component, String name, File file) {
        this.component = component;
        this.name = name;
        this.file = file;
    }

    /**
     * The component a TemplateProxyWrapper stood for in a stream: a new instance of the named
     * component with the scopes read back.
     */
    public TemplateProxy(HashMap thisScope, HashMap variables, String name) {
        this(TemplateClassLoader.newInstance(name), name, null);
        component.getThisScope().clear();
        component.getThisScope().putAll(thisScope);
        component.getVariables().clear();
        component.getVariables().putAll(variables);
    }

    /**
     * The metadata of the component of a dotted name (see getMetadata).
     */
    public static AttributeCollection getMetaData(String name, NeoPageContext pageContext) {
        return TemplateProxyFactory.resolveName(name, pageContext).getMetadata();
    }

    /**
     * Ends the use of the instance; it holds nothing to free.
     */
    public void release() {
    }

    public WeakHashMap getCfcWrapperMap() {
        return cfcWrapperMap;
    }

    public String getCfcFullyQualifiedName() {
        return name;
    }

    public Struct getThisScope() {
        return component.getThisScope();
    }

    /**
     * The component's function of the given name, in any case, or null. A function of the
     * component's class comes before one of the class it extends.
     */
    public UDFMethod getMethod(String methodName) {
        for (Class c = component.getClass(); c != CFComponent.class; c = c.getSuperclass()) {
            for (UDFMethod method : declaredMethods(c)) {
                if (method.getName().equalsIgnoreCase(methodName))
                    return method;
            }
        }
        return null;
    }

    /**
     * Runs a function. The i-th value goes under the i-th parameter's name, a value past the
     * parameters under its position ("3").
     */
    public Object invoke(String methodName, Object[] args, NeoPageContext pageContext) throws Throwable {
        UDFMethod method = getMethod(methodName);
        if (method == null)
            throw new InvalidMethodNameException(methodName, name);
        Object[] parameters = (Object[]) method.getMetadata().get("PARAMETERS");
        Struct arguments = new Struct();
        for (int i = 0; i < args.length; i++)
            arguments.put(i < parameters.length ? ((Map) parameters[i]).get(Key.NAME) : String.valueOf(i + 1), args[i]);
        return method.invoke(arguments, pageContext);
    }

    /**
     * The component's metadata: NAME and FULLNAME (its dotted name), PATH (its file), its
     * attributes, FUNCTIONS (the metadata of the functions its class declares) and, when it
     * extends another component, EXTENDS (that one's metadata). It is made once per class, so
     * what a caller keeps in it (such as the class of the component's skeleton) stays.
     */
    public AttributeCollection getMetadata() {
        AttributeCollection metadata;
        synchronized (metadataCache) {
            metadata = (AttributeCollection) metadataCache.get(component.getClass());
            if (metadata == null)
                metadataCache.put(component.getClass(), metadata = metadata(component.getClass()));
        }
        metadata.put(Key.PATH, file == null ? null : file.getPath());
        return metadata;
    }

    private AttributeCollection metadata(Class c) {
        AttributeCollection metadata = new AttributeCollection(Key.NAME, c.getName(), "FULLNAME", c.getName());
        CFComponent.Attributes attributes = (CFComponent.Attributes) c.getAnnotation(CFComponent.Attributes.class);
        if (attributes != null)
            metadata.putAll(new AttributeCollection((Object[]) attributes.value()));
        List functions = new ArrayList();
        for (UDFMethod method : declaredMethods(c))
            functions.add(method.getMetadata());
        metadata.put(Key.FUNCTIONS, functions.toArray());
        if (c.getSuperclass() != CFComponent.class)
            metadata.put("EXTENDS", metadata(c.getSuperclass()));
        return metadata;
    }

    private List<UDFMethod> declaredMethods(Class c) {
        List<UDFMethod> methods = new ArrayList<UDFMethod>();
        for (Field f : c.getDeclaredFields()) {
            if (UDFMethod.class.isAssignableFrom(f.getType())) {
                try {
                    f.setAccessible(true);
                    methods.add((UDFMethod) f.get(component));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return methods;
    }

    protected Object writeReplace() {
        TemplateProxyWrapper wrapper = new TemplateProxyWrapper();
        wrapper.setTempThisScopeMap(component.getThisScope());
        wrapper.setTempVarScopeMap(component.getVariables());
        wrapper.setCfcFullyQualifiedName(name);
        return wrapper;
    }

    /**
     * A call of a function the component does not have.
     */
    public static class InvalidMethodNameException extends ApplicationException {
        public String methodName;
        public String componentName;

        public InvalidMethodNameException(String methodName, String componentName) {
            this.methodName = methodName;
            this.componentName = componentName;
        }
    }
}
