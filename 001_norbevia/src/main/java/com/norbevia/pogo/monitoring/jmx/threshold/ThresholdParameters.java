/*
 * Holds eight threshold settings (four threshold values, each with an exclusive flag) and uses
 * them to grade a metric value as POOR, AVERAGE or GOOD. Instances are built either from string
 * arguments or from the uri/value items of a bus XML `properties` element (via `create`), and
 * every constructor ends in `verifyParameters`, which enforces a descending order. The same
 * settings can be written back to XML with
 * `addSystemMetricThresholds`/`addSystemMetricProperties`, and exposed to JMX as a lazily built,
 * cached map and `CompositeData`. `check` records which threshold it crossed, so
 * `getCrossedThreshold` reflects the most recent non-GOOD result.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import com.norbevia.pogo.bibus.BIBusCommand;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.InvalidAttributeValueException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Threshold parameters container Class. To allow this class to be sent over JMX, this
 * class provides CompositeData to support JMX OpenMBean:
 * <ul>
 * <li>public static CompositeType getType()</li>
 * <li>public Map&lt;String,Object&gt; getMapping()</li>
 * <li>public CompositeData getCompositeData()</li>
 * </ul>
 * The mapping holds the parameter name/value pairs, with threshold values
 * converted to strings.
 */
public class ThresholdParameters
{
    // Constants
    static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(ThresholdParameters.class.getName());

    // Parameters
    // parameters participating in the composite
    final ThresholdComparable higherSidePoor;
    /**
     * Each flag pairs with the threshold declared just above it; when true, a value exactly equal
     * to that threshold does not count as crossing it.
     */
    final boolean higherSidePoorExclusiveFlag;
    final ThresholdComparable higherSideAverage;
    final boolean higherSideAverageExclusiveFlag;
    final ThresholdComparable lowerSideAverage;
    final boolean lowerSideAverageExclusiveFlag;
    final ThresholdComparable lowerSidePoor;
    final boolean lowerSidePoorExclusiveFlag;

    /**
     * Item names used as keys of the JMX mapping and of the composite type; they must match the
     * entries of `typeNames` exactly or `CompositeDataSupport` rejects the mapping.
     */
    static final String HIGHER_SIDE_POOR =
            "higherSidePoor";
    static final String HIGHER_SIDE_POOR_EXCLUSIVE_FLAG =
            "higherSidePoorExclusiveFlag";
    static final String HIGHER_SIDE_AVERAGE =
            "higherSideAverage";
    static final String HIGHER_SIDE_AVERAGE_EXCLUSIVE_FLAG =
            "higherSideAverageExclusiveFlag";
    static final String LOWER_SIDE_AVERAGE =
            "lowerSideAverage";
    static final String LOWER_SIDE_AVERAGE_EXCLUSIVE_FLAG =
            "lowerSideAverageExclusiveFlag";
    static final String LOWER_SIDE_POOR =
            "lowerSidePoor";
    static final String LOWER_SIDE_POOR_EXCLUSIVE_FLAG =
            "lowerSidePoorExclusiveFlag";
    
    /**
     * Suffixes for the XML property URIs; these use "upperSide" where the JMX names use
     * "higherSide", so the two naming schemes are not interchangeable.
     */
    private static final String LOWER_SIDE_AVERAGE_THRESHOLD = "lowerSideAverageThreshold";
    private static final String LOWER_SIDE_AVERAGE_THRESHOLD_EXCLUSIVE = "lowerSideAverageThresholdExclusive";
    private static final String LOWER_SIDE_POOR_THRESHOLD = "lowerSidePoorThreshold";
    private static final String LOWER_SIDE_POOR_THRESHOLD_EXCLUSIVE = "lowerSidePoorThresholdExclusive";
    private static final String UPPER_SIDE_AVERAGE_THRESHOLD = "upperSideAverageThreshold";
    private static final String UPPER_SIDE_AVERAGE_THRESHOLD_EXCLUSIVE = "upperSideAverageThresholdExclusive";
    private static final String UPPER_SIDE_POOR_THRESHOLD = "upperSidePoorThreshold";
    private static final String UPPER_SIDE_POOR_THRESHOLD_EXCLUSIVE = "upperSidePoorThresholdExclusive";
    
