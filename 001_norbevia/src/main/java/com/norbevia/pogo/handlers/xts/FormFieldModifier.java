/*
 * Copies name/value pairs from the handler's formFieldVars configuration element into the form
 * field vars held in the session part of each request's biBus header. compose_impl must run first:
 * it caches that element, and invokeImpl walks its children. When the element is absent, nothing
 * is thrown. The subclasses shown here check isMisconfigured and set a fault instead of calling
 * invokeImpl.
 */
package com.norbevia.pogo.handlers.xts;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.pdk.common.FormFieldVars;
import com.norbevia.pogo.util.PogoLogger;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * Handler that adds the formFieldVars specified in the configuration.
 * <p>
 * The configuration is as follows:
 * <code>
 * &lt;config&gt;
 *   &lt;formFieldVars&gt;
 *     &lt;var&gt;&lt;name&gt;n&lt;/name&gt;&lt;value&gt;v&lt;/value&gt;&lt;/var&gt;
 *     &lt;var&gt;&lt;name&gt;n&lt;/name&gt;&lt;value&gt;v&lt;/value&gt;&lt;/var&gt;
 *     ...
 *   &lt;/formFieldVars&gt;
 * &lt;/config&gt;
 * </code>
 *
 */
public class FormFieldModifier
    extends BasicHandler
{
    private final PogoLogger log;
    /**
     * Set by compose_impl. It is null when the configuration has no formFieldVars child, which is
     * exactly what isMisconfigured reports.
     */
    private Element configFormFieldVars;

    public FormFieldModifier(PogoLogger log) {
	super(log.getNativeLogger());
	this.log = log;
    }

    public void compose_impl(PogoEngine engine)throws PogoException
    {
        this.configFormFieldVars = this.getConfig().element("formFieldVars");
	// A missing element is only logged, so composition goes on and callers must check
	// isMisconfigured before invoking.
	if (this.isMisconfigured()) {
	    log.error("missing required configuration element: formFieldVars");
	}
    }

    protected boolean isMisconfigured() { return (this.configFormFieldVars == null); }

    public void invokeImpl(MessageContext mc)throws PogoException
    {
	BIBusEnvelope envelope = (BIBusEnvelope)mc.getProperty("request.envelope");
        this.addFormFieldVars(envelope);
    }
    
    private void addFormFieldVars(Envelope envelope){
	// Each child element counts as one var whatever its own name, and vars are added in
	// configuration order.
	for (Iterator<Element> it = this.configFormFieldVars.elementIterator(); it.hasNext();){
	    Element eVar = it.next();
	    this.addFormFieldVar(envelope, eVar);
	}
    }

    private void addFormFieldVar(Envelope envelope, Element var){
	// elementText yields null for a missing child, so a var lacking name or value passes null
	// through to addFormField.
	this.addFormFieldVar(envelope, var.elementText("name"), var.elementText("value"));
    }

    private void addFormFieldVar(Envelope envelope, String name, String value){
	FormFieldVars formFieldVars = envelope.
	    getBiBusHeader().getHdrSession().getFormFieldVars();
	log.debug("adding formfield var: ", name, ", ", value);
        formFieldVars.addFormField(name, value, null);
    }
}
