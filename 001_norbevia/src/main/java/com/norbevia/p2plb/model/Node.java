package com.norbevia.p2plb.model;

/**
 * Marker interface for the various kinds of nodes.
 *
 */
public interface Node
{
}
