package coldfusion.xml.rpc;

import coldfusion.runtime.AttributeCollection;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Rewrites a REST skeleton class, given its component's metadata. It passes the class through
 * unchanged so far.
 */
public class AnnotationClassAdapter extends ClassVisitor {

    public AnnotationClassAdapter(ClassVisitor cv, AttributeCollection metadata) {
        super(Opcodes.ASM9, cv);
    }
}
