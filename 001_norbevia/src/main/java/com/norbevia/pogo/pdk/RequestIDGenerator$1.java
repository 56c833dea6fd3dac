/*
 * Declares an empty package-private class that has no fields, methods or behavior.
 */
package com.norbevia.pogo.pdk;

class RequestIDGenerator$1 {}