    /**
     * Each full property URI is this prefix plus a suffix, e.g. the higher-side poor threshold
     * travels under the prefix followed by "upperSidePoorThreshold"; `create` and the map
     * constructor look values up by these full strings.
     */
    private static final String SYSTEM_METRIC_THRESHOLDS_PROPERTY_ENUM = "http://developer.norbevia.com/ceba/constants/systemMetricThresholdsPropertyEnum#";
    private static final String ENUM_LOWERSIDEAVERAGE          = SYSTEM_METRIC_THRESHOLDS_PROPERTY_ENUM + LOWER_SIDE_AVERAGE_THRESHOLD;
    private static final String ENUM_LOWERSIDEAVERAGEEXCLUSIVE = SYSTEM_METRIC_THRESHOLDS_PROPERTY_ENUM + LOWER_SIDE_AVERAGE_THRESHOLD_EXCLUSIVE;
    private static final String ENUM_LOWERSIDEPOOR             = SYSTEM_METRIC_THRESHOLDS_PROPERTY_ENUM + LOWER_SIDE_POOR_THRESHOLD;
    private static final String ENUM_LOWERSIDEPOOREXCLUSIVE    = SYSTEM_METRIC_THRESHOLDS_PROPERTY_ENUM + LOWER_SIDE_POOR_THRESHOLD_EXCLUSIVE;
    private static final String ENUM_HIGHERSIDEAVERAGE         = SYSTEM_METRIC_THRESHOLDS_PROPERTY_ENUM + UPPER_SIDE_AVERAGE_THRESHOLD;
    private static final String ENUM_HIGHERSIDEAVERAGEEXCLUSIVE= SYSTEM_METRIC_THRESHOLDS_PROPERTY_ENUM + UPPER_SIDE_AVERAGE_THRESHOLD_EXCLUSIVE;
    private static final String ENUM_HIGHERSIDEPOOR            = SYSTEM_METRIC_THRESHOLDS_PROPERTY_ENUM + UPPER_SIDE_POOR_THRESHOLD;
    private static final String ENUM_HIGHERSIDEPOOREXCLUSIVE   = SYSTEM_METRIC_THRESHOLDS_PROPERTY_ENUM + UPPER_SIDE_POOR_THRESHOLD_EXCLUSIVE;
    
    private static final String PROPERTIES = "properties";
    private static final String ITEM = "item";
    private static final String URI = "uri";
    private static final String VALUE = "value";

    /**
     * Qualified element name in the bus namespace for the wrapper element written by
     * `addSystemMetricThresholds`.
     */
    private static final QName BUS_SYSTEMMETRICTHRESHOLDS = new QName( "systemMetricThresholds", BIBusCommand.BUS_NAMESPACE );
    
    /**
     * Prefix for the metric identifier written into the `systemMetric` element; the metric name is
     * appended as given.
     */
    private static final String SYSTEM_METRIC_ENUM = "http://developer.norbevia.com/ceba/constants/systemMetricEnum#";
    
    
    /**
     * Item names of the composite type; `typeNames`, `typeDescs` and `typeTypes` are parallel
     * arrays, so reordering one without the others mismatches names and types.
     */
    protected static String[] typeNames = {
        HIGHER_SIDE_POOR,
        HIGHER_SIDE_POOR_EXCLUSIVE_FLAG,
        HIGHER_SIDE_AVERAGE,
        HIGHER_SIDE_AVERAGE_EXCLUSIVE_FLAG,
        LOWER_SIDE_AVERAGE,
        LOWER_SIDE_AVERAGE_EXCLUSIVE_FLAG,
        LOWER_SIDE_POOR,
        LOWER_SIDE_POOR_EXCLUSIVE_FLAG
    };
    /**
     * Descriptions simply reuse the item names.
     */
    private static String[] typeDescs = {
        HIGHER_SIDE_POOR,
        HIGHER_SIDE_POOR_EXCLUSIVE_FLAG,
        HIGHER_SIDE_AVERAGE,
        HIGHER_SIDE_AVERAGE_EXCLUSIVE_FLAG,
        LOWER_SIDE_AVERAGE,
        LOWER_SIDE_AVERAGE_EXCLUSIVE_FLAG,
        LOWER_SIDE_POOR,
        LOWER_SIDE_POOR_EXCLUSIVE_FLAG
    };
    /**
     * Thresholds are carried as STRING (their `toString`, or "" when unset) and flags as BOOLEAN,
     * matching the values `getMapping` puts in.
     */
    private static OpenType[] typeTypes = {
        SimpleType.STRING,
        SimpleType.BOOLEAN,
        SimpleType.STRING,
        SimpleType.BOOLEAN,
        SimpleType.STRING,
        SimpleType.BOOLEAN,
        SimpleType.STRING,
        SimpleType.BOOLEAN,
    };
    /**
     * Built once by `getCompositeData` from `getMapping`; the threshold fields are final, so the
     * cached copy never goes stale.
     */
    private CompositeDataSupport compositeData;
    /**
     * Set after a failed build so later calls return null at once instead of retrying.
     */
    private boolean badCompositeData = false;
    /**
     * Lazily filled by `getMapping` and then returned as the same instance on every call.
     */
    private HashMap<String,Object> mapping;
    /**
     * Written by `check` only when it returns POOR or AVERAGE; a GOOD result leaves the previous
     * value in place.
     */
    private ThresholdComparable crossedThreshold;
    
