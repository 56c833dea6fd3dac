// Stand-in for the outside SOAP API library: the Axis 1.4 type mappings of the bibus 3 beans
// (RPC/encoded, namespace http://developer.norbevia.com/schemas/bibus/3/). Each class maps to the
// XML type named like the class with its first letter lowered (CAM* names keep their case).
package com.norbevia.developer.schemas.bibus._3;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.encoding.ser.EnumDeserializerFactory;
import org.apache.axis.encoding.ser.EnumSerializerFactory;
import org.apache.axis.encoding.ser.SimpleDeserializerFactory;
import org.apache.axis.encoding.ser.SimpleSerializerFactory;

public final class BibusTypes {
    public static final String NS = "http://developer.norbevia.com/schemas/bibus/3/";

    private static final String[][] TYPES = {
        {"BaseClass", "bean"},
        {"Folder", "bean"},
        {"Report", "bean"},
        {"AgentDefinition", "bean"},
        {"Memo", "bean"},
        {"Session", "bean"},
        {"DataMovementTask", "bean"},
        {"HistoryDetail", "bean"},
        {"HistoryDetailDataMovementService", "bean"},
        {"TokenProp", "bean"},
        {"StringProp", "bean"},
        {"BooleanProp", "bean"},
        {"DateTimeProp", "bean"},
        {"ClassEnumProp", "bean"},
        {"BaseClassArrayProp", "bean"},
        {"SeverityEnumProp", "bean"},
        {"Base64BinaryMIMEProp", "bean"},
        {"OptionArrayProp", "bean"},
        {"UserCapabilityEnumArrayProp", "bean"},
        {"DataMovementServiceSpecificationProp", "bean"},
        {"AsynchSpecification", "bean"},
        {"DataMovementServiceSpecification", "bean"},
        {"AddOptions", "bean"},
        {"QueryOptions", "bean"},
        {"Sort", "bean"},
        {"CAMPassport", "bean"},
        {"CAM", "bean"},
        {"CAMException", "bean"},
        {"Message", "bean"},
        {"ConversationContext", "bean"},
        {"Tracking", "bean"},
        {"EnvironmentVar", "bean"},
        {"HdrSession", "bean"},
        {"RoutingInfo", "bean"},
        {"BiBusHeader", "bean"},
        {"Option", "bean"},
        {"AsynchOptionInt", "bean"},
        {"AsynchOptionBoolean", "bean"},
        {"AsynchOptionEncoding", "bean"},
        {"MonitorOptionBoolean", "bean"},
        {"RunOptionBoolean", "bean"},
        {"DeliveryOptionString", "bean"},
        {"DeliveryOptionAddressSMTPArray", "bean"},
        {"DeliveryOptionMemoPart", "bean"},
        {"AddressSMTP", "bean"},
        {"MemoPart", "bean"},
        {"MemoPartString", "bean"},
        {"MemoPartMIMEAttachment", "bean"},
        {"MemoPartComposite", "bean"},
        {"ParameterValue", "bean"},
        {"ParmValueItem", "bean"},
        {"SimpleParmValueItem", "bean"},
        {"HierarchicalParmValueItem", "bean"},
        {"BoundRangeParmValueItem", "bean"},
        {"UnboundedEndRangeParmValueItem", "bean"},
        {"UnboundedStartRangeParmValueItem", "bean"},
        {"AsynchRequest", "bean"},
        {"AsynchSecondaryRequest", "bean"},
        {"AsynchDetail", "bean"},
        {"AsynchDetailUnstructuredData", "bean"},
        {"AsynchReply", "bean"},
        {"SearchPathSingleObject", "simple"},
        {"SearchPathMultipleObject", "simple"},
        {"XmlEncodedXML", "simple"},
        {"AsynchReplyStatusEnum", "enum"},
        {"AsynchOptionEnum", "enum"},
        {"MonitorOptionEnum", "enum"},
        {"RunOptionEnum", "enum"},
        {"DeliveryOptionEnum", "enum"},
        {"EncodingEnum", "enum"},
        {"SeverityEnum", "enum"},
        {"SmtpContentDispositionEnum", "enum"},
        {"SmtpContentTypeEnum", "enum"},
        {"UserCapabilityEnum", "enum"},
        {"PropEnum", "enum"},
        {"Specification", "simple"},
    };

    private BibusTypes() {
    }

    public static QName qname(String localName) {
        return new QName(NS, localName);
    }

    static String xmlName(String className) {
        if (className.length() > 1 && Character.isUpperCase(className.charAt(1))) {
            return className;
        }
        return Character.toLowerCase(className.charAt(0)) + className.substring(1);
    }

    /** Registers every bean, simple type and enumeration; arrays go as SOAP-encoded arrays. */
    public static void register(Call call) {
        for (int i = 0; i < TYPES.length; i++) {
            Class cls;
            try {
                cls = Class.forName(BibusTypes.class.getPackage().getName() + "." + TYPES[i][0]);
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            QName q = qname(xmlName(TYPES[i][0]));
            if ("bean".equals(TYPES[i][1])) {
                call.registerTypeMapping(cls, q, new BeanSerializerFactory(cls, q), new LenientBeanDeserializerFactory(cls, q));
            } else if ("enum".equals(TYPES[i][1])) {
                call.registerTypeMapping(cls, q, new EnumSerializerFactory(cls, q), new EnumDeserializerFactory(cls, q));
            } else {
                call.registerTypeMapping(cls, q, new SimpleSerializerFactory(cls, q), new SimpleDeserializerFactory(cls, q));
            }
        }
    }
}
