// Part of the Content Manager stand-in: serves it inside the host's web container (JettyHost), at
// the dispatcher's /p2pd/servlet, where the real Content Manager runs beside the dispatcher.
package com.norbevia.stubs.cm;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ContentManagerServlet extends HttpServlet {
    private final ContentManagerStandIn contentManager;

    public ContentManagerServlet(ContentManagerStandIn contentManager) {
        this.contentManager = contentManager;
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        CmRequestProcessor.Reply reply = contentManager.handle(request.getMethod(), request.getQueryString(),
            request.getContentType(), request.getInputStream());
        response.setStatus(reply.status);
        response.setContentType(reply.contentType);
        response.setContentLength(reply.body.length);
        response.getOutputStream().write(reply.body);
    }
}