    /**
     * Shared by all instances; stays null if construction in the static block fails.
     */
    private static CompositeType type;
    
    static {
        try {
            // Builds the composite type from the three parallel arrays; an `OpenDataException`
            // here is only logged, so `getType` would then return null.
            type = new CompositeType("Thresholds",
                                     "thresholds",
                                     typeNames,
                                     typeDescs,
                                     typeTypes);
        } catch (OpenDataException e) {
            cat.error("catch",e);
        }
    }

    /**
     * Empty or null threshold strings become "unset" thresholds; the ordering check runs last, so
     * an out-of-order set of arguments throws after all fields are assigned.
     */
    public ThresholdParameters(
            String higherSidePoor,
            boolean higherSidePoorExclusiveFlag,
            String higherSideAverage,
            boolean higherSideAverageExclusiveFlag,
            String lowerSideAverage,
            boolean lowerSideAverageExclusiveFlag,
            String lowerSidePoor,
            boolean lowerSidePoorExclusiveFlag)
                throws InvalidAttributeValueException
    {
        // Assignments go through `convertToComparable`, so "" and null are treated alike as no
        // threshold.
        this.higherSidePoor = convertToComparable(higherSidePoor);
        this.higherSidePoorExclusiveFlag = higherSidePoorExclusiveFlag;
        this.higherSideAverage = convertToComparable(higherSideAverage);
        this.higherSideAverageExclusiveFlag = higherSideAverageExclusiveFlag;
        this.lowerSideAverage = convertToComparable(lowerSideAverage);
        this.lowerSideAverageExclusiveFlag = lowerSideAverageExclusiveFlag;
        this.lowerSidePoor = convertToComparable(lowerSidePoor);
        this.lowerSidePoorExclusiveFlag = lowerSidePoorExclusiveFlag;
        verifyParameters();
    }
    
    /**
     * Alternate constructor using hash map
     * @param parameterMap
     * @throws InvalidAttributeValueException
     */
    public ThresholdParameters(HashMap<String,String> parameterMap)
                throws InvalidAttributeValueException
    {
        // Only the higher-side poor key must be present among the thresholds; a present but empty
        // value still yields a null threshold through `convertToComparable`.
        higherSidePoor = 
            getComparableParameter(parameterMap, ENUM_HIGHERSIDEPOOR);
        // All four flag keys are required; a missing one throws `InvalidAttributeValueException`
        // naming the full URI key.
        higherSidePoorExclusiveFlag = 
            getBooleanParameter(parameterMap, ENUM_HIGHERSIDEPOOREXCLUSIVE);
        // The remaining thresholds are optional: a missing key gives null, which
        // `convertToComparable` maps to no threshold.
        higherSideAverage =
            convertToComparable(parameterMap.get(ENUM_HIGHERSIDEAVERAGE)); // might be null!
        higherSideAverageExclusiveFlag = 
            getBooleanParameter(parameterMap, ENUM_HIGHERSIDEAVERAGEEXCLUSIVE);
        lowerSideAverage =
            convertToComparable(parameterMap.get(ENUM_LOWERSIDEAVERAGE)); // might be null!
        lowerSideAverageExclusiveFlag = 
            getBooleanParameter(parameterMap, ENUM_LOWERSIDEAVERAGEEXCLUSIVE);
        lowerSidePoor = convertToComparable(parameterMap.get(ENUM_LOWERSIDEPOOR)); // might be null!
        lowerSidePoorExclusiveFlag = 
            getBooleanParameter(parameterMap, ENUM_LOWERSIDEPOOREXCLUSIVE);
        // Same descending-order check as the string constructor.
        verifyParameters();
    }
    
