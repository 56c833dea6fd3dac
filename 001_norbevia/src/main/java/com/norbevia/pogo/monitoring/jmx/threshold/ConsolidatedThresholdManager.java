/*
 * Exposes threshold reads, writes and clears as JMX operations by mapping operation names onto the
 * read, write and clear methods inherited from ThresholdManager. Each branch first checks the
 * exact parameter count, then casts the parameters by position. Write, clear and unknown operation
 * names all return null.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

import javax.management.JMException;
import javax.management.MBeanServer;

public class ConsolidatedThresholdManager extends ThresholdManager {

    public ConsolidatedThresholdManager() {
        super();
    }
    
    public ConsolidatedThresholdManager( MBeanServer server,
                                         ThresholdLoggingReceiver thresholdLoggingReceiver,
                                         ThresholdPersister thresholdPersister )
    {
        super( thresholdLoggingReceiver, thresholdPersister );
    }

    /**
     * The signature array is ignored; a parameter of the wrong type throws ClassCastException, and
     * a null params array fails in mustHaveParameters.
     */
    public Object invoke(String actionName, Object[] params, String[] signature) throws Exception
	{
		if( actionName.equals( "readThreshold" ) )
		{
			mustHaveParameters( params, 2 );
			return readThreshold( 
					( String ) params[0],
					( String ) params[1] );
		}
		else if( actionName.equals( "writeThreshold" ) )
		{
			// The order is three Strings, followed by Boolean and String values in alternation,
			// ending with a Boolean; a null in a Boolean slot throws NullPointerException when
			// unboxed.
			mustHaveParameters( params, 10 );
			writeThreshold(
					( String ) params[0],
					( String ) params[1],
					( String ) params[2],
					( ( Boolean ) params[3] ).booleanValue(),
					( String ) params[4],
					( ( Boolean ) params[5] ).booleanValue(),
					( String ) params[6],
					( ( Boolean ) params[7] ).booleanValue(),
					( String ) params[8],
					( ( Boolean ) params[9] ).booleanValue() );
		}
		else if( actionName.equals( "clearThreshold" ) )
		{
			mustHaveParameters( params, 2 );
			clearThreshold( 
					( String ) params[0],
					( String ) params[1] );
		}

		return null;
	}

	private void mustHaveParameters( Object[] params, int requiredSize ) throws JMException
	{
		// The count must match exactly, not just reach a minimum: three parameters for
		// readThreshold give "Was: 3 should be: 2".
		if( params.length != requiredSize )
		{
			throw new JMException( "Parameter length mismatch.  Was: " + params.length + " should be: " + requiredSize );
		}
	}

}
