package com.norbevia.pogo.handlers.contentmanager;

import static org.junit.Assert.assertEquals;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.CommandExecutionIOException;
import com.norbevia.pogo.contentmanager.ContentManagerPassThroughCommand;
import com.norbevia.pogo.impl.MessageContextImpl;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.MessageContext;

import javax.mail.internet.InternetHeaders;

import org.junit.Test;

/** The Content Manager passthrough's relay. */
public class CMHandlerTest
{
    @Test
    public void relayThatFailsFaultsTheRequest()
    {
        MessageContext mc = new MessageContextImpl();
        new CMHandler().executeCmCommand(mc, new ContentManagerPassThroughCommand(new BIBusEnvelope(), new InternetHeaders()) {
            @Override
            public void execute() throws CommandExecutionException {
                throw new CommandExecutionIOException("Connection refused");
            }
        });
        assertEquals("CMHandler.relayFailed", mc.getFault().getMessageCode());
    }
}
