/*
 * Times each HTTP request by creating a ServletEvent from the request before HttpServlet's normal
 * method dispatch runs, then marking it completed in a finally block.
 */
package com.norbevia.pogo.pdk.performance.servlet;

import com.norbevia.pogo.pdk.performance.events.PerformanceEvent;
import com.norbevia.pogo.pdk.performance.events.ServletEvent;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Generic servlet wrapper for collecting performance metrics
 */
public class PerformanceIndicatorWrappedServlet extends HttpServlet {

    private static final long serialVersionUID = -2923978337764765043L;

    @Override
    public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Created before dispatch, so the measured span covers the whole super.service call,
        // including the subclass's doGet or doPost.
        PerformanceEvent perfEvent = new ServletEvent(req);
        try {
            super.service(req, resp);
        } finally {
            // Runs even when dispatch throws an IOException, ServletException or runtime error, so
            // failed requests still end their event.
            perfEvent.completed();
        }
    }
}
