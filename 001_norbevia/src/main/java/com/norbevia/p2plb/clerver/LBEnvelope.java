/*
 * Extends SOAPEnvelope with qualified names for the cluster view, node, node ID, ping request and
 * ping response elements, all in the load-balancing namespace bound to prefix l.
 */
package com.norbevia.p2plb.clerver;

import com.norbevia.pogo.pdk.SOAPEnvelope;

import org.dom4j.Namespace;
import org.dom4j.QName;

public class LBEnvelope extends SOAPEnvelope
{
    private static final Namespace NS_P2PLB = Namespace.get( "l",
        "http://developer.norbevia.com/schemas/p2pd/lb/1/" );
    
    public static final QName qn_cluster_view = new QName( "cluster_view", NS_P2PLB );
    public static final QName qn_node = new QName( "node", NS_P2PLB );
    public static final QName qn_nodeid = new QName( "nodeid", NS_P2PLB );

    public final static QName qn_p2plbPingRequest = new QName("p2plbPingRequest", NS_P2PLB);
    public final static QName qn_p2plbPingResponse = new QName("p2plbPingResponse", NS_P2PLB);
}
