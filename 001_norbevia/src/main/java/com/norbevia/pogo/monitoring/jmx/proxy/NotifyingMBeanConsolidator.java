/*
 * Routes a one-argument "reset" call only to the consolidated beans whose ObjectName "type" key
 * equals that argument, invoking reset on each with no parameters. Any other operation, or a reset
 * with a different argument count, goes to the parent consolidator's invoke.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.util.PogoLogger;

import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class NotifyingMBeanConsolidator extends MBeanConsolidator 
{
    private static final PogoLogger cat = PogoLogger.getLogger();

    public NotifyingMBeanConsolidator(MBeanServer mBeanServer, ObjectName[] beanList) 
    {
		super(mBeanServer, beanList);
	}
	@Override
	public Object invoke(String actionName, Object[] params, String[] signature)
		throws MBeanException, ReflectionException 
	{
			// The null and length check runs first, so a null params array never reaches
			// resetInvoke or params[0].
			if (hasOneElement(params) && actionName.equals("reset")) {
				return resetInvoke(actionName, params);
			}
			return super.invoke(actionName, params, signature);
	}
	private Object resetInvoke(String actionName, Object[] params) 
	{
			// Holds the result of the last matching bean that succeeded, so with no match, or with
			// every match failing, the caller gets null.
			Object returned = null;
			for (ObjectName beanName : beanList) {
				try {
					String type = beanName.getKeyProperty("type");
					if (params[0].equals(type)) {
					    returned = this.mBeanServer.invoke(beanName, actionName, null, null);
					}
				}
				catch (JMException e) {
					cat.error("reset failed for " + beanName, e);
				}
			}
			return returned;
	}
	
	private boolean hasOneElement(Object[] params) 
	{
		return params != null && params.length == 1;
	}

}
