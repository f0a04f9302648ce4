package coldfusion.server;

import coldfusion.tagext.lang.RegistryException;

import java.util.Map;

/**
 * This interface provides access to basic registry service-layer functionality.
 */
public interface RegistryService extends Service {


	/**
	 * Sets the value in the section/key combo for the specified category
	 */
	public void set( String category, String section, String key, String value );
	
	/**
	 * Returns the entire collection of values stored within the specified category and section
	 */
	public Map getAll( String category, String section );
	
	/**
	 * Returns the value mapped to the key within the specified section
	 */
	public Object get( String category, String section, String key );
	
	/**
	 * Deletes the specified section from the registry.
	 * @throws RegistryException
	 */
	public void delete( String category, String section ) throws RegistryException;

	/**
	 * Flushes the registry.
	 */
	public void flush(); 
	
	/**
	 * Clears the registry dirty bit without flushing.
	 */
	public void clearDirtyBit();
	
	/**
	 * Returns all values in registry
	 */
	public Map dump();
	
	/**
	 * Returns if this service runs in cross-platform mode
	 */
	public boolean isCrossPlatform ();
}
