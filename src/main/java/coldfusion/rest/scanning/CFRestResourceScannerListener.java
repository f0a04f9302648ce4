/*
 * Decides, for each scanned CFC, whether it is a REST resource, and collects the annotated class
 * generated for it. For each accepted path, onProcess builds a context with a dummy request and
 * response and resolves the component. It then reads the component's rest and restPath metadata
 * and hands the component to RestSkeletonClassLoader. The collected classes are read back through
 * getAnnotatedClasses, and any failure becomes a ScannerException naming the path.
 */
package coldfusion.rest.scanning;

import coldfusion.cfc.DummyHttpServletRequest;
import coldfusion.cfc.DummyHttpServletResponse;
import coldfusion.filter.FusionContext;
import coldfusion.rest.classloader.RestSkeletonClassLoader;
import coldfusion.rest.servlet.CFRestServlet;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.util.Key;
import coldfusion.util.RB;

import com.sun.jersey.core.spi.scanning.ScannerException;
import com.sun.jersey.core.spi.scanning.ScannerListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CFRestResourceScannerListener implements ScannerListener {

	/**
	 * Grows across onProcess calls; getAnnotatedClasses returns this list itself, not a copy.
	 */
	private final List<Class<?>> rootResourceClasses = new ArrayList<Class<?>>();
	private final ServletContext serv;
	private final String[] applicationRoot;


	public CFRestResourceScannerListener(ServletContext serv, String[] applicationRoot) {
		
		this.serv = serv;
		this.applicationRoot = applicationRoot;
	}

	public boolean onAccept(String name) {
		// The suffix test is case-sensitive, so "Foo.CFC" is not accepted.
		return name.endsWith(".cfc");
	}

	@Override
	public void onProcess(String cfcPath, InputStream in) throws IOException {
		TemplateProxy proxy = null;
		// Resolution runs under its own context, which building makes current, and the previous
		// context is restored in finally.
		FusionContext oldContext = FusionContext.getCurrent();
		FusionContext fusionContext = getDummyFusionContext(cfcPath);
		try {

			proxy = TemplateProxyFactory.resolveFile(fusionContext.pageContext, new File(cfcPath));
			AttributeCollection metadata = proxy.getMetadata();
			String restAttribute = (String) metadata.get(Key.getInstance("rest")); 
			String restPathAttribute = (String) metadata.get(Key.getInstance("restPath")); 
			
			// There are three cases. If rest is absent but restPath is present, the class is
			// generated without setting _restpath_. If rest is true, a path is derived from the
			// file's location. If rest is false, or both attributes are absent, nothing is added.
			if(null == restAttribute) {

				if(null != restPathAttribute) {

					Class<?> annotatedClass = getAnnotatedClass(cfcPath, proxy);
					if(annotatedClass != null) {
						rootResourceClasses.add(annotatedClass);	
					}
				}
			}
			else {
				// The value is trimmed before conversion; a value that Cast._boolean cannot
				// convert throws, and the catch below turns that into a ScannerException.
				if(Cast._boolean(restAttribute.trim())) {

					// In this block we have "rest = true" attribute.
					String restPath = null;
					// The longest matching root wins. With roots "/app" and "/app/api", the file
					// "/app/api/v1/Users.cfc" gives "/v1/Users", because the substring runs from
					// the root's length up to four characters before the end, which drops ".cfc".
					int maxLength = -1;
					for (int i = 0; i < applicationRoot.length; i++) {
						if (cfcPath.startsWith(applicationRoot[i])) {
							if (maxLength == -1 || maxLength < applicationRoot[i].length()) {
								restPath = cfcPath.substring(applicationRoot[i].length(), cfcPath.length()- 4);
								maxLength = applicationRoot[i].length();
							}
						}
					}
					// The separator is escaped for the regex, so on Windows "v1\Users" becomes
					// "v1/Users"; a leading "/" is then added if it is missing.
					restPath=restPath.replaceAll("\\"+File.separator,"/");
					restPath = restPath.startsWith("/") ? restPath : "/"+restPath;
					// The derived path is stored in the page context before the class is generated
					// under that same context.
					fusionContext.pageContext.setAttribute("_restpath_",restPath);

					Class<?> annotatedClass = getAnnotatedClass(cfcPath, proxy);
					if(annotatedClass != null) {
						rootResourceClasses.add(annotatedClass);	
					}
				}
			}
		}
		catch (Throwable e) {
			throw new ScannerException(RB.getString(this, "CFRestResourceScannerListener.ExceptionOnResolving", new Object[]{cfcPath}), e);
		} finally {
			FusionContext.setCurrent(oldContext);
		}

	}
	
	private Class<?> getAnnotatedClass(String cfcPath, TemplateProxy proxy) throws Exception {
		return RestSkeletonClassLoader.getAnnotatedClass(cfcPath, proxy);
	}
	
	public Collection<? extends Class<?>> getAnnotatedClasses() {
        return rootResourceClasses;
     }
	
	/**
	 * Builds a new context with mappings enabled, a dummy request for the CFC path, and a dummy
	 * response that writes into an in-memory buffer, all tied to the REST servlet.
	 * SymTab_initForRequest prepares its scopes, and any failure there becomes a ScannerException
	 * naming the path.
	 */
	private FusionContext getDummyFusionContext(String cfcPath) {
		FusionContext fusionContext = FusionContext.getCurrent();
		HttpServletRequest req = null;
		HttpServletResponse resp = null;
		fusionContext = new FusionContext();
		fusionContext.setUseMappings(true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (req == null) {
			req = new DummyHttpServletRequest(cfcPath);
		}
		if (baos != null || resp == null) {
			resp = new DummyHttpServletResponse(baos);
		}
		Servlet servlet = CFRestServlet.getCFRestServlet();
		fusionContext.setServletObjects(servlet, req, resp);
		fusionContext.setPagePath(cfcPath);
		try {
			fusionContext.SymTab_initForRequest(true);
		} catch (Throwable e) {
			throw new ScannerException(RB.getString(this, "CFRestResourceScannerListener.ExceptionOnInitializing", new Object[]{cfcPath}), e);
		}
		return fusionContext;
	}

}
