/*
 * Supplies a new RawPostMethod from its single method.
 */
package com.norbevia.pogo.http;

import com.norbevia.pogo.http.httpclient.RawPostMethod;

public interface IRawPostMethodFactory
{
    RawPostMethod newRawPostMethod();
}
