package com.norbevia.pogo.config;

import com.norbevia.p2pd.util.PropertyInserter;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.PogoException;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Resolves a dispatcher object path to host, port, SSL flag and request path through a trusted
 * content manager query. The query runs lazily, on the first getter that finds its field unset,
 * and at most once.
 */
public class DispatcherNameParser {
    static final Logger cat =
       Hierarchy.getDefaultHierarchy().getLoggerFor(DispatcherNameParser.class.getName());

    private String objectPath;
    protected ContentManagerQueryCommand query;

    protected String host = null;
    protected int port;
    protected boolean ssl = false;
    protected String requestPath = null;
    private boolean queriedCM = false;


    public DispatcherNameParser(String objectPath) {
        this.objectPath = objectPath;
        query = new ContentManagerQueryCommand(objectPath);
    }

    public String getHost() throws PogoException {
        if (host == null) queryCM();
        return host;
    }
    public int getPort() throws PogoException {
        // A port of 0 is read as "not yet resolved".
        if (port == 0) queryCM();
        return port;
    }
    /**
     * This parser never resolves a service; ServiceNameParser overrides this.
     */
    public String getService() {
        return null;
    }
    public boolean getSsl() {
        try {
            queryCM();
        } catch (PogoException e) {
            // queryCM has logged the failure; like the other fields, ssl keeps its unset value.
        }
        return this.ssl;
    }
    public String getObjectPath() {
        return this.objectPath;
    }
    /**
     * The flag is set before the query runs, so a failed query is not retried. Later getters then
     * return whatever was left: a null host, port 0 or a null request path.
     */
    protected void queryCM() throws PogoException {

        // if we have already queried the data in the past, return
        if( queriedCM ) return;
        // otherwise set the param to true and perform the query
        queriedCM = true;
        try {
            doQuery();
        }
        catch (SoapFaultException sfe) {
            cat.error("DispatcherNameParser parse failure",sfe);
            throw new PogoException(sfe.getDetail(), sfe);

        } catch (CommandExecutionException e) {
            cat.error("DispatcherNameParser parse failure",e);
            throw new PogoException(e.getMessage(), e);
        }
    }

    /** Do query. Allows subclasses to override if need different behaviour
     * than the standard get host/port/service
     */
    protected void doQuery() throws CommandExecutionException {
            query.addQueryPropertyName("dispatcherPath");
            query.setDoTrustedRequest(true);
            query.execute();
             Element elem = query.getQueryResponseElement();
            parseResult(elem);
    }


    void parseResult(Element elem) {
            getHostPort(elem);
    }


    /** parse and retrieve the host and port from the query results */
    protected void getHostPort(Element elem) {
        {
            // Only the first dispatcherPath value is used. If there is none, host, port and
            // request path stay unset.
            Node pathNode = elem.selectSingleNode("//dispatcherPath/value");
            if (pathNode != null) {
                String path = pathNode.getText();
                extractHostPort(path);
            }
        }
    }

    /** parse the host and port information out of the path
        url is of the form
            http://host:port/dispatcherpath */
    protected void extractHostPort(String name) {
        // The host starts just after the scheme's "//".
        int http = name.indexOf("//") + 2;
        int bracket = name.indexOf("]", http);
        int colon;
        if(bracket != -1) {
            colon = name.indexOf(":", bracket);
        }
        else {
            colon = name.indexOf(":", http);
        }
        ssl = name.startsWith("https:");

        // The URL needs a port colon and a later slash. Without them, substring or parseInt
        // throws.
        host = name.substring(http, colon);
        int slash = name.indexOf('/', colon);
        port = Integer.parseInt(name.substring(colon+1, slash));
        requestPath = name.substring(slash) + PropertyInserter.getProperty("dispatcher.scriptname");
    }

    public String getRequestPath() throws PogoException {
        if (requestPath == null)
            queryCM();
        return requestPath;
    }
}
