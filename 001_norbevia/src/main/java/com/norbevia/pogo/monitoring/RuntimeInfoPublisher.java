/*
 * Accepts reporters; SimpleRequestReportingHandler.configure registers its reporter with a
 * publisher looked up by name.
 */
package com.norbevia.pogo.monitoring;

/**
 * @interface RuntimeInfoPublisher
 */
public interface RuntimeInfoPublisher
{
    public void addReporter(RuntimeInfoReporter ri);
}
