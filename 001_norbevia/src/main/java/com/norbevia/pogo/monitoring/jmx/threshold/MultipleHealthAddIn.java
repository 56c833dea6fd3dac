/*
 * Combines the Health attribute of every MBean matching an ObjectName pattern into one value.
 * updateGroups narrows a repository by the pattern and passes it to updateMBeans. updateMBeans
 * rebuilds the list of caches, one per matching bean, each registered to cache Health. getHealth
 * reads Health from each cache and folds the results through a new HealthAttributeAggregator. The
 * beans list is null until updateMBeans has run once, so getHealth must not be called before that.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import com.norbevia.pogo.monitoring.jmx.MBeanRepository;
import com.norbevia.pogo.monitoring.jmx.aggregator.HealthAttributeAggregator;
import com.norbevia.pogo.monitoring.jmx.proxy.MBeanCache;
import com.norbevia.pogo.monitoring.jmx.proxy.MBeanCacheFactory;
import com.norbevia.pogo.monitoring.jmx.proxy.MBeanCacheWithCMAttributes;
import com.norbevia.pogo.monitoring.jmx.proxy.UpdateGroupsInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

/**
 * Receive updates of dynamicMBeans currently registered agents.  When the updateGroups() method is
 * called, the pattern given in the constructor is checked again to see if new MBeans need to be
 * included in the health aggregate.
 * 
 */
public class MultipleHealthAddIn extends ServiceHealthAddIn implements UpdateGroupsInterface {
    final static Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor( MultipleHealthAddIn.class.getName() );

	private final ObjectName objectPattern;
	/**
	 * Each updateMBeans call replaces this with a fresh list, so beans that left the repository
	 * drop out of the aggregate.
	 */
	private ArrayList<MBeanCacheWithCMAttributes> beans;
	/**
	 * @param server MBeanServer to get attributes from.
	 * @param objectPattern ObjectName pattern to search for.
	 */
	public MultipleHealthAddIn( MBeanServer server, ObjectName objectPattern ) {
		super( server, objectPattern );
		this.objectPattern = objectPattern;
	}

	public Object getHealth() {
		final HealthAttributeAggregator healthAggregator = new HealthAttributeAggregator();
		// Throws NullPointerException if no update has run yet; an empty list gives whatever an
		// aggregator with nothing combined returns.
		for ( MBeanCacheWithCMAttributes beanAt : beans ) {
			Object health = getHealthAt( beanAt );
			healthAggregator.combine( health );
		}

		return healthAggregator.getAggregation();
	}

	private Object getHealthAt( MBeanCache bean ) {
		try {
			// A failed read returns null, and that null is still passed to combine.
			final Object health = bean.getAttribute( "Health" );
			if ( cat.isDebugEnabled() ) {
	            cat.debug( this + ".getHealthAt(" + bean + "): objectPattern=["
	                + objectPattern + "] = " + health );
			}
			return health;
		} catch ( JMException e ) {
			cat.debug( this + ".getHealthAt(" + bean + ") failed, objectPattern="
					+ "[" + objectPattern + "]" );
			// we will just ignore this attribute
			return null;
		}
	}

	public void updateGroups( MBeanRepository repository ) {
		// Only this path applies the pattern; updateMBeans used directly takes every bean in the
		// repository it is given.
		updateMBeans( repository.getPattern( objectPattern ) );
	}

	public void updateMBeans( MBeanRepository repository ) {

		Collection<?> objectNames = repository.getObjectNames();
		beans = new ArrayList<MBeanCacheWithCMAttributes>();

		Iterator<?> it = objectNames.iterator();
		while ( it.hasNext() ) {
			ObjectName objectName = (ObjectName) it.next();
			DynamicMBean dynamicMBean = repository.get( objectName );
			try {
				// A bean whose cache cannot be created is logged and left out, so the aggregate
				// then covers fewer beans than match.
				final MBeanCacheWithCMAttributes beanCache = MBeanCacheFactory.getInstance(
				        dynamicMBean );

				beanCache.setObjectName( objectName );
				beanCache.setBeanCacheName( objectName.toString() );
				
				// register in the cache for the Health attribute
				beanCache.registerAttributeForIsolatedCaching( "Health" );
				
				beans.add( beanCache );
				if ( cat.isDebugEnabled() ) {
		            cat.debug( this + ".updateMBeans(): caching Health attribute of"
		                + " [" + objectName + "])" );
				}
			}
			catch ( MBeanException e ) {
				cat.warn( "Error creating bean cache, ", e );
			}
		}
	}

}