    /**
     * Throws when the key is absent; a present value goes through `convertToComparable`, so ""
     * still returns null.
     */
    private ThresholdComparable getComparableParameter(HashMap<String,String> parameterMap,
                                               String parameter)
                throws InvalidAttributeValueException
    {
        Object parameterValue = parameterMap.get(parameter);
        if (parameterValue == null)
            throw new InvalidAttributeValueException("Missing parameter: " + parameter);
        return convertToComparable((String) parameterValue);
    }
    
    /**
     * Presence is required, but the text itself is parsed by `Boolean.valueOf`: "true" in any
     * letter case gives true and every other string gives false, with no error.
     */
    private boolean getBooleanParameter(HashMap<String,String> parameterMap,
                                        String parameter)
            throws InvalidAttributeValueException
    {
        Object parameterValue = parameterMap.get(parameter);
        if (parameterValue == null)
            throw new InvalidAttributeValueException("Missing parameter: " + parameter);
        return Boolean.valueOf((String) parameterValue);
    }
    
    /**
     * Requires the set thresholds, taken in the order higher poor, higher average, lower average,
     * lower poor, to be non-increasing; unset (null) entries are skipped, and equal neighbours
     * pass.
     */
    private void verifyParameters() throws InvalidAttributeValueException {
        ThresholdComparable checked = null;
        ThresholdComparable[] list = {
                higherSidePoor,
                higherSideAverage,
                lowerSideAverage,
                lowerSidePoor
            };
        for (int i = 0; i < list.length; i++) {
            ThresholdComparable next = list[i];
            // Leading nulls are passed over here because `checked` stays null until the first set
            // threshold; later nulls are skipped by the branch below, so comparison is always
            // between consecutive set thresholds. Example: 90, null, 20, 10 compares 90 with 20,
            // then 20 with 10, and passes.
            if (checked == null) {
                checked = next;
            } else if (next == null) {
                continue;
            } else {
                // A later (lower-ranked) threshold larger than the previous one fails, e.g. higher
                // poor 90 followed by higher average 95 throws "Parameters are out of order".
                if (checked.compareTo(next) < 0) {
                    throw new InvalidAttributeValueException("Parameters are out of order");
                }
                checked = next;
            }
        }
    }

    /**
     * Get composite data. This preferred over separate get methods because it allows for
     * simple display of the entire threshold structure in a JMX console. For example, a
     * JMX console may only call 'get' or 'set' methods on a JMX MBean property.
     * 
     * @return a Composite Data copy of the contents in this
     */
    public CompositeData getCompositeData() {
        // A failed build is sticky: once `badCompositeData` is set, every later call returns null.
        if (badCompositeData) return null;
        if (compositeData == null) {
            try {
                // Not synchronized itself, but `getMapping` is, so concurrent first calls may each
                // build a `CompositeDataSupport` from the same map and the last one assigned is
                // kept.
                compositeData = new CompositeDataSupport(type, getMapping());
            } catch (OpenDataException e) {
                badCompositeData = true;
                return null;
            }
        }
        return compositeData;
    }
    
