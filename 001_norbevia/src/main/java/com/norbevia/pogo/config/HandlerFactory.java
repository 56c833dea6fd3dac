/*
 * Builds a Handler from a configuration element. create checks the name and classname attributes,
 * then createHandler instantiates the class by reflection, through the given class loader when one
 * is passed. The result is named and given the element to contextualize itself. A class that
 * cannot be instantiated, or that is not a Handler, does not stop startup: it is logged, recorded
 * as a startup error and replaced by a NoopHandler.
 */
package com.norbevia.pogo.config;

import com.norbevia.pogo.handlers.logic.NoopHandler;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.Handler;
import com.norbevia.pogo.pdk.PogoConfigException;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoIPFLog;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class HandlerFactory {
    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(HandlerFactory.class.getName());

    public static Handler create(Element e) throws PogoException {
        return create(e, null);
    }

    public static Handler create(Element e, ClassLoader classLoader)
        throws PogoException 
    {
        String name = e.attributeValue("name");
        // A missing or empty attribute is the one case in create that throws PogoConfigException
        // instead of falling back to NoopHandler.
        if (name == null || name.length() == 0 ) {
            String errorMsg = DispatcherStrings.getInstance().getString("HandlerFactory.noName");
            throw new PogoConfigException(errorMsg);
        }
        String classname = e.attributeValue("classname");
        if (classname == null || classname.length() == 0) {
            Object[] args = { name };
            String errorMsg =DispatcherStrings.getInstance().getString("HandlerFactory.noClass", args);
            throw new PogoConfigException(errorMsg);
        } 
        cat.debug("creating pogo handler " + name + " of type "+classname);
        Handler h = createHandler(name, classname, classLoader);
        h.setName(name);
        h.contextualize(e);
        return h;
    }

    private static Handler createHandler(String name, String classname, ClassLoader classLoader) {
        Object o;
        try {
            o = createClassInstance(classname, classLoader);
        }
        catch(Throwable x) {
            cat.error("cannot instantiate handler class "+classname+", substituted Noophandler", x);
            Object[] args = { name, classname };
            String errorMsg = DispatcherStrings.getInstance().getString("HandlerFactory.cantInstantiate", args);
            PogoIPFLog.getInstance().logStartupError(errorMsg);
            o = new NoopHandler();
        }
        // A class that loads but has another type reaches this check; a NoopHandler substituted by
        // the catch above passes it.
        if (!(o instanceof Handler)) {
            cat.error("classname \""+classname+"\" does not implement com.norbevia.pogo.pdk.Handler, substituted Noophandler" );
            Object[] args = { name, classname };
            String errorMsg = DispatcherStrings.getInstance().getString("HandlerFactory.notHandler", args);
            PogoIPFLog.getInstance().logStartupError(errorMsg);
            o = new NoopHandler();
        }
        return (Handler)o;
    }

    private static Object createClassInstance(String classname, ClassLoader classLoader)
        throws ClassNotFoundException, IllegalAccessException, InstantiationException 
    {
        Class<?> clazz;
        if( classLoader == null ) { 
            clazz = Class.forName(classname);
        }
        else {
            // Passing false defers static initialization until newInstance, which needs an
            // accessible no-argument constructor.
            clazz = Class.forName(classname, false, classLoader);
        }
        return clazz.newInstance();
    }
}
