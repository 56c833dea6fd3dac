/*
 * Single entry point that HandlerSessionFactory hands out for each request.
 */
package com.norbevia.pogo.contentmanager.cache;

public interface HandlerSession {

	void handleRequest();

}
