package com.norbevia.pogo.transport;

import com.norbevia.pogo.pdk.PogoEngineContext;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/** The ServletEngineContext is the implementation of the PogoEngineContext
	that is backed by a servlet context.
*/
public class ServletEngineContext implements PogoEngineContext 
{
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ServletEngineContext.class.getName());

    private ServletContext context;

    private static boolean canUseResourcePaths = false;

    static {
	canUseResourcePaths = canUseResourcePaths();	
    }

    // Checks whether the servlet API offers ServletContext.getResourcePaths(String)
    private static boolean canUseResourcePaths() {
	try {
	    Class<?> servletContextClass = Class.forName("javax.servlet.ServletContext");
	    servletContextClass.getMethod("getResourcePaths", String.class);
	    return true;
	}
	catch (ClassNotFoundException cnfe) {
	    return false;
	}
	catch (NoSuchMethodException nsme) {
	    return false;
	}
    }
    
    /** constructor */
    public ServletEngineContext( ServletContext context) {
		this.context = context;
    }
    
    /** allow retrieval of a servlet context attribute */
    @Override
    public Object getAttribute( String s) {
		return context.getAttribute( s);
    }
    
    /** allow retrieval of a resource stored in the servlet context (i.e. the war file) */
    @Override
    public InputStream getResourceAsStream(String path) {
        return context.getResourceAsStream( path);
    }

    /** allow retrieval of a resource stored in the servlet context (i.e. the war file) as a URL */
    @Override
    public URL getResource(String path) throws MalformedURLException {
        return context.getResource( path);
    }

    /** allow setting of a servlet context attribute */
    @Override
    public void setAttribute( String name, Object o) {
		context.setAttribute( name, o);
	}

    @Override
    public Set<String> getResourcePaths(String path) throws NoSuchMethodException {
		if(!isCanUseResourcePaths()) throw new NoSuchMethodException("getResourcePaths() not supported.");
		return context.getResourcePaths(path);
    }

	public static boolean isCanUseResourcePaths() {
		return canUseResourcePaths;
	}
	
	public static void forceCanUseResourcePathsForTesting(boolean newValue) {
		canUseResourcePaths = newValue;
	}
}
