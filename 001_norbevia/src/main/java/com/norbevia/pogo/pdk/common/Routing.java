package com.norbevia.pogo.pdk.common;

  /**
   * Interface for the <b>routing</b> element in Bus Header.
   */
  public interface Routing extends EnvelopeElement {

    /**
     * Names of the routing element and of the child names used under it.
     */
    public static final String ROUTING = "routing";
    public static final String ROUTING_SERVER_GROUP = "routingServerGroup";
    public static final String ROUTING_INFO = "routingInfo";

    /**
     * Gets the <b>routingServerGroup</b> child.
     *
     * @return The text of the routingServerGroup node.
     */
    public String getRoutingServerGroup();

    /**
     * Creates the <b>routingServerGroup</b> child if necessary,
     * and sets the String value.
     *
     * @param sgroupName The name of the server group
     */
    public  void setRoutingServerGroup(String sgroupName);

  }
