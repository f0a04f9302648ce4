package coldfusion.xml.rpc;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.util.FastHashtable;
import coldfusion.util.Key;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.w3c.dom.Document;

/**
 * Generates the skeleton class of a component: a class of the component's name extending
 * Skeleton, with a public no-argument constructor and one public method per remote function
 * (its own and those of the components it extends), whose parameters and result have the Java
 * types of the function's argument and return types and which calls the function.
 */
public class SkeletonAssembler implements Opcodes {

    private static final String BASE = Type.getInternalName(Skeleton.class);

    /** Java types by type name; any other type is Object */
    private static final Map<String, Class> TYPES = new HashMap<String, Class>();

    static {
        Object[] types = { "string", String.class, "numeric", Double.class, "boolean", Boolean.class, "struct", Map.class,
                "array", Object[].class, "query", QueryBean.class, "date", Calendar.class, "xml", Document.class,
                "binary", byte[].class, "void", void.class };
        for (int i = 0; i < types.length; i += 2)
            TYPES.put((String) types[i], (Class) types[i + 1]);
    }

    public byte[] assemble(TemplateProxy proxy, NeoPageContext pageContext) {
        String name = SkeletonClassLoader.getSafeJavaName(proxy.getCfcFullyQualifiedName()).replace('.', '/');
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(V1_8, ACC_PUBLIC | ACC_SUPER, name, null, BASE, null);
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, BASE, "<init>", "()V", false);
        mv.visitInsn(RETURN);
        mv.visitMaxs(0, 0);
        mv.visitEnd();
        Set<String> done = new HashSet<String>();
        for (Map metadata = proxy.getMetadata(); metadata != null; metadata = (Map) metadata.get("EXTENDS")) {
            for (Object f : (Object[]) metadata.get(Key.FUNCTIONS)) {
                Map function = (Map) f;
                String method = (String) function.get(Key.NAME);
                if ("remote".equalsIgnoreCase((String) function.get("ACCESS")) && done.add(method.toLowerCase()))
                    addMethod(cw, method, function);
            }
        }
        cw.visitEnd();
        return cw.toByteArray();
    }

    /**
     * The method of a function: it passes its arguments in an Object[] to Skeleton.__invoke.
     */
    private static void addMethod(ClassWriter cw, String method, Map function) {
        Object[] parameters = (Object[]) function.get("PARAMETERS");
        Type[] types = new Type[parameters.length];
        for (int i = 0; i < parameters.length; i++)
            types[i] = Type.getType(javaType(((Map) parameters[i]).get("TYPE"), ((Map) parameters[i]).get("RESTARGSOURCE") != null));
        Class returnType = javaType(function.get("RETURNTYPE"), false);
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, method, Type.getMethodDescriptor(Type.getType(returnType), types), null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitLdcInsn(method);
        mv.visitLdcInsn(parameters.length);
        mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
        for (int i = 0; i < parameters.length; i++) {
            mv.visitInsn(DUP);
            mv.visitLdcInsn(i);
            mv.visitVarInsn(ALOAD, i + 1);
            mv.visitInsn(AASTORE);
        }
        mv.visitLdcInsn(Type.getType(returnType == void.class ? Object.class : returnType));
        mv.visitMethodInsn(INVOKEVIRTUAL, BASE, "__invoke", "(Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object;", false);
        if (returnType == void.class) {
            mv.visitInsn(POP);
            mv.visitInsn(RETURN);
        } else {
            mv.visitTypeInsn(CHECKCAST, Type.getInternalName(returnType));
            mv.visitInsn(ARETURN);
        }
        mv.visitMaxs(0, 0);
        mv.visitEnd();
    }

    /**
     * The Java type of a type name; an argument taken from the request's URL, headers or form
     * (bound) is a String when its type has no Java type of its own.
     */
    private static Class javaType(Object typeName, boolean bound) {
        Class type = TYPES.get(typeName == null ? "any" : ((String) typeName).toLowerCase());
        return type != null ? type : bound ? String.class : Object.class;
    }

    /**
     * No BeanInfo class is generated: null. The properties of a skeleton are found by reflection.
     */
    public byte[] assembleBeanInfo(TemplateProxy proxy, NeoPageContext pageContext) {
        return null;
    }

    /**
     * Base of the skeleton classes: the component instance a skeleton stands for (set by
     * SkeletonClassLoader.newInstance) and the call of its functions.
     */
    public abstract static class Skeleton implements CFComponentSkeleton {

        TemplateProxy proxy;

        public TemplateProxy __getTemplateProxy() {
            return proxy;
        }

        /**
         * The component's this-scope.
         */
        public FastHashtable __getProps() {
            return proxy.getThisScope();
        }

        /**
         * Runs the function in the current request and gives its result as the given type: text,
         * a number or a boolean converted by Cast, anything else by TypeConverter.
         */
        public Object __invoke(String method, Object[] args, Class type) throws Throwable {
            FusionContext context = FusionContext.getCurrent();
            Object result = proxy.invoke(method, args, context == null ? null : context.pageContext);
            if (result == null || type.isInstance(result))
                return result;
            if (type == String.class)
                return Cast._String(result);
            if (type == Double.class)
                return Cast._double(result);
            if (type == Boolean.class)
                return Cast._boolean(result);
            return TypeConverter.convertOut(result);
        }
    }
}
