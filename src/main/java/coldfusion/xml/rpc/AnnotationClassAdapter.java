package coldfusion.xml.rpc;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.util.Key;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Adds the JAX-RS annotations to a component's skeleton class (see SkeletonAssembler), from the
 * component's metadata: the class gets @Path (the component's restpath, else the path the REST
 * scan found it under, the page attribute "_restpath_"), @Produces and @Consumes (produces,
 * consumes); each function's method gets the annotation of its httpmethod, @Path (restpath),
 * @Produces and @Consumes, and each argument with a restargsource (path, query, form, header,
 * cookie or matrix) the matching parameter annotation, named by its restargname else its name,
 * with @DefaultValue when it has a default.
 */
public class AnnotationClassAdapter extends ClassVisitor {

    private final AttributeCollection metadata;

    public AnnotationClassAdapter(ClassVisitor cv, AttributeCollection metadata) {
        super(Opcodes.ASM9, cv);
        this.metadata = metadata;
    }

    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        Object path = metadata.get("RESTPATH");
        if (path == null)
            path = FusionContext.getCurrent().pageContext.getAttribute("_restpath_");
        annotate(cv, null, Path.class, path);
        annotate(cv, null, Produces.class, metadata.get("PRODUCES"));
        annotate(cv, null, Consumes.class, metadata.get("CONSUMES"));
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        Map function = function(name);
        if (function == null)
            return mv;
        Object httpMethod = function.get("HTTPMETHOD");
        if (httpMethod != null)
            mv.visitAnnotation("Ljavax/ws/rs/" + httpMethod.toString().trim().toUpperCase() + ";", true).visitEnd();
        annotate(null, mv, Path.class, function.get("RESTPATH"));
        annotate(null, mv, Produces.class, function.get("PRODUCES"));
        annotate(null, mv, Consumes.class, function.get("CONSUMES"));
        Object[] parameters = (Object[]) function.get("PARAMETERS");
        for (int i = 0; i < parameters.length; i++) {
            Map parameter = (Map) parameters[i];
            String source = (String) parameter.get("RESTARGSOURCE");
            if (source == null)
                continue;
            Object argName = parameter.get("RESTARGNAME") != null ? parameter.get("RESTARGNAME") : parameter.get(Key.NAME);
            source = source.trim().toLowerCase();
            AnnotationVisitor av = mv.visitParameterAnnotation(i,
                    "Ljavax/ws/rs/" + Character.toUpperCase(source.charAt(0)) + source.substring(1) + "Param;", true);
            av.visit("value", argName);
            av.visitEnd();
            if (parameter.get("DEFAULT") != null) {
                av = mv.visitParameterAnnotation(i, Type.getDescriptor(DefaultValue.class), true);
                av.visit("value", Cast._String(parameter.get("DEFAULT")));
                av.visitEnd();
            }
        }
        return mv;
    }

    /**
     * The metadata of the component's function of the method's name (see SkeletonAssembler);
     * null for the constructor.
     */
    private Map function(String name) {
        for (Map md = metadata; md != null; md = (Map) md.get("EXTENDS")) {
            for (Object function : (Object[]) md.get(Key.FUNCTIONS)) {
                if (name.equals(((Map) function).get(Key.NAME)))
                    return (Map) function;
            }
        }
        return null;
    }

    /**
     * Adds the annotation to the class (cv) or the method (mv), with the text as its value, a
     * comma-separated list for Produces and Consumes; no text adds none.
     */
    private static void annotate(ClassVisitor cv, MethodVisitor mv, Class type, Object value) {
        if (value == null)
            return;
        String desc = Type.getDescriptor(type);
        AnnotationVisitor av = mv != null ? mv.visitAnnotation(desc, true) : cv.visitAnnotation(desc, true);
        if (type == Path.class) {
            av.visit("value", value.toString());
        } else {
            AnnotationVisitor array = av.visitArray("value");
            for (String mediaType : value.toString().split(","))
                array.visit(null, mediaType.trim());
            array.visitEnd();
        }
        av.visitEnd();
    }
}
