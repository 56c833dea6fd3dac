/*
 * Exposes only a name; CounterBase returns the name given to its constructor.
 */
package com.norbevia.pogo.monitoring;

/**
 * @Class CounterMbeanInterface
 */
public interface CounterMbeanInterface
{
    public String getName();
}
