/*
 * Supplies a new RawHttpMethod from its single method.
 */
package com.norbevia.pogo.http;

import com.norbevia.pogo.http.httpclient.RawHttpMethod;

public interface IRawHttpMethodFactory
{
    RawHttpMethod newRawHttpMethod();
}
