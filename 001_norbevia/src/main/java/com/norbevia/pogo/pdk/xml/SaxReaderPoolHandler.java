package com.norbevia.pogo.pdk.xml;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.ConfigurationParameter;
import com.norbevia.pogo.util.PogoLogger;

/**
 * 
 * Handler responsible for setting SaxReaderPool configuration parameters and updating the pool accordingly.
 *
 */
public class SaxReaderPoolHandler extends BasicHandler {

    private static final PogoLogger log = PogoLogger.getLogger();

    private static final String SAX_READER_POOL_RESET_ON_RELEASE = "SAXReaderPool.resetOnRelease";

    private ConfigurationParameter configurationParameter;

    public SaxReaderPoolHandler() {
        super(log.getNativeLogger());

        // provides access to configuration parameters with the "DISP." prefix
        this.configurationParameter = new ConfigurationParameter("DISP.", "");

        // disables reading of parent configuration parameters
        this.configurationParameter.disableDefaultParameter();
    }

    @Override
    public void configure(Configuration configuration) {
        // read configuration parameters and make them temporarily available
        configurationParameter.updateConfiguration(configuration);

        // update the sax reader pool
        updateSaxPoolReader();
    }

    /**
     * Applies the setting to the shared pool. If no pool has been prepared yet, getInstance()
     * creates the default one.
     */
    private void updateSaxPoolReader() {
        boolean resetOnRelease = getConfigurationParameterValue();

        SAXReaderPool instance = SAXReaderPool.getInstance();
        instance.setResetOnRelease(resetOnRelease);
    }

    /**
     * Get the value  of the "SAXReaderPool.resetOnRelease" parameter.
     */
    private boolean getConfigurationParameterValue() {
        // Boolean.valueOf(String) is true only for "true" in any letter case. A missing or other
        // value turns reset on release off.
        return Boolean.valueOf(configurationParameter.getValue(SAX_READER_POOL_RESET_ON_RELEASE));
    }

    @Override
    public void reconfigure(Configuration configuration) {
        // Reconfiguration rereads the parameter and pushes it to the pool again, so a changed
        // value takes effect without a restart.
        configure(configuration);
    }

    @Override
    public void invokeImpl(MessageContext mc) throws PogoException {
        // not needed
    }
}
