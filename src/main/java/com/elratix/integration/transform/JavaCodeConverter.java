/*
 * Compiles Java source held in a string when init runs, loads the resulting class from
 * outputFolder, and forwards each event to that class's process method by reflection. The source,
 * class name and folder setters must be called before init. init must succeed before process is
 * used, since process relies on the instance and method that init stores. Compiler diagnostics go
 * to the log, and any compile or load failure surfaces as IllegalArgumentException.
 */
package com.elratix.integration.transform;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.data.DataEventProcessor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Usage Example:
 * 
 * <bean id="TestConverter" class="com.elratix.integration.transform.JavaCodeConverter">
 *       <property name="outputFolder" value="/opt/elratix/tmp/fx"/>
 *       <property name="className" value="TestLSEConverter"/>
 *       <property name="javaCode" value="
 *                                          
                                            public class TestLSEConverter implements com.elratix.integration.data.DataEventProcessor {
				      		public boolean process(com.elratix.integration.data.DataEvent payload) throws Exception {
				      			System.out.println(payload);
				      			return true;
				      		}
				      	}
 *       "/>
 * </bean>
 *
 */

@Deprecated
public class JavaCodeConverter implements DataEventProcessor {
   private Object instance;
   private static final Logger logger  = LogManager.getLogger(JavaCodeConverter.class);
   private String javaCode;
	private String className;
	private String outputFolder;
	private Method processMethod;
	    
    public void setJavaCode(String javaCode) {
		this.javaCode = javaCode;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public void setOutputFolder(String outputFolder) {
		this.outputFolder = outputFolder;
	}
	
    public void init() throws Exception {
    	JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    	DiagnosticCollector<JavaFileObject> diagnosticsCollector = new DiagnosticCollector<JavaFileObject>();
    	StandardJavaFileManager fileManager = 
    			compiler.getStandardFileManager(diagnosticsCollector, Locale.getDefault(), Charset.defaultCharset());
    	Boolean result;
    	try {
    	
    	JavaFileObject javaObjectFromString = createJavaFileObjectFromString();
    	 
    	Iterable<? extends JavaFileObject> fileObjects = Arrays.asList(javaObjectFromString);
    	// -d makes the compiler write class files under outputFolder, the same folder the class
    	// loader reads afterwards.
    	Iterable<String> options = Arrays.asList("-d", outputFolder);
    	 
    	JavaCompiler.CompilationTask task = compiler.getTask(null, fileManager, diagnosticsCollector, options, null, fileObjects);
    	 
    	result = task.call();
    	} finally {
    		fileManager.close();
    	}
    	List<Diagnostic<? extends JavaFileObject>> diagnostics = diagnosticsCollector.getDiagnostics();
    	// Every diagnostic is logged as a warning, including compiler warnings from a build that
    	// still succeeded.
    	for (Diagnostic diagnostic : diagnostics) {
    	  logger.warn("JavaCodeConverter diagnostic: '" + diagnostic.getCode() + "' generated message '" + diagnostic.getMessage(Locale.getDefault())+"'");
    	}
    	 
    	if(result) {
    		logger.info("Compilation has succeeded");
		File file = new File(outputFolder);		
		try {
			URL url = file.toURL();
			URL[] urls = new URL[]{url};

			// Each init creates a new loader over outputFolder, and with no parent given it
			// delegates to the system class loader first.
			ClassLoader loader = new URLClassLoader(urls);
			// className must be the binary name; for source without a package statement, as in the
			// usage example, that is the simple class name.
			Class thisClass = loader.loadClass(className);
			Class[] params = new Class[]{DataEvent.class};
			// newInstance needs an accessible no-argument constructor, and getDeclaredMethod finds
			// only a process(DataEvent) declared on the class itself, not one it inherits.
			instance = thisClass.newInstance();
			processMethod = thisClass.getDeclaredMethod("process", params);
		} catch (Exception e) {
			logger.error("Problem loading defined class "+className+":", e);
			throw new IllegalArgumentException("Could not compile runtime JavaCodeConverter - please check log for more error details");
		}				
	}else{
		logger.error("Compilation did not succeed");
		throw new IllegalArgumentException("Could not compile runtime JavaCodeConverter - please check log for more error details");
	}
    }
    
    private SimpleJavaFileObject createJavaFileObjectFromString(){
      StringBuilder javaFileContents =  new StringBuilder(javaCode);
      JavaObjectFromString javaFileObject = null;
      try{
         // The URI supplies the source file name, so className must match the public class in
         // javaCode or compilation fails.
         javaFileObject = new JavaObjectFromString(className, javaFileContents.toString());
      } catch(Exception exception){
         exception.printStackTrace();
      }     
      return javaFileObject;
   }
    
    @Override
	public boolean process(DataEvent payload) throws Exception {
		Object[] paramsObj = new Object[]{payload};		
		// Any exception thrown by the compiled process arrives wrapped in
		// InvocationTargetException.
		return (Boolean) processMethod.invoke(instance, paramsObj);	
	}     
	
	/**
    * Use this method to retrieve the code that is input to the compiler
    */
	public String getJavaCode() {
	   return javaCode;
	}
	
	static class JavaObjectFromString extends SimpleJavaFileObject {
		private String contents = null;

		public JavaObjectFromString(String className, String contents) throws Exception {
			super(new URI(className + ".java"), Kind.SOURCE);
			this.contents = contents;
		}

		@Override
		public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException {
			// Hands the stored source to the compiler whatever ignoreEncodingErrors says.
			return contents;
		}
	}

}
