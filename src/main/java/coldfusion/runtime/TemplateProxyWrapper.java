/*
 * Serializes a component instance as two scope maps and a fully qualified name, then replaces
 * itself with a TemplateProxy when read back. writeExternal and readExternal must keep one order:
 * this-scope map, var-scope map, then name. readResolve loads TemplateProxy through the bootstrap
 * loader, builds it from those three values, and records the wrapper-to-proxy pair in a weak map
 * the proxy exposes.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.WeakHashMap;

public class TemplateProxyWrapper implements Externalizable {

	String cfcFullyQualifiedName = null;
	HashMap tempThisScopeMap = null;
	HashMap tempVarScopeMap = null;
	
	/**
	 * Externalizable needs a public no-argument constructor; deserialization creates the object
	 * with it and then calls readExternal.
	 */
	public TemplateProxyWrapper() {
		
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		
		// Order must mirror writeExternal. Swapping the two maps would silently assign the wrong
		// scope, since both are HashMap, while swapping a map with the name fails with
		// ClassCastException.
		this.tempThisScopeMap = (HashMap) in.readObject();
		this.tempVarScopeMap = (HashMap) in.readObject();
		this.cfcFullyQualifiedName = (String) in.readObject();
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		
		out.writeObject(this.tempThisScopeMap);
		out.writeObject(this.tempVarScopeMap);
		out.writeObject(this.cfcFullyQualifiedName);
	}
	
	public Object readResolve() {
		
		// Get reference to TemplateProxy's class
		Class templateProxyClass = null;
		BootstrapClassLoader bootStrapClassLoader = BootstrapClassLoader.instance();
		Object obj = null;
		try {
			templateProxyClass = Class.forName("coldfusion.runtime.TemplateProxy", true, bootStrapClassLoader);
			// Get reference to the constructor
		   	Class argumentClasses[] = {HashMap.class, HashMap.class, String.class};
		   	// Matches the public constructor only if its parameters are exactly (HashMap, HashMap,
		   	// String), in the same order as args below.
		   	Constructor ct = templateProxyClass.getConstructor(argumentClasses);
		   	Object[] args = {tempThisScopeMap, tempVarScopeMap, cfcFullyQualifiedName};
		   	obj = ct.newInstance(args);
		   	
		   	// Invoke getCfcWrapperMap method from TemplateProxy to get the WeakHashMap
		   	Method getCfcWrapperMapMethod = templateProxyClass.getMethod("getCfcWrapperMap", null);
		   	// This wrapper is a weak key, so the pair lasts only while the wrapper is reachable
		   	// elsewhere.
		   	WeakHashMap cfcWrapperMap =  (WeakHashMap) getCfcWrapperMapMethod.invoke(obj, null);
		   	// Add the TemplateProxy to WeakHashMap.
		   	cfcWrapperMap.put(this, obj);
		   	
		   	// The reader of the stream receives this proxy, not the wrapper.
		   	return obj;
		} catch(ClassNotFoundException e) {
		   	// readResolve declares no checked exceptions, so each reflection failure is rethrown
		   	// unchecked.
		   	throw new RuntimeException(e);
		} catch(SecurityException e) {
		   	throw new RuntimeException(e);
		} catch(NoSuchMethodException e) {
		   	throw new RuntimeException(e);
		} catch(IllegalArgumentException e) {
		   	throw new RuntimeException(e);
		} catch(InstantiationException e) {
		   	throw new RuntimeException(e);
		} catch(IllegalAccessException e) {
		   	throw new RuntimeException(e);
		} catch(InvocationTargetException e) {
		   	throw new RuntimeException(e);
		}  
	}

	/**
	 * Callers set fields before writing; any field left null is written as null and comes back
	 * null.
	 */
	public void setCfcFullyQualifiedName(String cfcFullyQualifiedName) {
		
		this.cfcFullyQualifiedName = cfcFullyQualifiedName;
	}
	
	public void setTempThisScopeMap(HashMap tempThisScopeMap) {
		
		this.tempThisScopeMap = tempThisScopeMap;
	}
	
	public void setTempVarScopeMap(HashMap tempVarScopeMap) {
		
		this.tempVarScopeMap = tempVarScopeMap;
	}

}
