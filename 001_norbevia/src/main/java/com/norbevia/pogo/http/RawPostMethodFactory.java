/*
 * Default IRawPostMethodFactory; each call returns a new RawPostMethod and keeps no state.
 */
package com.norbevia.pogo.http;

import com.norbevia.pogo.http.httpclient.RawPostMethod;

public class RawPostMethodFactory implements IRawPostMethodFactory
{

    public RawPostMethod newRawPostMethod()
    {
        return new RawPostMethod();
    }

}
