package com.norbevia.pogo.services.attributes;

import org.dom4j.Element;

/**
 * One <attributes><attribute> entry of a service file: the name of a configuration attribute the
 * service reads. An attribute is local (read from the dispatcher's own configuration object)
 * unless the element says global="true" (read from the global configuration).
 */
public class ServiceAttribute
{
    private final String value;
    private final boolean local;

    public ServiceAttribute(Element attribute)
    {
        value = attribute.getTextTrim();
        local = !"true".equalsIgnoreCase(attribute.attributeValue("global"));
    }

    public String getValue()
    {
        return value;
    }

    public boolean isLocal()
    {
        return local;
    }
}
