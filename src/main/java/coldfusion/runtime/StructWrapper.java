/*
 * Carries a struct's contents through Java serialization as plain lists and two counters, then
 * replaces itself with a real struct when read back. Callers use the setters to fill the key list,
 * value list, size and removed count before writing. On deserialization, readResolve loads the
 * Struct class through the bootstrap loader, builds one from this wrapper, and records the
 * wrapper-to-struct pair in a weak map that the new struct exposes.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class StructWrapper implements Serializable {

	private List keyList = new ArrayList();
	private List valueList = new ArrayList();
	/**
	 * Both counts stay at -1 until setSize or setRemoved is called.
	 */
	private int size = -1;
	private int removed = -1;
	
	public StructWrapper () {
		
	}
	
	public Object readResolve() {
		
		// Get reference to Struct's class
		Class structClass = null;
		Object structInstance = null;
		BootstrapClassLoader bootStrapClassLoader = BootstrapClassLoader.instance();
		
		try {
			
			structClass = Class.forName("coldfusion.runtime.Struct", true, bootStrapClassLoader);
			// Get reference to the constructor
			Class argumentClasses[] = {this.getClass()};
			// Requires a public Struct constructor whose single parameter type is exactly
			// StructWrapper; this wrapper is the argument.
			Constructor ct = structClass.getConstructor(argumentClasses);
			Object[] args = {this};
			structInstance = ct.newInstance(args);
			// Invoke getStructWrapperMap method from Struct to get the WeakHashMap
			Method getStructWrapperMapMethod = structClass.getMethod("getStructWrapperMap", null);
			// The map holds this wrapper as a weak key, so the pair drops out once nothing else
			// references the wrapper.
			WeakHashMap structWrapperMap =  (WeakHashMap) getStructWrapperMapMethod.invoke(structInstance, null);
			// Add the Struct to WeakHashMap.
			structWrapperMap.put(this, structInstance);
			
			// The reader of the stream receives this struct in place of the wrapper.
			return structInstance;
		} catch(ClassNotFoundException e) {
			// readResolve declares no checked exceptions, so every reflection failure is rethrown
			// unchecked and fails the deserialization.
			throw new RuntimeException(e);
		} catch(SecurityException e) {
			throw new RuntimeException(e);
		} catch(NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch(IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch(InstantiationException e){
			throw new RuntimeException(e);
		} catch(IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch(InvocationTargetException e) {
			throw new RuntimeException(e);
		} 
		
	}
	
	public void setKeyList (List keyList) {
		this.keyList = keyList; 
	}
	
	public void setValueList(List valueList) {
		this.valueList = valueList;
	}
	
	public void setRemoved(int removed) {
		this.removed = removed;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
	
	public List getKeyList() {
		return this.keyList;
	}
	
	public int getRemoved() {
		return this.removed;
	}
	
	public int getSize() {
		return this.size;
	}

	public List getValueList() {
		return this.valueList;
	}

}
