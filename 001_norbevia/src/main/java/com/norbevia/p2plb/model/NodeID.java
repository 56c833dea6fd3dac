package com.norbevia.p2plb.model;

import com.norbevia.pogo.util.InetAddressFactory;
import com.norbevia.pogo.util.PogoLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log.Priority;

/**
 * NodeID--A Node of a Peer-to-Peer (P2P) Interaction  
 *
 * A Node identifies a participant in P2P functionality.
 * A Node identifies a Web app that either implements the P2P interface or
 * can proxy for an app that does implement P2P.
 */
public class NodeID implements Comparable<Object> {
	// a global logger
	private static final PogoLogger cat = PogoLogger.getLogger();
	
	/**
	 * Static and shared by all NodeIDs. Tests swap it through modifyInetAddressFactoryForTesting,
	 * which returns the old factory for restoring.
	 */
	private static InetAddressFactory inetAddressFactory = new InetAddressFactory();
	
	// self is the current Dispatcher 
	private static NodeID selfnid = null;
	// see setSelf() for why there's more than one self node
	private static NodeID alternateSelfnid = null;
	
	/**
	 * _http://
	 */
	private String protocol = "http"; 
	/**
	 * _my.host.example_
	 */
	private String host_name;
	private int port;
	private String path;
	/**
	 * Globally Unique ID in Clustermanager.
	 */
	private String guid;
	/**
	 * Inet Address Resolved at Runtime.
	 */
	private InetAddress inet_addr;
	/**
	 * cached string form, host:port followed by the path
	 */
	private String toString;	
	private String hostPortAndContext;
	private String inet_string_form;
	private String cmStatus;
	private String context;
	private String servletPath;
	
	/**
	 * This is the way to instantiate a NodeID.
	 * @return NodeID instantiated node, or null if the string is empty or invalid
	 * @param  host_port_path String in a URI format
	 */
	public static NodeID getNodeID(String host_port_path) {
		// Null, empty and unparsable strings all give null; parse failures are only logged at
		// debug.
		if (StringUtils.isEmpty(host_port_path)) {
			return null;
		} else try {
			return new NodeID(host_port_path);
		} catch (Exception x) {
			cat.debug("bad node id string: ",host_port_path);
			return null;
		}
	}
	/**
	 * This is the way to instantiate a NodeID
	 * @param host   
	 * @param port
	 * @param path
	 */
	public static NodeID getNodeID(String host,int port,String path) {
		return new NodeID(host,port,path);
	}
	/**
	 * 
	 * @param host
	 * @param port
	 * @param path
	 */
	private NodeID(String host,int port,String path) {
		// Only this constructor lowercases the host; the URI constructor keeps its case. equals
		// and hashCode compare toString exactly, while isTheSameAs ignores case.
		this.host_name = host.toLowerCase();
		this.port = port;
		setPath(path);
		createStringRepresentations();
	}
	private void createStringRepresentations() {
		// setPath must run first, since context and path feed these. Host "h", port 9300 and path
		// "/p2pd/servlet/dispatch" give "h:9300/p2pd" and "h:9300/p2pd/servlet/dispatch".
		String hostAndPort = host_name+":"+port;
		hostPortAndContext = hostAndPort+context;
		toString = hostAndPort+path;
	}
	public String toString() {
		return toString;
	}
	/**
	 * 
	 * @return host:port followed by the context. Doesn't include the servlet path.
	 */
	public String getHostPortAndContext() {
		return hostPortAndContext;
	}

