/*
 * Builds the Jersey resource configuration for a set of application roots. It scans the roots for
 * CFCs, turns the marked ones into annotated classes and adds a fixed list of provider classes.
 * The constructor canonicalizes the roots and runs init, which fills getClasses(), fails when no
 * class carries @Path, and snapshots the result in cachedClasses. onReload reruns init with the
 * same scanner. The constructor also registers CFComponentProviderFactory as the default component
 * provider factory property.
 */
package coldfusion.rest.scanning;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.rest.component.CFComponentProviderFactory;
import coldfusion.rest.method.dispatch.CFEntityParamDispatchProvider;
import coldfusion.rest.method.dispatch.CFFormDispatchProvider;
import coldfusion.rest.method.dispatch.CFVoidVoidDispatchProvider;
import coldfusion.rest.provider.CFExceptionMapper;
import coldfusion.rest.provider.CFObjectProvider;
import coldfusion.rest.provider.CFWebApplicationExceptionMapper;
import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.core.spi.scanning.Scanner;
import com.sun.jersey.spi.container.ReloadListener;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

public class CFResourceConfig extends DefaultResourceConfig implements ReloadListener {

	private final static Logger LOGGER = CFLogs.RESTSERVICE_LOG;
	
	/**
	 * Snapshot of getClasses() taken at the end of the last init; onReload compares against it to
	 * find classes added or removed since then.
	 */
	private final Set<Class<?>> cachedClasses = new HashSet<Class<?>>();
	
	
	/**
	 * Kept so that onReload can rescan with the same scanner and roots.
	 */
	private Scanner scanner;
	
	private final ServletContext serv;

	/**
	 * Root paths as strings, used for logging and passed to the scanner listener to derive REST
	 * paths.
	 */
	private String[] applicationRoot;
	
	public CFResourceConfig(File[] applicationRoot, ServletContext servletContext, boolean skipCFC)  {

		serv = servletContext;
		this.applicationRoot = new String[applicationRoot.length];
		
		for(int i = 0; i < applicationRoot.length; i++) {
		
			try {
				// The canonical form resolves ".." and links, so the listener's prefix test
				// matches the canonical CFC paths that CFScanner reports; if that fails, the
				// absolute path is used.
				this.applicationRoot[i] = applicationRoot[i].getCanonicalPath();
			} catch (IOException e) {
				this.applicationRoot[i] = applicationRoot[i].getAbsolutePath();
			}
		}
		
		// init reads this.applicationRoot, so the loop above must fill it first.
		init(applicationRoot,skipCFC);
		
		getProperties().put("com.sun.jersey.config.property.DefaultResourceComponentProviderFactoryClass", CFComponentProviderFactory.class);	
	}

	private void init(File[] applicationRoot, boolean skipCFC) {
		// if debug add log entry for the directory being scanned
		
		if(LOGGER.isDebugEnabled()) {
			
			StringBuilder builder = new StringBuilder();
			StringBuilder appRoots = new StringBuilder();
			for(int i = 0; i < this.applicationRoot.length; i++) {
				appRoots.append(this.applicationRoot[i]);
			}
			builder.append(RB.getString(this, "CFResourceConfig.ScanningInApplication",new Object[]{appRoots.toString()}));
			LOGGER.debug(builder.toString());
		}
		
		// With skipCFC set, the scanner logs a failing CFC and moves on instead of aborting the
		// scan.
		init(new CFScanner(applicationRoot,skipCFC));
	}
	
	public void init(Scanner scanner) {
		this.scanner = scanner;
		
		CFRestResourceScannerListener scannerListener = new CFRestResourceScannerListener(serv,applicationRoot);
        scanner.scan(scannerListener);
        
        // Generated resource classes come first, then the fixed providers.
        getClasses().addAll(scannerListener.getAnnotatedClasses());
        getClasses().addAll(getDefaultProviderClasses());
        
        Set<Class> rootResourceClasses = get(Path.class);
        // At least one class must carry @Path; otherwise CFRestScanException stops the
        // configuration.
        if (rootResourceClasses.isEmpty()) {
        	LOGGER.error(RB.getString(this,"CFResourceConfig.NoRoortResourcesFound"));
        	throw new CFRestScanException();
        }
        
        if (LOGGER.isDebugEnabled() && !getClasses().isEmpty()) {
        	logClasses(RB.getString(this,"CFResourceConfig.RootResourcesFound"), rootResourceClasses);
        	
        	Set<Class> providerClasses = get(Provider.class);
        	if (providerClasses.isEmpty()) {
        		LOGGER.debug(RB.getString(this,"CFResourceConfig.NoProviderClassesFound"));
        	}
        	else {
        		logClasses(RB.getString(this,"CFResourceConfig.ProviderClassesFound"), providerClasses);
        	}
        }
        
        // The snapshot is replaced rather than merged, so it reflects only this scan.
        cachedClasses.clear();
        cachedClasses.addAll(getClasses());
	}

	private Collection<? extends Class<?>> getDefaultProviderClasses() {
		Collection<Class<?>> providerClasses = new ArrayList<Class<?>>();
		providerClasses.add(CFVoidVoidDispatchProvider.class);
		providerClasses.add(CFFormDispatchProvider.class);
		providerClasses.add(CFEntityParamDispatchProvider.class);
		providerClasses.add(CFObjectProvider.class);
		providerClasses.add(CFExceptionMapper.class);
		providerClasses.add(CFWebApplicationExceptionMapper.class);
		return providerClasses;
	}

	public void onReload() {
		// Classes added to getClasses() since the last init are put back after the rescan, and
		// classes removed since then are dropped again. For example, Foo added by hand survives a
		// reload, while Bar removed by hand stays removed even if the rescan finds it again.
		Set<Class<?>> classesToRemove = new HashSet<Class<?>>();
		Set<Class<?>> classesToAdd = new HashSet<Class<?>>();
		for(Class clazz : getClasses()) {
			if(!cachedClasses.contains(clazz)) {
				classesToAdd.add(clazz);
			}
		}
		for(Class clazz : cachedClasses) {
			if(!getClasses().contains(clazz)) {
				classesToRemove.add(clazz);
			}
		}
		
		// Clearing first makes the rescan start from an empty set.
		getClasses().clear();
		
        init(scanner);

		getClasses().addAll(classesToAdd);
		getClasses().removeAll(classesToRemove);
	}
	
	private Set<Class> get(final Class<? extends Annotation> annotationType) {
		Set<Class> matches = new HashSet<Class>();
		for(Class clazz : getClasses()) {
			if(clazz == null)
				continue;
			if(clazz.isAnnotationPresent(annotationType)) {
				matches.add(clazz);
			}
		}
		
		return matches;
	}
	
    private void logClasses(String header, Set<Class> classes) {
        final StringBuilder builder = new StringBuilder();
        builder.append(header);
        for (Class clazz : classes) {
            builder.append('\n').append("  ").append(clazz);
        }   	
        LOGGER.debug(builder.toString());        
    }
    
    /**
     * Thrown by init when the scan finds no root resource.
     */
    public static class CFRestScanException extends ApplicationException {};
}
