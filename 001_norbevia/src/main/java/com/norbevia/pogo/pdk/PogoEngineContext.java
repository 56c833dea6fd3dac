package com.norbevia.pogo.pdk;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

/**
* This is the interface for the context in which the pogoEngine runs
* 
*/
public interface PogoEngineContext {

    public Object getAttribute( String name );

    public void setAttribute( String name, Object o );

    public InputStream getResourceAsStream( String name );

    /**
     * Callers must handle NoSuchMethodException as well as an ordinary result.
     */
    public Set<String> getResourcePaths( String path ) throws NoSuchMethodException;

    public URL getResource( String path ) throws MalformedURLException;

}
