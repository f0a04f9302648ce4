/*
 * Wraps a map of session attributes as a serializable Map that forwards lookups, writes and entry
 * iteration to it. Writing and reading both run with the thread's context class loader temporarily
 * set to the bootstrap loader, then put back, so the wrapped map is written and rebuilt under that
 * loader. After reading, it reflectively turns memory tracking back on for the restored map, which
 * must be an instance of the Scope class as loaded by that loader, and reloads its tracker proxy
 * when one exists.
 */
package coldfusion.runtime;

import coldfusion.bootstrap.BootstrapClassLoader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

public class J2eeSessionScopeStub extends AbstractMap implements Serializable {

	/**
	 * The only state: every Map operation delegates to it, and it is the one field that default
	 * serialization writes and reads.
	 */
	private Map j2eeScope;
	
	public J2eeSessionScopeStub(Map j2eeSessionScope) {
		this.j2eeScope = j2eeSessionScope;
	}
	
	public Object getJ2eeSessionScope() {
		return j2eeScope;
	}
	
	/**
	 * AbstractMap builds its other read methods on entrySet, so they also see the wrapped map
	 * directly.
	 */
	public Object get(Object key) {
		return this.j2eeScope.get(key);
	}
	
	public Object put(Object key, Object obj) {
		return this.j2eeScope.put(key, obj);
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException{
		
		ClassLoader cur = Thread.currentThread().getContextClassLoader();
  
        try {
               ClassLoader bcl = BootstrapClassLoader.instance();
  
               Thread.currentThread().setContextClassLoader(bcl);

               out.defaultWriteObject();
               
        } finally {
             // Runs even when writing throws, so the calling thread always gets its own loader
             // back.
             Thread.currentThread().setContextClassLoader(cur);
        }
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
	{	
		ClassLoader cur = Thread.currentThread().getContextClassLoader();
        
        try {
               ClassLoader bcl = BootstrapClassLoader.instance();
  
               Thread.currentThread().setContextClassLoader(bcl);

               in.defaultReadObject();
               
               Class scopeClass = null;
		// Get reference to Scope's class
               
               scopeClass = Class.forName("coldfusion.runtime.Scope", true, bcl);
               // A null parameter array counts as no parameters, so this finds the no-argument
               // method. The invoke fails with IllegalArgumentException unless j2eeScope is an
               // instance of the Scope class from bcl.
               Method setupmemorytracking = scopeClass.getMethod("setupMemoryTracking", null);
               setupmemorytracking.invoke(this.j2eeScope, null);
               Method getmemoryTracking = scopeClass.getMethod("getMemoryTrackerProxy", null);
               
               Object memoryTrackerProxy = getmemoryTracking.invoke(this.j2eeScope, null);
               // A scope that has no tracker proxy skips the reload.
               if (memoryTrackerProxy != null) {
            	   Class memoryTrackerProxyClass = Class.forName("coldfusion.monitor.memory.MemoryTrackerProxy", true, bcl);
                   Method reloadmethod = memoryTrackerProxyClass.getMethod("reload",null); 
                   reloadmethod.invoke(memoryTrackerProxy, null);
               }
               
        } catch(SecurityException e) {
        	// readObject may declare only IOException and ClassNotFoundException, so reflection
        	// failures are rethrown unchecked and abort the read.
        	throw new RuntimeException(e);
        } catch(NoSuchMethodException e) {
        	throw new RuntimeException(e);
        } catch(IllegalArgumentException e) {
        	throw new RuntimeException(e);
        } catch(IllegalAccessException e){
        	throw new RuntimeException(e);
        } catch(InvocationTargetException e){
        	throw new RuntimeException(e);
        }
        finally {
             Thread.currentThread().setContextClassLoader(cur);
        }
	}

	
	/* (non-Javadoc)
	 * @see java.util.AbstractMap#entrySet()
	 */
	public Set entrySet() {
		return j2eeScope.entrySet();
	}
	
}
