/*
 * Tests AdvancedSettingsConfigurationChange against a fake configuration. Each test parses an XML
 * string into a dom4j element and stores it under "advancedSettings" in the fake ICCL
 * configuration. It then calls check on a fresh change instance and asserts either on what check
 * returns or on the limit read back afterwards.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.pogo.contentmanager.coordinator.test.FakeConfiguration;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.reportservice.test.FakeICCLConfiguration;

import junit.framework.TestCase;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class AdvancedSettingsConfigurationChangeTest  extends TestCase
{
   /**
    * The inner settings document is escaped as text inside the value element, so it is carried as
    * a string rather than as child elements.
    */
   private String advancedSettingString = "<crn:value xmlns:crn=\"http://developer.norbevia.com/schemas/crconfig/1/\"" +
   " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
   " xsi:type=\"xsd:string\">" +
   "    <value xsi:type=\"xsd:string\" xml:space=\"preserve\">" +
   "&lt;settings&gt;&lt;setting name=&quot;sdf&quot;&gt;" +
   "ttttt&lt;/setting&gt;&lt;/settings&gt;" +
   "</value>" +
   "    </crn:value>";


    public void testCheck() throws DocumentException
    {
        Configuration configuration = new FakeConfiguration();

        FakeICCLConfiguration icclconfiguration =
                (FakeICCLConfiguration) configuration.getICCLConfiguration();

        Element xmlValue = getAdvancedSettingElement(advancedSettingString);

        // The element must be stored before check runs, because check receives only the
        // configuration that holds it.
        icclconfiguration.setValueElement("advancedSettings", xmlValue);

        AdvancedSettingsConfigurationChange change =
                        new AdvancedSettingsConfigurationChange();

        // The first check on a new instance is expected to report a change.
        boolean check = change.check(configuration);
        assertEquals("ASCC#01", true, check);

        // The same instance is checked against the unchanged configuration, and false is expected,
        // so the instance keeps what it saw on the first call.
        check = change.check(configuration);
        assertEquals("ASCC#02", false, check);

    }

    /**
     * Malformed input makes parseText throw DocumentException, which fails the calling test.
     */
    private Element getAdvancedSettingElement(String settingString) throws DocumentException
    {
        Document document = DocumentHelper.parseText(settingString);
        Element el = document.getRootElement();

        return el;
    }

    /**
     * This holds one setting, DISP.InteractiveProcessUseLimit, with the text 1000, which the
     * second test expects back as an int.
     */
    private String capturedConfig = "<advancedSettings " +
            "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
            " xsi:type=\"cm:anyTypeProp\">" +
            "<value xsi:type=\"xsd:string\" xml:space=\"preserve\">" +
            "&lt;settings&gt;&lt;setting " +
            "name=&quot;DISP.InteractiveProcessUseLimit&quot;&gt;1000&lt;/setting&gt;" +
            "&lt;/settings&gt;" +
            "</value>" +
            "</advancedSettings>";
	
	private String processUseLimitPropertyName = "DISP.InteractiveProcessUseLimit";

    public void testExtractProcessUseLimit() throws DocumentException
    {
        Configuration configuration = new FakeConfiguration();

        FakeICCLConfiguration icclconfiguration =
                (FakeICCLConfiguration) configuration.getICCLConfiguration();

        Element xmlValue = getAdvancedSettingElement(capturedConfig);

        icclconfiguration.setValueElement("advancedSettings", xmlValue);

        AdvancedSettingsConfigurationChange change =
                        new AdvancedSettingsConfigurationChange();

        // The result is ignored, but this call must come first, since extractProcessUseLimit is
        // given only a property name and not the configuration.
        change.check(configuration);

        int lpul = change.extractProcessUseLimit(processUseLimitPropertyName);

        assertEquals("ASCC#02", 1000, lpul);
    }
}
