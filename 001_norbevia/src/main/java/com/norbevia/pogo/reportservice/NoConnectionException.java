/*
 * Checked exception with no message, carrying nothing beyond its type.
 */
package com.norbevia.pogo.reportservice;

public class NoConnectionException extends Exception {

  private static final long serialVersionUID = 1L;
}
