/*
 * Exception type with no state or message of its own.
 */
package com.norbevia.pogo.pds;

public class ProcessShutdownException extends Exception
{ 
}
