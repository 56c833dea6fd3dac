/*
 * Declares an empty package-private class in the threshold package, with no fields, constructors
 * or methods.
 */
package com.norbevia.pogo.monitoring.jmx.threshold;

class ConsolidatedMBeanHealth$1 {}
