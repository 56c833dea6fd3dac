package com.norbevia.pogo.pdk.common;

/**
 * Represents the interaction between some entity which wants to read and write
 * the body of the soap envelope and the envelope containing it.
 * 
 */
public interface BodyHandler
{

	/**
	 * The method name of the bus operation we are dealing with
	 * @return the method name of the bus operation we are dealing with
	 */
	public String getMethodName();

	/**
	 * The reportPath of the report or request 
	 * @return the reportPath of the report or request 
	 */
	public String getReportPath();
	
	
}
