/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.norbevia.pogo.sample;

class SampleDispatcherHandler$1
{
}
