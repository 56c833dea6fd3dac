/*
 * Describes a CAMPassport element: an id, a generation number, and flags for logging, anonymity,
 * logon permission and sharing. Getters return primitives while setters take boxed values, so a
 * setter may receive null but a reader always gets a plain int or boolean. The DEFAULT_ constants
 * give fallback values for the flags and the generation.
 */
package com.norbevia.pogo.pdk.common;

public interface CAMPassport extends EnvelopeElement{
	public final static String CAMPASSPORT = "CAMPassport";
	public final static String LOG_ENABLED = "logEnabled";
	public final static String IS_ANONYMOUS = "isAnonymous";
	public final static String ID = "id";
	public final static String GENERATION = "generation";
	public final static String CAN_CALL_LOGON = "canCallLogon";
	public final static String SHAREABLE  = "shareable";
	
	public final static boolean DEFAULT_CAN_CALL_LOGON  = false;
	public final static boolean DEFAULT_LOG_ENABLED = true;
	/**
	 * Logging has two defaults: true in general, and false for the case where the logEnabled
	 * element is missing entirely.
	 */
	public final static boolean DEFAULT_LOG_ENABLED_WHEN_ELEMENT_IS_MISSING = false;
	public final static boolean DEFAULT_ANONYMOUS = false;
	public final static boolean DEFAULT_SHAREABLE = false;
	public final static int DEFAULT_GENERATION = 0;
	
	
	public int getGeneration();
	public void setGeneration(final Integer generation);
	
	public String getId();
	public void setId( final String id);
	
	public boolean isAnonymous(  );
	public void setAnonymous( final Boolean isAnonymous);
	
	public boolean isLogEnabled(  );
	public void setLogEnabled( final Boolean logEnabled );
	
	public boolean canCallLogon();
	public void setCanCallLogon( final Boolean callLogon);
	
	public boolean isShareable();
	public void setShareable( final Boolean shareable);
	

	
}
