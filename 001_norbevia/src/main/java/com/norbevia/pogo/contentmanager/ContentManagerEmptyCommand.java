/*
 * Content manager command whose request body and response handling add nothing beyond the base
 * class's envelope and headers.
 */
package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;

import org.dom4j.Element;

public class ContentManagerEmptyCommand extends ContentManagerCommand {

   protected void executeImpl(Element requestElement) throws CommandExecutionException {

   }

   protected void handleResponseImpl(Element responseElement) throws CommandExecutionException {

   }
}
