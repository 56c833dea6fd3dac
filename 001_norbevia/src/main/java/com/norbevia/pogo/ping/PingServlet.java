/*
 * Health-check endpoint. GET and POST both go through process, which looks up the engine stored in
 * the servlet context and answers 200 only when that engine exists and reports it is ready to
 * process. Otherwise it answers 503. Either way the body is empty text/plain.
 */
package com.norbevia.pogo.ping;

import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.performance.servlet.PerformanceIndicatorWrappedServlet;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log.Hierarchy;
import org.apache.log.Logger;

public class PingServlet extends PerformanceIndicatorWrappedServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger cat = Hierarchy.getDefaultHierarchy().getLoggerFor(PingServlet.class.getName());

    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        process(req, resp);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {
        process(req, resp);
    }

    private void process(HttpServletRequest req, HttpServletResponse resp) {

        PogoEngine engine = (PogoEngine)getServletContext().getAttribute("com.norbevia.pogo.thePogoEngine");
        if (engine == null) {
            cat.debug("PingServlet could not resolve pogo engine, returns failure");
        }

        // A missing engine falls through to the else branch, so callers get the same 503 as for an
        // engine that is not yet ready.
        if ((engine != null) && engine.getReadyToProcess()) {
            cat.debug("ready, return success");
            resp.setStatus(HttpURLConnection.HTTP_OK);
        } else {
            cat.debug("not ready, return failure");
            resp.setStatus(HttpURLConnection.HTTP_UNAVAILABLE);
        }

        resp.setContentType("text/plain");
        // The Date header is set to a fixed 1000 milliseconds after the epoch, not the current
        // time, so every response carries the same value.
        resp.setDateHeader("Date", 1000);
        resp.setContentLength(0);
    }
}
