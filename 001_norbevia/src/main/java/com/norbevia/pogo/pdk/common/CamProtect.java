/*
 * Read-only view of the CAM protect section, with a clear operation.
 */
package com.norbevia.pogo.pdk.common;

public interface CamProtect extends EnvelopeElement
{
	public String getServiceId();
	public String getTrustedValue();

	public void clear();
}
