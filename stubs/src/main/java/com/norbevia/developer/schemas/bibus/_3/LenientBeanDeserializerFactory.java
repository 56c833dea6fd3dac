// Stand-in for the outside SOAP API library: bean deserializers for the bibus 3 beans that skip
// child elements the stand-in beans do not carry (they hold only the members the code calls).
package com.norbevia.developer.schemas.bibus._3;

import javax.xml.namespace.QName;

import org.apache.axis.encoding.DeserializationContext;
import org.apache.axis.encoding.Deserializer;
import org.apache.axis.encoding.ser.BeanDeserializer;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.message.SOAPHandler;
import org.apache.axis.utils.JavaUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LenientBeanDeserializerFactory extends BeanDeserializerFactory {

    public LenientBeanDeserializerFactory(Class javaType, QName xmlType) {
        super(javaType, xmlType);
    }

    protected Deserializer getGeneralPurpose(String mechanismType) {
        return new Lenient(javaType, xmlType, typeDesc, propertyMap);
    }

    static class Lenient extends BeanDeserializer {
        Lenient(Class javaType, QName xmlType, org.apache.axis.description.TypeDesc typeDesc, java.util.Map propertyMap) {
            super(javaType, xmlType, typeDesc, propertyMap);
        }

        public SOAPHandler onStartChild(String namespace, String localName, String prefix, Attributes attributes,
                DeserializationContext context) throws SAXException {
            if (propertyMap.get(localName) == null && propertyMap.get(JavaUtils.xmlNameToJava(localName)) == null) {
                return new SOAPHandler();
            }
            return super.onStartChild(namespace, localName, prefix, attributes, context);
        }
    }
}