    /**
     * Returns the threshold parameters as name/value pairs.
     * @return A mapping containing threshold parameters
     */
    public synchronized Map<String,Object> getMapping() {
        // Built once; unset thresholds appear as "" and flags are autoboxed to `Boolean`, matching
        // the STRING/BOOLEAN item types.
        if (mapping == null) {
            mapping = new HashMap<String,Object>();
            mapping.put(HIGHER_SIDE_POOR , getString(higherSidePoor));
            mapping.put(HIGHER_SIDE_POOR_EXCLUSIVE_FLAG , higherSidePoorExclusiveFlag);
            mapping.put(HIGHER_SIDE_AVERAGE , getString(higherSideAverage));
            mapping.put(HIGHER_SIDE_AVERAGE_EXCLUSIVE_FLAG , higherSideAverageExclusiveFlag);
            mapping.put(LOWER_SIDE_AVERAGE , getString(lowerSideAverage));
            mapping.put(LOWER_SIDE_AVERAGE_EXCLUSIVE_FLAG , lowerSideAverageExclusiveFlag);
            mapping.put(LOWER_SIDE_POOR , getString(lowerSidePoor));
            mapping.put(LOWER_SIDE_POOR_EXCLUSIVE_FLAG , lowerSidePoorExclusiveFlag);
        }
        return mapping;
    }

    
    /**
     * Maps an unset threshold to "", which `convertToComparable` turns back into null, so the
     * empty string round-trips as "no threshold".
     */
    private String getString(ThresholdComparable value) {
        if (value == null)
            return "";
        return value.toString();
    }
    
    /**
     * Treats null and "" the same so that callers and the XML format can express an unset
     * threshold either way; any other text goes to
     * `ThresholdComparable.createThresholdComparable`.
     */
    protected ThresholdComparable convertToComparable(String value) {
        if (value == null || value.equals("")) 
            return null;
        return ThresholdComparable.createThresholdComparable(value);
    }
    
    /**
     * Returns a threshold condition based on the value compared to the parameters. This
     * implementation checks against each threshold in succession. This comparison can be
     * over-ridden to perform more intelligent checks when there are multiple thresholds. Such
     * an implementation looks across the threshold values in order to perform a more accurate
     * check.
     * 
     * @param newValue new value being checked
     * @return the health of the newValue
     */
    public ThresholdHealth check(ThresholdComparable newValue) {
        // Checks run in a fixed priority: higher poor, lower poor, higher average, lower average,
        // and the first match wins, so POOR beats AVERAGE. Example with higher poor 90 (not
        // exclusive) and higher average 70: a value of 90 compares equal to 90 and returns POOR;
        // with the poor flag set to exclusive, 90 skips that test and then exceeds 70, giving
        // AVERAGE. `newValue` is compared against every set threshold, so it must be non-null
        // whenever any threshold is set.
        if (higherSidePoor != null) {
            int poor = newValue.compareTo(higherSidePoor);
            if (poor > 0 || poor == 0 && ! higherSidePoorExclusiveFlag) {
                crossedThreshold = higherSidePoor;
                return ThresholdHealth.POOR;
            }
        }
        // Lower-side tests mirror the higher side: a value below the threshold, or equal to it
        // when not exclusive, crosses it.
        if (lowerSidePoor != null) {
            int poor = newValue.compareTo(lowerSidePoor);
            if (poor < 0  || poor == 0 && ! lowerSidePoorExclusiveFlag) {
                crossedThreshold = lowerSidePoor;
                return ThresholdHealth.POOR;
            }
        }
        if (higherSideAverage != null) {
            int average = newValue.compareTo(higherSideAverage);
            if (average > 0  || average == 0 && ! higherSideAverageExclusiveFlag) {
                crossedThreshold = higherSideAverage;
                return ThresholdHealth.AVERAGE;
            }
        }
        if (lowerSideAverage != null) {
            int average = newValue.compareTo(lowerSideAverage);
            if (average < 0  || average == 0 && ! lowerSideAverageExclusiveFlag) {
                crossedThreshold = lowerSideAverage;
                return ThresholdHealth.AVERAGE;
            }
        }
        // if we get here, it's good
        return ThresholdHealth.GOOD;
    }
    
    /**
     * Returns the threshold matched by the latest `check` that returned POOR or AVERAGE, or null
     * if no such check has happened yet.
     */
    public ThresholdComparable getCrossedThreshold() {
        return crossedThreshold;
    }
    
