/*
 * Exposes each child section of a bus header through its own getter, so callers reach tracking,
 * session, security and routing data through this interface alone.
 */
package com.norbevia.pogo.pdk.common;

/**
 * Represents a bi bus header and it's children
 *
 */
public interface BiBusHeader extends EnvelopeElement
{
	public UserCapabilityCache getUserCapabilityCache();
	public DispatcherTransportVars getDispatcherTransportVars();
	public UserPreferenceVars getUserPreferenceVars();
	public HdrSession getHdrSession();
	public Cam getCam();
	public CamProtect getCamProtect();	
	public Tracking getTracking();
	public Caf getCaf();
	public Routing getRouting();
}
