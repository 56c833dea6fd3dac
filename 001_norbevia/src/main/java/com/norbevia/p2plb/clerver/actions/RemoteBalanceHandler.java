/*
 * Handler that turns its service configuration into BalancingParameters and publishes the name,
 * forwarding parameters and SOAP actions as a JMX MBean named from the service name and
 * "loadBalancing". Registration is skipped when KUBERNETES_MODE is set. contextualize must run
 * before initialize, because registration uses serviceName. invokeImpl does nothing with messages,
 * so the handler's role is only to expose these values for remote reading.
 */
package com.norbevia.p2plb.clerver.actions;

import com.norbevia.pogo.monitoring.jmx.PogoMBeanServer;
import com.norbevia.pogo.monitoring.jmx.utils.MBeanUtils;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;

public class RemoteBalanceHandler extends BasicHandler implements RemoteBalanceHandlerMBean
{
	private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(RemoteBalanceHandler.class.getName());
	
	private String serviceName;
	private ForwardingParams forwardingParams;
	private String[] soapActions;
    /**
     * Read once at class load; Boolean.parseBoolean is true only for "true" in any case, so an
     * unset variable leaves registration enabled.
     */
    private static boolean kubernetesMode = Boolean.parseBoolean(System.getenv("KUBERNETES_MODE"));

	public RemoteBalanceHandler()
	{
		super(cat);
	}

    @Override
    public void contextualize(Element config) throws PogoException
    {
        super.contextualize(config);
        
        // The config must contain a service child element, which is parsed as in the XML
        // constructor of BalancingParameters.
        BalancingParameters balancingParameters = new BalancingParameters(config.element("service"));
        this.serviceName = balancingParameters.getServiceName();
        this.forwardingParams = balancingParameters.getForwardingParams();
        this.soapActions = balancingParameters.getSoapActions();
    }
    
    @Override
    public void initialize()
    {
        if(!kubernetesMode)
        {
            try
            {
                MBeanServer beanServer = getMBeanServer();
                beanServer.registerMBean(this, MBeanUtils.getObjectName(this.serviceName, "loadBalancing" ));
            }
            catch(JMException e)
            {
                // A failed registration is only logged, and the handler stays installed.
                cat.warn("Unable to register load balancing MBean for service = " + this.serviceName );
            }
        } else
        {
            cat.warn("Load Balancing disabled, not registering load balancing MBean for service = " + this.serviceName );
        }
    }
    
    MBeanServer getMBeanServer()
    {
        return PogoMBeanServer.getInstance().getServer();
    }

	@Override
	public void invokeImpl(MessageContext mc) throws PogoException
	{
	}

    @Override
    public CompositeData getForwardingParams() throws OpenDataException
    {
        // Converts the parameters to open-type data for JMX clients; a conversion failure reaches
        // the caller as OpenDataException.
        return forwardingParams.getComposite();
    }

    public String getServiceName()
    {
        return this.serviceName;
    }
     
    @Override
    public String[] getSoapActions()
    {
        // Returns a copy, so a caller cannot alter the handler's own array.
        return this.soapActions.clone();
    }
}