	/**
	 * 
	 * @see getNodeID for explanation.
	 * @param uri string
	 */
	private NodeID(String uri) throws Exception {
		if (uri == null)
			throw new Exception("null node id string");
		
		// protocol:host[:] _port_ / cxt_path
		// get the host name
		StringTokenizer st = new StringTokenizer(uri,":/");
		String next = st.nextToken();
		if (next.startsWith("http")) {
			// scheme is optional
			protocol = next;
			next = st.nextToken();
		}
		// a bracketed address such as [fe80::c:dd:ee] contains colons, so read up to the closing bracket
		if (next.startsWith("[")) {
			host_name = next;
			// For "[fe80::c:dd:ee]:9300/p2pd" the first token is "[fe80". This call returns
			// "::c:dd:ee", giving the host "[fe80::c:dd:ee]".
			next = st.nextToken("]");
			host_name += next+"]";
			// Consumes the lone "]" left over and switches back to ":/" so the next token is the
			// port.
			next = st.nextToken(":/");
		}
		else {
			host_name = next;
		}
		// A non-numeric port throws NumberFormatException.
		port = Integer.parseInt(st.nextToken());
		// the rest of string is the path
		setPath(st.nextToken(""));
		createStringRepresentations();
	}
	/**
	 * 
	 * @return the protocol, using the default if it was not supplied.
	 */
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String p) {
		protocol = p;
	}
	/**
	 * 
	 * @return the host name as given
	 */
	public String getHost() {
		return host_name;
	}
	/**
	 * get the port number
	 * @return the port number
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * @return the path portion of the uri including the servlet name (e.g. "/p2pd/servlet/dispatch")
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path A string in the form: "/dispatchContext/path/to/servlet"
	 */
	private void setPath(String path){
		this.path = path;
		// Searching from index 1 skips the leading slash. "/p2pd/servlet/dispatch" gives context
		// "/p2pd" and servlet path "/servlet/dispatch"; "/p2pd" gives servlet path "".
		int slash = path.indexOf("/",1);
		if (slash==-1) slash = path.length();
		context = path.substring(0,slash);
		servletPath = path.substring(slash);
	}
	
	/**
	 * @return the dispatcher context portion of the path including the leading slash(e.g. "/p2pd")
	 */
	public String getContext() {
		return context;
	}
	
	/**
	 * @return the servlet portion of the path (e.g. "/servlet/dispatch")
	 */
	public String getServletPath() {
		return servletPath;
	}
	
	/**
	 * @return ClusterManager Global Unique Identifier
	 */
	public String getGuid() {
		return guid;
	}
	
	/**
	 * @param guid ClusterManager Global Unique Identifier
	 */
	public void setGuid(String guid) {
		this.guid = guid;
	}
	
	
	/**
	 * 
	 * @return the inet address
	 */
	public InetAddress getHostInetAddress() {
		// Resolves lazily. If the lookup fails, null is returned and the next call tries again.
		synchronized (this) {
			if (inet_addr == null) {
				resolveHostInetAddress();
			}
			return inet_addr;
		}
	}
	
	public boolean resolveHostInetAddress() {
		// The lookup runs outside the lock, so a slow name lookup does not hold this NodeID's
		// monitor. A failure clears the cached address, and a changed address drops the cached
		// string form.
		InetAddress new_inet_addr = null;
		try {
			new_inet_addr = inetAddressFactory.getByName(host_name);
		} catch (UnknownHostException uhx) {
			cat.debug("cannot resolve IP address for host: ",host_name);
			new_inet_addr = null;
		}
		
		synchronized (this) {
			if (new_inet_addr == null) {
				inet_string_form = null;
				inet_addr = null;
				return false;
			}
			if (inet_addr == null || !new_inet_addr.equals(inet_addr)) {
				inet_string_form = null;
				inet_addr = new_inet_addr;
			}
			return true;
		}
	}

	/**
	 * Format the host address+context path in the form
	 * _ip.address.here:port/cxt_path_
	 * e.g. "203.0.113.2:8090/p2pd/servlet/dispatch"
	 * @return the string form, or "" if the host cannot be resolved.
	 */
	public synchronized String toInetString() {
		// An unresolved host gives "", which is not cached, so later calls retry. An IPv6 address
		// comes out as "[addr]:port/path".
		if (inet_string_form == null) {
			InetAddress hostInetAddress = getHostInetAddress();
			if(hostInetAddress==null) {
				return "";
			}else {
				String sHostAddress = hostInetAddress.getHostAddress();
				// IPv6 addresses need brackets
				if (sHostAddress.indexOf(':') != -1) {
					sHostAddress = "["+sHostAddress+"]";			
				}
				StringBuffer sb = new StringBuffer();
				sb.append(sHostAddress).
					append(":").
					append(port).
					append(path);
				// create a string repesentation of the ip address.
				this.inet_string_form=sb.toString();
			}
		}
		return inet_string_form;
	}
	
	/**
	 * @return the URI (e.g. "{protocol}://{machine-name}:{port-number}{path}")
	 */
	public String getURI() {
		StringBuffer sb = new StringBuffer();
		sb.append(getProtocol()).append("://").append(toString());
		return sb.toString();
	}
	
	
	/**
	 * Set the self NodeID. We need to do this before trying to do anything on anybody.
	 * @param shost A URI (e.g. "{protocol}://{machine-name}:{port-number}{context}")
	 */
	public static void setSelf(String shost) throws Exception {
		// Only the first call sets self. Later calls replace the alternate self, which is null if
		// the string cannot be parsed.
		if (selfnid != null) {
			//self is already set, so the given URI becomes the alternate self.
			alternateSelfnid=getNodeID(shost);
			cat.info("alternate self NodeID set to ",alternateSelfnid);
			return;
		}
		
		overrideSelf(shost);
	}
	
	public static void overrideSelf(String shost) throws Exception {
		if (shost==null) {
			//If we dont have a valid URI passed in, fall back to the local host name
			//on port 8080 with the default dispatcher path.
	       	selfnid = getNodeID(InetAddress.getLocalHost().getHostName(),8080,"/p2pd/servlet/dispatch");
	       	
		}else {
			//We can't check for port listening here, because the server may not be up and running
			//just yet. Best we can do out here is assume the URI is correct.
			selfnid = getNodeID(shost);
			
		}
		cat.info("self NodeID set to ",selfnid);
	}
	
	/**
	 * @return the SELF NodeID object of the current running server
	 */
	public static NodeID getSelf() {
		if (selfnid == null) {
			//No self has been configured, so fall back to the local host name.
			try {
				// Goes to overrideSelf(null). If the local host name cannot be found, selfnid
				// stays null and null is returned.
				setSelf(null);
			} catch (Exception e) {
				cat.debug("Exception setting self node ",e);
			}
		}
		return selfnid;
	}
	
	public int compareTo(Object o) {
		// Ordering, equals and hashCode all use toString, which is host:port plus path; protocol
		// and guid take no part.
		return this.toString().compareTo(o.toString());
	}
	
	public boolean equals(Object o) {
		return this.toString().equals(o.toString());
	}
	/**
	 * Determine if this is the NodeID of the current active core
	 * @return true if this is the same as selfnid, else false
	 */
	public boolean isSelf() {
		return selfnid != null && isTheSameAs(selfnid);
	}
	
	public int hashCode() {
		return this.toString().hashCode();
	}
	/**
	 * @return true if this has the same address and port as one of the two possible self nodes
	 * (selfnid and alternateSelfnid), else false
	 */
	public boolean isLocalToSelf() {
		// && binds tighter than ||, so the alternate is checked only when it is set.
		return selfnid!=null && isSameLocalHostPort(selfnid) || alternateSelfnid!=null && isSameLocalHostPort(alternateSelfnid);
	}
	
	private boolean isSameLocalHostPort(NodeID nid) {
		 // Both sides must resolve, which may do a name lookup. A host literally named "localhost"
		 // matches any resolved address on the same port.
		 return (
	        		nid.getPort()==this.getPort() && 
	        		nid.getHostInetAddress()!=null && this.getHostInetAddress()!=null &&
	        		(nid.getHostInetAddress().equals(this.getHostInetAddress()) || 
	        				this.getHost().equalsIgnoreCase("localhost"))
	        );
	}
	
	/**
	 * 
	 * @param other
	 * @return true if they are the same, else false
	 */
	public boolean isTheSameAs(NodeID other) {
		return	host_name.equalsIgnoreCase(other.host_name) &&
				port == other.port &&
				path.equalsIgnoreCase(other.path);
	}
	
	public String getCmStatus() {
		return cmStatus;
	}

	public void setCmStatus(String cmStatus) {
		this.cmStatus = cmStatus;
	}

	/**
	 * Returns true if the given NodeID has the same port and resolved address as this one
	 * (or this host is "localhost") and the same context.
	 */
	public boolean isSameDispatcher(NodeID otherNode) {
		if (otherNode == null) {
			return false;
		}
		if(isSameLocalHostPort(otherNode)) {
			return context.equals(otherNode.getContext());
		}
		return false;
	}
	
	/**
	 * determine if the given dispatcher name matches the host, port and context of this object.
	 * The host names are compared as strings, without any address lookup.
	 * 
	 * @param dispatcherName a node id string
	 * @return true if they match, false if not or if the name cannot be parsed
	 */
	public boolean isSameDispatcher(String dispatcherName) {
		try {
			return isSameDispatcherNoLookup(new NodeID(dispatcherName));
		}catch(Exception e) {
			return false;
		}
	}
	/**
	 * Hosts are compared as exact strings, so a name and its IP address do not match.
	 */
	private boolean isSameDispatcherNoLookup(NodeID otherNodeID) {
		return host_name.equals(otherNodeID.host_name) && 
			port==otherNodeID.port &&
		    context.equals(otherNodeID.context);
	}
	
	/**
	 * Set the Application's logging priority
	 * @param priority ERROR, WARN, INFO, DEBUG, etc.
	 */
	public static void setLogPriority(Priority priority) {
		cat.setPriority(priority);
	}		
	
	/**
	 * only used by tests
	 */
	public static InetAddressFactory modifyInetAddressFactoryForTesting(InetAddressFactory newFactory) {
		InetAddressFactory oldFactory = inetAddressFactory;
		inetAddressFactory = newFactory;
		return oldFactory;
	}
	
	//Only for use in testing... Fully reset this class by cleaning out the self NodeID
	//This is useful for tests that have completely separate configuration files
	public static void reset() {
		selfnid = null;
		alternateSelfnid = null;
	}
	public boolean isLocalDispatcher() {
		return selfnid != null && isSameDispatcherNoLookup(selfnid);
	}
}
