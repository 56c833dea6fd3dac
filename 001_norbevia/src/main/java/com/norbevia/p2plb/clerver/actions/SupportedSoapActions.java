/*
 * Records which SOAP actions are served locally (static) and which are served by each remote
 * dispatcher, keyed by host and port, and answers whether an action is supported for a given
 * dispatcher. add sends an action to the static set when hostAndPort is null and to that
 * dispatcher's set otherwise. contains checks the static set first, then the dispatcher's set, and
 * strips quotes from the queried action before both lookups. Remote sets are created lazily, and
 * dumpToString renders every set for logging.
 */
package com.norbevia.p2plb.clerver.actions;

import com.norbevia.pogo.util.PogoLogger;
import com.norbevia.pogo.util.StringUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The known SOAP actions and the dispatchers that support them.
 * 
 */
public class SupportedSoapActions
{
    private static final PogoLogger log = PogoLogger.getLogger();
    private static final char EOL = '\n';
    
    private final Set<String> staticSoapActions = new HashSet<String>();
    /**
     * Maps a dispatcher's host and port to the synchronized set of actions it serves; this class
     * only adds entries and never removes them.
     */
    private final Map<String, Set<String>> remoteSoapActionsByDispatcher = new ConcurrentHashMap<String, Set<String>>();
    
    public SupportedSoapActions()
    {
    }

    /**
     * Add a SOAP action as a static (local) SOAP action or a remote SOAP action
     * supported by the remote dispatcher at hostAndPort.
     * If the hostAndPort is null, this is a static SOAP action.
     * 
     * @param soapAction The soap action being added.
     * @param hostAndPort The dispatcher hosting it. If this is null, it is a static soap
     * action.
     */
    public void add(String soapAction, String hostAndPort)
    {
        if(hostAndPort == null)
        {
            addStaticSoapAction(soapAction);
        }
        else
        {
            addRemoteSoapAction(soapAction, hostAndPort);
        }
    }

    private void addStaticSoapAction(String soapAction)
    {
        log.debug("Adding static soap action [", soapAction, "]");
        // Stored as passed, interned; quote stripping is applied only to the queried value in
        // contains.
        staticSoapActions.add(soapAction.intern());
    }

    private void addRemoteSoapAction(String soapAction, String hostAndPort)
    {
        log.debug("Adding remote soap action [", soapAction, "] as supported by [", hostAndPort, "]");
        Set<String> soapActions = getOrCreateRemoteSoapActions(hostAndPort);
        soapActions.add(soapAction.intern());
    }

    private Set<String> getOrCreateRemoteSoapActions(String hostAndPort)
    {
        Set<String> soapActions = getRemoteSoapActions(hostAndPort);
        if(soapActions == null )
            soapActions = createRemoteSoapActions(hostAndPort);
        return soapActions;
    }

    private Set<String> getRemoteSoapActions(String hostAndPort)
    {
        return remoteSoapActionsByDispatcher.get(hostAndPort);
    }

    private Set<String> createRemoteSoapActions(String hostAndPort)
    {
        Set<String> soapActions;
        soapActions = Collections.synchronizedSet(new HashSet<String>());
        // If another thread registered a set for this dispatcher after the get, that set wins and
        // ours is discarded, so both callers add into the same set.
        Set<String> existing = remoteSoapActionsByDispatcher.putIfAbsent(hostAndPort, soapActions);
        return existing != null ? existing : soapActions;
    }

    public boolean contains(String soapAction, String hostAndPort)
    {
        log.debug("Checking soap action [", soapAction, "] on ["  , hostAndPort, "]");
        // A static match succeeds for any hostAndPort: an action added with a null host makes
        // contains("\"a\"", "h:1") true after quotes are stripped.
        return  isStaticSoapAction(soapAction) 
                || isRemoteSoapAction(soapAction, hostAndPort);
    }

    private boolean isStaticSoapAction(String soapAction)
    {
        return staticSoapActions.contains(StringUtils.stripQuotes(soapAction));
    }

    private boolean isRemoteSoapAction(String soapAction, String hostAndPort)
    {
        Set<String> soapActions = getRemoteSoapActions(hostAndPort);
        // A dispatcher with no registered actions has no map entry, so this yields false.
        return soapActions != null 
            && soapActions.contains(StringUtils.stripQuotes(soapAction));
    }

    @Override 
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        dumpToString(sb);
        return sb.toString();
    }

    public void dumpToString(StringBuilder sb)
    {
        sb.append(getClass().getSimpleName()).append(EOL);
        
        appendSoapActions(sb, "   Static soap actions", staticSoapActions);
        // Every key has a value because entries are never removed, so the get below does not
        // return null.
        for(String node : remoteSoapActionsByDispatcher.keySet())
        {
            appendSoapActions(sb, "   Remote soap actions for " + node, remoteSoapActionsByDispatcher.get(node));
        }
    }

    private void appendSoapActions(StringBuilder sb, String title, Set<String> soapActions) {
        sb.append(title).append(EOL);
        // A synchronized set must be locked by the caller while iterating over it.
        synchronized(soapActions)
        {
            for(String soapAction : soapActions)
            {
                sb.append("      ").append(soapAction).append(EOL);
            }
        }
    }
}
