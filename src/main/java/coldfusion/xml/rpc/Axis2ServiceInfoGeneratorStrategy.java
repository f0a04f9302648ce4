/*
 * Generates Axis2 client stubs from a WSDL, compiles them and wraps the stub classes in a
 * ServiceInfo. generateServiceInfo clears a fresh output directory and builds WSDL2Java arguments,
 * which Axis2's option parser validates. It then runs CFCodeGenerationEngine and compiles the
 * generated sources with JavaCompiler. Finally it loads every compiled class through a
 * URLClassLoader rooted at that directory and keeps the Stub subclasses. getGeneratedFilePathList
 * supplies both the source list for compiling and the class list for loading, so all three phases
 * share the one outputdir.
 */
package coldfusion.xml.rpc;

import coldfusion.jsp.JavaCompiler;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ListFunc;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.XmlRpcService;
import coldfusion.tagext.io.FileUtils;
import coldfusion.util.RB;
import coldfusion.util.Utils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axis2.client.Stub;
import org.apache.axis2.util.CommandLineOptionParser;
import org.apache.axis2.wsdl.codegen.CodeGenerationException;
import org.apache.axis2.wsdl.util.WSDL2JavaOptionsValidator;
import org.w3c.dom.Document;

public class Axis2ServiceInfoGeneratorStrategy
  extends ServiceInfoGeneratorStrategy
{
  public Axis2ServiceInfoGeneratorStrategy(XmlRpcService service, boolean saveJava)
  {
    super(service, saveJava);
  }

  public ServiceInfo generateServiceInfo(String name, String outputDir, String username, String password, String wsdl, Document wsdlDocument, String w2jargs, Map config)
  {
    // Output goes to a sibling directory with "_2" appended, for example "stubs/svc" becomes
    // "stubs/svc_2". It is emptied first so the later directory scans see only classes from this
    // run; a failed delete is only logged and generation continues.
    final String outputdir = outputDir + "_2";
    File outDir = new File(outputdir);


    if (outDir.exists()) {
      try {
        FileUtils.deleteDirectory(outputdir, true);
      }
      catch (Exception e) {
        CFLogs.WEBSERVICE_LOG.warn(RB.getString(this, "XmlRpcServiceImpl.cannotDeleteStubDir", new Object[] { outputdir }), e);
      }
    }

      // build up a String array of arguments for command line parser
    List wsdl2JavaArgs = new ArrayList();
    wsdl2JavaArgs.add("-uri");
    wsdl2JavaArgs.add(wsdl);
    wsdl2JavaArgs.add("-o");
    wsdl2JavaArgs.add(outputdir);
    wsdl2JavaArgs.add("-uw");
    wsdl2JavaArgs.add("-u");
    wsdl2JavaArgs.add("-g");
    // The optional "port" entry is passed to WSDL2Java as -pn and is later reused as the key under
    // which each stub class is stored.
    String port = (String)config.get("port");
    if (null != port) {
      wsdl2JavaArgs.add("-pn");
      wsdl2JavaArgs.add(port);
    }
    // A WSDL location ending in "wsdl2" selects WSDL 2.0 parsing.
    if (wsdl.endsWith("wsdl2")){
      wsdl2JavaArgs.add("-wv");
      wsdl2JavaArgs.add("2.0");
    }

    if (w2jargs != null) {
      // User switches are split on single spaces and appended after the built-in ones, so "-p
      // com.acme -ss" adds three tokens.
      List wsdl2JavaArgsFromUser = ListFunc.ListToArray(w2jargs, " ");
      //Add any user specified arguments to the arguments list
      try {
        wsdl2JavaArgs.addAll(wsdl2JavaArgsFromUser);
      }
      catch (Exception e) {
        throw new ServiceInfoGeneratorStrategy.BadWSDL2JavaSwitchException(e.getMessage(), w2jargs);
      }
    }

    String[] args = new String[wsdl2JavaArgs.size()];
    wsdl2JavaArgs.toArray(args);

    // The parser and validator check the combined built-in and user arguments, and any
    // unrecognised option rejects the whole call before code generation starts.
    CommandLineOptionParser commandLineOptionParser = new CommandLineOptionParser(args);

      // make sure all the input options are valid
    List invalidOptions = commandLineOptionParser.getInvalidOptions(new WSDL2JavaOptionsValidator());

    if (invalidOptions.size() > 0) {
      throw new ServiceInfoGeneratorStrategy.BadWSDL2JavaSwitchException("Invalid options specified. " + invalidOptions, w2jargs);
    }

    List compiledFileList;
    try
    {
      CFCodeGenerationEngine codeGenerationEngine = new CFCodeGenerationEngine(commandLineOptionParser, wsdlDocument);

      // If the parsed WSDL yields no Axis services, the call fails here and nothing is generated.
      List axisServices = codeGenerationEngine.getConfiguration().getAxisServices();
      if (0 == axisServices.size() ) {
        throw new ServiceInfoGeneratorStrategy.ServiceStubDiscoveryException(name, wsdl);
      }
      codeGenerationEngine.generate();
      compiledFileList = null;
    }
    catch (CodeGenerationException e) {
      throw new XmlRpcServiceImpl.ServiceStubGenerationException(name, wsdl, e);
    }

    try
    {
      // Compilation runs with the caller's privileges dropped in favour of this code's own.
      // Sources are always written by the compiler and then deleted here when saveJava is false.
      // The block returns the absolute paths of all .class files under outputdir.
      compiledFileList = (List)AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public Object run() throws Exception {
          JavaCompiler compiler = new JavaCompiler();
          compiler.setCompilerSpec(null);
          if (service.getClassPath() != null)
          {
            compiler.setClasspath(service.getClassPath());
          }
          compiler.setOutputDirectory(outputdir);
          compiler.setSaveJava("true");


          List fileList = getGeneratedFilePathList(outputdir, ".java");
          compiler.compileClass(fileList, true);
          if (!Axis2ServiceInfoGeneratorStrategy.this.saveJava) {
            Iterator it = fileList.iterator();
            while (it.hasNext()) {
              File f = new File((String)it.next());
              f.delete();
            }
          }
          return getGeneratedFilePathList(outputdir, ".class");
        }

      });
    }
    catch (PrivilegedActionException pex) {
      // The checked exception thrown inside run() is unwrapped before being rethrown.
      throw new ServiceRuntimeException(pex.getException());
    }
    catch (Exception ex) {
      throw new ServiceRuntimeException(ex);
    }
    try
    {
      final URLClassLoader loader = (URLClassLoader)AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public final Object run() throws Exception {
          // The loader delegates to the thread's context class loader, or to this class's loader
          // when none is set, so the stubs can resolve the Axis2 Stub type.
          ClassLoader parent = Thread.currentThread().getContextClassLoader();
          if (null == parent) parent = getClass().getClassLoader();
          return new URLClassLoader(new URL[] { Utils.getCanonicalFile(outputdir).toURL() }, parent);
        }

      });
      final List finalList = compiledFileList;
      return (ServiceInfo)AccessController.doPrivileged(new PrivilegedExceptionAction()
      {
        public final Object run() throws Exception {
          boolean found = false;

          HashMap portMap = new HashMap();
          int size = finalList.size();
          int outputDirLength = new File(outputdir).getAbsolutePath().length();
          for (int i = 0; i < size; ++i) {
            String absoluteFilePath = (String)finalList.get(i);
            // The class name comes from the path relative to outputdir; the +1 skips the
            // separator. For example, outputdir "/tmp/ws_2" (length 9) and
            // "/tmp/ws_2/com/acme/FooStub.class" give "com/acme/FooStub.class", then
            // "com.acme.FooStub".
            String classname = absoluteFilePath.substring(outputDirLength + 1);
            classname = classname.replaceAll("[/\\\\]+", ".");
            if (classname.endsWith(".class")) {
              classname = classname.substring(0, classname.length() - 6);
            }

            Class stub = loader.loadClass(classname);
            // Generated data-type classes are loaded but skipped, and only classes extending Stub
            // are recorded.
            if (!(Stub.class.isAssignableFrom(stub)))
            {
              continue;
            }
            found = true;
            // All stubs share the same key, so a later stub replaces an earlier one, and the key
            // is null when no port was configured.
            portMap.put(port, stub);
          }

          ServiceInfo serviceInfo = new Axis2ServiceInfo(name, portMap, wsdl);

          if (!found) {
            throw new ServiceInfoGeneratorStrategy.ServiceStubDiscoveryException(name, wsdl);
          }
          return serviceInfo;
        }

      });
    }
    catch (PrivilegedActionException pex) {
      throw new ServiceRuntimeException(pex.getException());
    } catch (XmlRpcServiceImpl.ServiceStubGenerationException ex) {
      throw ex;
    } catch (ServiceInfoGeneratorStrategy.ServiceStubDiscoveryException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ServiceRuntimeException(ex);
    }
  }

  /**
   * Walks outputdir recursively and returns absolute paths ending in fileType, in listFiles order.
   * It returns an empty list when the path is not a directory.
   */
  private List getGeneratedFilePathList(String outputdir, String fileType)
  {
    List fileList = new ArrayList();
    File outputDir = new File(outputdir);

    if (!(outputDir.isDirectory())) {
      return fileList;
    }
    File[] listFiles = outputDir.listFiles();
    for (File file : listFiles) {
      if (file.isFile()) {
        if (!(file.getAbsolutePath().endsWith(fileType)))
          continue;
        fileList.add(file.getAbsolutePath());
      }
      else {
        List tempFileList = getGeneratedFilePathList(file.getAbsolutePath(), fileType);
        fileList.addAll(tempFileList);
      }

    }

    return fileList;
  }
}
