/*
 * Static helpers for viewer method parameters. They store the parameters in the envelope
 * environment under SMEMinput, read them back, and check them against a fixed parameter template.
 * A system property makes verifySoapEncoding accept any string, but hasValidViewerInput always
 * applies the template.
 */
package com.norbevia.pogo.handlers.contentmanager.viewer;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.pdk.BIBusEnvelope;

public class SoapEncodingUtils
{
    private static boolean ignoreSoapEncodingVerification = false;

    static
    {
        // Read once when the class loads; a missing value or anything other than "true" leaves
        // verification on.
        String ignoreSoapEncodingVerificationStr = PropertyInserter
                .getProperty("ignoreSoapEncodingVerification");
        ignoreSoapEncodingVerification = Boolean.valueOf(ignoreSoapEncodingVerificationStr)
                .booleanValue();
    }

    public static boolean verifySoapEncoding(String methodParams)
    {
        if (ignoreSoapEncodingVerification == true)
            return true;
        else
            return verifySoapEncodingMatchesTemplate(methodParams);
    }

    private static boolean verifySoapEncodingMatchesTemplate(String methodParams)
    {
        // The order is fixed: SM=query&search=value, then up to two extra parameters whose names
        // do not start with S, then
        // SA=value&ITEM=data&EA=&SS=queryOptions…options&dataEncoding=value&ES=&EM= at the end.
        boolean matching = methodParams.matches("^SM=query&search=[^&]+(&[^S][^=]+=[^&]+){0,2}+&SA=[^&]+&ITEM=data&EA=&SS=queryOptions[^o]+options&dataEncoding=[^&]+&ES=&EM=$");
        return matching;
    }

    public static void addMethodParamsToEnvironment(String methodParams, BIBusEnvelope requestEnvelope)
    {
        requestEnvelope.setEnvironment("SMEMinput", methodParams);
    }

    static String getSMEMinput(BIBusEnvelope envelope)
    {
      return envelope.getEnvironmentValue("SMEMinput");
    }

    public static boolean hasValidViewerInput(BIBusEnvelope envelope)
    {
      // A viewer form value of true is enough without any template check.
      if(hasViewerFormValue(envelope)){
        return true;
      }
      return hasSmemInput(envelope);
    }

    private static boolean hasViewerFormValue( BIBusEnvelope envelope ) {
      String viewer = envelope.getFormValue("viewer");
      return Boolean.parseBoolean(viewer);
    }
    private static boolean hasSmemInput( BIBusEnvelope envelope ) {
      String smemInput = getSMEMinput(envelope);
      return (smemInput!=null && verifySoapEncodingMatchesTemplate(smemInput));
    }
    
    
    /**
     * Returns the previous value so a test can restore it afterwards.
     */
    public static boolean setIgnoreSoapEncodingVerificationForTesting(boolean newValue)
    {
        boolean oldValue = ignoreSoapEncodingVerification;
        ignoreSoapEncodingVerification = newValue;
        return oldValue;
    }
    
}
