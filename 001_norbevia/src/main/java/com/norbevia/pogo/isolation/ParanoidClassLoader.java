package com.norbevia.pogo.isolation;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This classloader modifies the behaviour of {@link java.net.URLClassLoader} in get {@link #getResource(String)} and
 * {@link #loadClass(String, boolean)} to check its own URLs before the parent.
 */
public class ParanoidClassLoader extends java.net.URLClassLoader {

    /**
     * This stays false unless the three-argument constructor with the boolean is used.
     */
    private boolean doParentFirstJMX = false;

    /**
     * Constructs a new ParanoidClassLoader
     */
    public ParanoidClassLoader() {
        this(new URL[0], null, null);
    }

    /**
     * Constructs a new ParanoidClassLoader
     *
     * @param parent the parent classloader.
     */
    public ParanoidClassLoader(ClassLoader parent) {
        // With no URLs, only addURL or addDirectory give this loader anything to find before the
        // parent.
        this(new URL[0], parent, null);
    }

    /**
     * Constructs a new ParanoidClassLoader
     *
     * @param urls the Urls from which to load classes.
     */
    public ParanoidClassLoader(URL[] urls) {
        this(urls, null, null);
    }

    /**
     * Constructs a new ParanoidClassLoader
     *
     * @param urls   the Urls from which to load classes.
     * @param parent the parent classloader.
     */
    public ParanoidClassLoader(URL[] urls, ClassLoader parent) {
        this(urls, parent, null);
    }

    /**
     * Constructs a new ParanoidClassLoader
     *
     * @param urls    the Urls from which to load classes.
     * @param parent  the parent classloader.
     * @param factory the URLStreamHandlerFactory to use.
     */
    public ParanoidClassLoader(URL[] urls, ClassLoader parent,
                               URLStreamHandlerFactory factory) {
        super(urls, parent, factory);
    }

    /**
     * Creates a new ParanoidClassLoader with the given parent.
     * 
     * @param doParentFirstJMX Use javax.management classes from the parent CL instead of child. Necessary
     *  for J2EE container JMX stuff.
     */
    public ParanoidClassLoader( URL[] urls, ClassLoader parent, boolean doParentFirstJMX )
    {
        // Uses the default URLStreamHandlerFactory.
        super(urls, parent);
        this.doParentFirstJMX = doParentFirstJMX;
    }
    
    /**
     * This new instance method will cause a new ParanoidClassLoader to be created in a
     * doPrivileged block.
     * 
     * @return the new ParanoidClassLoader.
     */
    public final static URLClassLoader newInstance(final URL[] urls) {
        // The loader is created inside doPrivileged so that only this class's permissions are
        // checked for creating a class loader, not those of its callers.
        return (URLClassLoader)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new ParanoidClassLoader(urls);
            }
        });
    }

    /**
     * This new instance method will cause a new ParanoidClassLoader to be created in a
     * doPrivileged block.
     * 
     * @return the new ParanoidClassLoader.
     */
    public final static URLClassLoader newInstance(final URL[] urls, final ClassLoader parent) {
        return (URLClassLoader)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new ParanoidClassLoader(urls, parent);
            }
        });
    }

    /**
     * This new instance method will cause a new ParanoidClassLoader to be created in a
     * doPrivileged block.
     * 
     * @return the new ParanoidClassLoader.
     */
    public static URLClassLoader newInstance(final URL[] urls, final ClassLoader parent, final boolean usebuiltInJMX)
    {
        return (URLClassLoader)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new ParanoidClassLoader(urls, parent, usebuiltInJMX);
            }
        });
    }
    
    
    /**
     * Loads a specific class. This first checks if it has been previously defined by this
     * classloader, then tries self via a call to findClass() and finally delegates to the
     * parent. This ensures that classes added via the URL constructor take precedence to
     * those in the parent classloader.
     *
     * @param name    the fully qualified name of the class.
     * @param resolve if <code>true</code> then resolve the class.
     */
    public final synchronized Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException {
        // super.loadClass applies the standard parent-first delegation, and only to
        // javax.management names.
        if (doParentFirstJMX && name.startsWith("javax.management"))
        {
            // All espouse one JMX impl: the J2EE container's JMX classes are used
            // instead of any JMX implementation reachable through this loader.
            return super.loadClass(name, resolve);
        }
        Class clazz = findLoadedClass(name);
        // BeanInfo and Customizer lookups in this package fail at once, without searching the
        // local URLs or the parent.
        if (clazz == null &&
            name.startsWith("com.norbevia.developer.schemas.bibus")&&
            (name.endsWith("BeanInfo") || name.endsWith("Customizer")))
        {
            // this is probably coming from a JSP page
            // com.norbevia.developer.schemas.bibus.SoapEnvelope2BeanInfo
            // com.norbevia.developer.schemas.bibus.SoapEnvelope2Customizer
            //
            throw new ClassNotFoundException();
        }
        if (clazz == null)
        {
            // The loader's own URLs win, and the parent is asked only after a local miss.
            clazz = findClassParentLast(name);
        }
        if (resolve)
        {
            // clazz cannot be null here, because findClassParentLast either returns a class or
            // throws.
            resolveClass(clazz);
        }
        return clazz;
    }

    private Class findClassParentLast(String name) throws ClassNotFoundException {

        try
        {
            return findClass(name);
        }
        catch(ClassNotFoundException cnfe)
        {
            // With a null parent there is no further lookup, and the local miss is rethrown.
            ClassLoader parent = getParent();
            if (parent != null)
            {
                return parent.loadClass(name);
            }
            throw cnfe;
        }
    }

    /**
     * Gets a named resource. This first calls findResource() and then
     * falls back to the parent classloader.
     *
     * @param name the name of the resource.
     */
    public final URL getResource(String name) {
        // A local resource shadows one of the same name in the parent.
        URL resource = findResource(name);
        ClassLoader parent = getParent();
        if ((resource == null) && (parent != null)) {
            resource = parent.getResource(name);
        }
        return resource;
    }

    /**
     * Adds a directory of classes to the the classloader search path.
     *
     * @param file the directory containing classes to be added to the search path.
     * @throws IOException I/O error
     */
    public final void addDirectory(File file) throws IOException {
        // The canonical form makes different spellings of the same directory resolve to one URL.
        addURL(file.getCanonicalFile().toURL());
    }

    /**
     * Made public so that callers can extend the search path after construction. URLClassLoader
     * keeps addURL protected.
     */
    public void addURL(URL url) {
        super.addURL(url);
    }
}
