package com.norbevia.pogo.bibus;

import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;

import java.io.IOException;
import java.io.OutputStream;

public class SOAPBodyGenerator implements MsgBodyGenerator {

    SOAPMessageOutputter messageOutputter;

    /**
     * Constructor for SOAPBodyGenerator.
     */
    SOAPBodyGenerator(SOAPMessageOutputter messageOutputter) {
        super();
        this.messageOutputter = messageOutputter;
    }

    /**
     * Writes the body of this HTTP request.
     * 
     * @param os
     *            OutputStream
     * @throws IOException
     * 
     */
    public void writeBody(OutputStream os) throws IOException {

        // The outputter writes to whichever stream was set last, so each write retargets it.
        messageOutputter.setOutputStream(os);
        messageOutputter.write();
    }

    /**
     * Rewind the body. Use the attachment messageOutputter to achieve this.
     */
    public boolean rewind() {
        // Resending is allowed only when the attachment could be rewound. The flag is stored on
        // the outputter and read back.
        boolean isRewound = messageOutputter.rewindAttachment();
        messageOutputter.setCanResend(isRewound);
        return messageOutputter.canResend();
    }
}