    /**
     * Wraps the properties and metric name in a `systemMetricThresholds` element in the bus
     * namespace, typed via `xsi:type` so the receiver can decode it.
     */
    public void addSystemMetricThresholds(Element element, String metricName) {
        Element metricElement = element.addElement(BUS_SYSTEMMETRICTHRESHOLDS);
        metricElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() +":systemMetricThresholds");
        addSystemMetricProperties(metricElement, metricName);
    }
    
    /**
     * Writes the threshold properties first and then a `systemMetric` child whose value is the
     * metric enum prefix followed by `metricName`.
     */
    public void addSystemMetricProperties(Element metricElement, String metricName) {
        addSystemMetricProperties(metricElement);
        Element systemMetricElement = metricElement.addElement("systemMetric");
        systemMetricElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() +":anyURIProp");
        Element valueElement = systemMetricElement.addElement(VALUE);
        valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        valueElement.setText(SYSTEM_METRIC_ENUM + metricName);
    }
    
    /**
     * Emits a SOAP-encoded array of `uriValue` items, two per threshold (value then flag), in the
     * order lower average, lower poor, higher average, higher poor, giving eight items in all;
     * `create` reads them back by URI, so the order does not matter when parsing.
     */
    public void addSystemMetricProperties(Element systemMetricThresholdsElement) {
        Element propertiesElement = systemMetricThresholdsElement.addElement(PROPERTIES);
        propertiesElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":uriValueArrayProp");
        Element valueArrayElement = propertiesElement.addElement(VALUE);
        valueArrayElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        valueArrayElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":uriValue[]");
        addThresholdToElement(valueArrayElement, 
                ENUM_LOWERSIDEAVERAGE, 
                ENUM_LOWERSIDEAVERAGEEXCLUSIVE, 
                lowerSideAverage, 
                lowerSideAverageExclusiveFlag);
        addThresholdToElement(valueArrayElement, 
                ENUM_LOWERSIDEPOOR, 
                ENUM_LOWERSIDEPOOREXCLUSIVE, 
                lowerSidePoor, 
                lowerSidePoorExclusiveFlag);
        addThresholdToElement(valueArrayElement, 
                ENUM_HIGHERSIDEAVERAGE, 
                ENUM_HIGHERSIDEAVERAGEEXCLUSIVE, 
                higherSideAverage, 
                higherSideAverageExclusiveFlag);
        addThresholdToElement(valueArrayElement, 
                ENUM_HIGHERSIDEPOOR, 
                ENUM_HIGHERSIDEPOOREXCLUSIVE, 
                higherSidePoor, 
                higherSidePoorExclusiveFlag);
    }
    
    /**
     * An unset threshold is written as an empty value rather than left out, so the required keys
     * are still present when the same XML is fed to `create`.
     */
    private void addThresholdToElement(Element valueArrayElement, String thresholdName, String thresholdFlagName, ThresholdComparable value, boolean exclusiveFlag) {
        String valueStr = "";
        if (value != null)
            valueStr = value.toString();
        addUriValue(valueArrayElement, thresholdName, valueStr);
        addUriValue(valueArrayElement, thresholdFlagName, Boolean.toString(exclusiveFlag));
    }

    /**
     * Each item carries a `uri` child with the property URI and a `value` child with its text,
     * both typed as xsd string.
     */
    private void addUriValue(Element valueArrayElement, String name, String value) {
        Element itemElement = valueArrayElement.addElement(ITEM);
        itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":uriValue");
        Element uriElement = itemElement.addElement(URI);
        uriElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        uriElement.setText(name);
        Element valueElement = itemElement.addElement(VALUE);
        valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        valueElement.setText(value);
    }

    /**
     * Requests the `properties` attribute in a content manager query, which is the element
     * `create` later parses.
     */
    public static void addThresholdsToQuery(ContentManagerQueryCommand query) {
        query.addQueryPropertyName(PROPERTIES);
    }
    
    /**
     * Expects `fromElement` to contain `properties/value`, with each child of `value` being an
     * item that has `uri` and `value` children; every item is loaded into the map regardless of
     * its element name, and the map constructor then validates presence and order.
     */
    public static ThresholdParameters create(Element fromElement) throws InvalidAttributeValueException {
        HashMap<String,String> parameterMap = new HashMap<String,String>();
        Element propertiesElement = fromElement.element(PROPERTIES);
        Element valueElement = propertiesElement.element(VALUE);
        List<?> itemList = valueElement.elements();
        Iterator<?> iter = itemList.iterator();
        while (iter.hasNext()) {
            Element itemElement = (Element) iter.next();
            addUriValue(parameterMap, itemElement);
        }
        return new ThresholdParameters(parameterMap);
    }

    /**
     * Text is trimmed before storing; if two items share a URI, the later one overwrites the
     * earlier.
     */
    private static void addUriValue(HashMap<String,String> parameterMap, Element itemElement) {
        String uri = itemElement.element(URI).getTextTrim();
        String value = itemElement.element(VALUE).getTextTrim();
        parameterMap.put(uri, value);
    }
    
    @Override
    public String toString() {
        // Unset thresholds print as "null" here, unlike the "" used in the mapping and XML.
        StringBuffer buf = new StringBuffer("Parameters: ");
        buf.append(" hsp= ").append(higherSidePoor);
        buf.append(" hspe= ").append(higherSidePoorExclusiveFlag);
        buf.append(" hsa= ").append(higherSideAverage);
        buf.append(" hsae= ").append(higherSideAverageExclusiveFlag);
        buf.append(" lsa= ").append(lowerSideAverage);
        buf.append(" lsae= ").append(lowerSideAverageExclusiveFlag);
        buf.append(" lsp= ").append(lowerSidePoor);
        buf.append(" lspe= ").append(lowerSidePoorExclusiveFlag);
        return buf.toString();
    }
    
    /**
     * Get type
     * @return the composite type describing the threshold parameters
     */
    public static CompositeType getType() {
        // Null if the static block failed to build the type.
        return type;
    }
    
    @Override
    public boolean equals(Object obj) {
        // Two instances are equal when all four thresholds match by `equals` (two unset thresholds
        // count as equal) and all four flags match; the cached map, composite data and crossed
        // threshold are not compared.
        if (obj instanceof ThresholdParameters) {
            ThresholdParameters other = (ThresholdParameters) obj;
            return  equalsOrNull(higherSidePoor, other.higherSidePoor) &&
                    higherSidePoorExclusiveFlag == other.higherSidePoorExclusiveFlag &&
                    equalsOrNull(higherSideAverage, other.higherSideAverage) &&
                    higherSideAverageExclusiveFlag == other.higherSideAverageExclusiveFlag &&
                    equalsOrNull(lowerSideAverage, other.lowerSideAverage) &&
                    lowerSideAverageExclusiveFlag == other.lowerSideAverageExclusiveFlag &&
                    equalsOrNull(lowerSidePoor, other.lowerSidePoor) &&
                    lowerSidePoorExclusiveFlag == other.lowerSidePoorExclusiveFlag;
        }
        return false;
    }
    
    /**
     * Null-aware equality: both null is equal, exactly one null is unequal, otherwise
     * `ThresholdComparable.equals` decides.
     */
    private boolean equalsOrNull(ThresholdComparable parameter1,
                                 ThresholdComparable parameter2)
    {
        if (parameter1 == null && parameter2 == null) 
            return true;
        if (parameter1 != null && parameter2 != null && parameter1.equals(parameter2)) 
            return true;
        return false;
    }
    
    @Override
    public int hashCode() {
        // Hashes only whether each threshold is set and its flag, which equal objects always share.
        return Arrays.hashCode(new boolean[] {
                higherSidePoor == null, higherSidePoorExclusiveFlag,
                higherSideAverage == null, higherSideAverageExclusiveFlag,
                lowerSideAverage == null, lowerSideAverageExclusiveFlag,
                lowerSidePoor == null, lowerSidePoorExclusiveFlag });
    }
    
    /**
     * Unlike `getString`, there is no "" fallback here, so each of these threshold getters must
     * only be called when the corresponding threshold is set.
     */
    String getHigherSidePoor() {
        return higherSidePoor.toString();
    }

    boolean isHigherSidePoorExclusiveFlag() {
        return higherSidePoorExclusiveFlag;
    }

    String getHigherSideAverage() {
        return higherSideAverage.toString();
    }

    boolean isHigherSideAverageExclusiveFlag() {
        return higherSideAverageExclusiveFlag;
    }

    String getLowerSideAverage() {
        return lowerSideAverage.toString();
    }

    boolean isLowerSideAverageExclusiveFlag() {
        return lowerSideAverageExclusiveFlag;
    }

    String getLowerSidePoor() {
        return lowerSidePoor.toString();
    }

    boolean isLowerSidePoorExclusiveFlag() {
        return lowerSidePoorExclusiveFlag;
    }
}
