/*
 * Checked exception that sendRequest turns into a serviceStopped fault.
 */
package com.norbevia.pogo.reportservice;

public class ServiceStoppedException extends Exception {
    private static final long serialVersionUID = 1L;
}
