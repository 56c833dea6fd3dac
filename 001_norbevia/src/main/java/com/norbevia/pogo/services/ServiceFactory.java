/*
 * Builds a configured Service from a dom4j service element. It checks the name and class
 * attributes, loads and instantiates the class, and confirms that the instance implements Service.
 * It then applies the optional priority and flag attributes and records the class loader. A
 * missing name or class, a failed instantiation or a wrong type each raise PogoConfigException
 * with a message from DispatcherStrings.
 */
package com.norbevia.pogo.services;

import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.PogoConfigException;
import com.norbevia.pogo.pdk.Service;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class ServiceFactory
{

    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ServiceFactory.class.getName());

    /**
     * Returns a new, configured instance on each call; cl may be null.
     */
    public static Service	create(Element serviceElement, ClassLoader cl) throws PogoConfigException
    {

	String name = serviceElement.attributeValue("name");
	
	// An empty name attribute is treated the same as an absent one.
	if(name==null || name.length()==0)
	{
		String errorMsg=DispatcherStrings.getInstance().getString("ServiceFactory.noName");
		throw new PogoConfigException(errorMsg);
	}

	String className = serviceElement.attributeValue("class");
	
	if(className==null || className.length()==0)
	{
		Object args[] = new Object[1];
		args[0] = name;
		String errorMsg=DispatcherStrings.getInstance().getString("ServiceFactory.noClass", args);
		throw new PogoConfigException(errorMsg);
	}

    cat.debug("creating pogo service " + name + " of type " + className);
	Object impl;
	try {
		
		Class c;

		// With a null loader, Class.forName uses the loader that defined ServiceFactory; otherwise
		// the class is loaded and initialized through cl.
		if (cl == null)
		    c = Class.forName(className);
		else
		    c = Class.forName(className, true, cl);
	    
		// Needs an accessible no-arg constructor; any Throwable here, including errors from static
		// initializers, becomes a PogoConfigException.
		impl = c.newInstance();
	} catch (Throwable x) {
	    cat.error("cannot instantiate service class " + className + ", Service Ignored");
	    
	    Object args[] = new Object[2];
	    args[0] = name;
	    args[1] = className;
	    String errorMsg=DispatcherStrings.getInstance().getString("ServiceFactory.cantInstantiate", args);
	    throw new PogoConfigException(errorMsg);
	}
	
	// The type check comes after construction, so constructor side effects have already run when
	// this fails.
	if (! (impl instanceof Service)) {
	    cat.error("Service class \"" + className + "\" does not implement com.norbevia.pogo.pdk.Service,  Service Ignored");
	    Object args[] = new Object[2];
	    args[0] = name;
	    args[1] = className;
	    String errorMsg=DispatcherStrings.getInstance().getString("ServiceFactory.notService", args);
	    throw new PogoConfigException(errorMsg);
	}


	Service service = ((Service)impl);
	service.setName(name);
	String sPriority = serviceElement.attributeValue("loadPriority");
	// A non-numeric value such as "high" makes parseInt throw NumberFormatException, which is not
	// caught here.
	if(sPriority != null && sPriority.length()>0 ) {
	   service.setLoadPriority(Integer.parseInt(sPriority));
	}
	sPriority = serviceElement.attributeValue("unloadPriority");
	if(sPriority != null && sPriority.length()>0 ) {
	   service.setUnloadPriority(Integer.parseInt(sPriority));
	}

	String logStartStop = serviceElement.attributeValue("logStartStop");
	// Only "false", in any case, changes the setting; an absent or other value leaves the
	// service's default.
	if ("false".equalsIgnoreCase(logStartStop)) {
	    service.setLogStartStop(false);
	}
	    
	String forceCMDefaultName = serviceElement.attributeValue("forceCMDefaultName");
	if ("true".equalsIgnoreCase(forceCMDefaultName)) {
	    service.setForceCMDefaultName(true);
	}
	
	 // Default value is true
	 String stoppable = serviceElement.attributeValue("stoppable");
	 // The "stoppable" attribute drives setSuspendable.
	 if ("false".equalsIgnoreCase(stoppable)){
		 service.setSuspendable(false);
	 }
	 
	 service.setClassLoader(cl);

	 return service;

	
    }
}
