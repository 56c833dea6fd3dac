package com.norbevia.pogo.monitoring.jmx.remote;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.pogo.bibus.CryptoFacility;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.http.httpclient.RawPostMethod;
import com.norbevia.pogo.monitoring.jmx.utils.PogoJmxProperties;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import mx4j.log.Log;
import mx4j.log.Logger;
import mx4j.tools.remote.caucho.CauchoInput;
import mx4j.tools.remote.caucho.CauchoOutput;
import mx4j.tools.remote.caucho.hessian.HessianClientInvoker;
import mx4j.tools.remote.http.HTTPConnection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.util.TimeoutController;

/**
 * Hessian client invoker that sends its requests as HTTP POSTs through an
 * HttpClient created by the CAM factory, optionally with a timeout.
 */
public class NorbeviaHessianClientInvoker extends HessianClientInvoker {

    private static final String CONNECTION_ID_HEADER_NAME = "connectionContext";
    private URL endpointURL;
    private HTTPConnection myService;
    private HttpClient httpClient;

    private CAMFactory camFactory;
    private CAMCryptoException lastCryptoException = null;
    
    private static Logger logger = Log.getLogger(NorbeviaHessianClientInvoker.class.getName());

    private int timeout;
    
    /**
     * Uses the configured proxy Hessian timeout; a timeout of 0 means requests run without a time
     * limit.
     */
    public NorbeviaHessianClientInvoker(String endpoint, Map<String, Object> environment) {
    	this(endpoint, environment, PogoJmxProperties.getProxyHessianTimeout());
    }

    public NorbeviaHessianClientInvoker(String endpoint, Map<String, Object> environment, int timeout) {
        super(endpoint);
        this.timeout = timeout;
        try {
            this.endpointURL = new URL(endpoint);
        } catch (MalformedURLException ex) {
            this.endpointURL = null;
        }
        
        // Every call on the HTTPConnection proxy is routed to MyCauchoServiceProxy.invoke, which
        // sends one Hessian POST per call.
        MyCauchoServiceProxy proxy = new MyCauchoServiceProxy();
        this.myService = (HTTPConnection) Proxy.newProxyInstance(proxy.
                                                                                        getClass().
                                                                                        getClassLoader(),
                                                                                        new Class[] { HTTPConnection.class },
                                                                                        proxy);
        
        try {
            this.camFactory = CryptoFacility.getCAMFactory();
            this.httpClient = this.camFactory.createHttpClient(this.endpointURL);
            // All calls through this invoker share one pooled manager, with at most 20 connections
            // per host.
            MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
            connectionManager.getParams().setDefaultMaxConnectionsPerHost(20);
            this.httpClient.setHttpConnectionManager(connectionManager);
               
            // override connection timeout for HttpClient
            Long connectionTimeout = (Long)environment.get("HessianConnectionTimeout");
            // The entry is optional; when present it must be a Long in milliseconds, and the cast
            // to int truncates values beyond the int range.
            if (connectionTimeout != null) {
            	connectionManager.getParams().setConnectionTimeout((int)connectionTimeout.longValue());
            }
        } catch (CAMCryptoException cryptoException) {
            this.camFactory = null;
            this.httpClient = null;
            this.lastCryptoException = cryptoException;
        }
    }
    
    protected HTTPConnection getService()
    {
        return this.myService;
    }
    
    /**
     * Turns each proxied method call into a Hessian request body, posts it and decodes the reply.
     */
    private class MyCauchoServiceProxy implements InvocationHandler {
        
        private class BodyGenerator implements MsgBodyGenerator {
            
            private Method myMethod;
            private Object[] myArgs;
            
            /**
             * Preserve the state of this request
             * @param method the method that is being invoked
             * @param args the arguments to the method being invoked
             */
            BodyGenerator(Method method, Object[] args) {
                myMethod = method;
                myArgs = args;
            }
            
            /**
             * Formulates a Hessian HTTP request
             * @param os the OutputStream where this message should be written
             */
            public void writeBody(OutputStream os) throws IOException {
                // Hessian writes many small pieces, so they are buffered; the buffer is never
                // closed, which is why the flush below is needed.
                OutputStream outputStream = new BufferedOutputStream(os);
                CauchoOutput output = createCauchoOutput(outputStream);
                
                // The order is fixed by the Hessian call layout: start, headers, method name,
                // arguments, completion.
                startCall(output);
                writeHeaders(output);
                writeMethod(output, myMethod);
                writeArguments(output, myArgs);
                completeCall(output);
                
                outputStream.flush();
            }
            
            /**
             * Not capable of rewinding
             *
             * @return false
             */
            public boolean rewind() {
                // The body is written straight to the stream and is reported as not replayable, so
                // a request that needs resending cannot resend it.
                return false;
            }
        }
        
        public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable
        {
            RawPostMethod postMethod=null;
            
            try
            {
                // httpClient is null only after a CAMCryptoException in the constructor; that
                // stored exception is rethrown here.
                if ( httpClient==null )
                    throw lastCryptoException;
                   
                postMethod = new CauchoRawPostMethod(endpointURL.getPath());
                postMethod.setRequestBodyGenerator(new BodyGenerator(method, args));
                postMethod.setRequestHeader("connection", "close");
                maybeExecuteWithTimeout(postMethod);
                   
                // The reply must be read in the same framing order it was written: start, one
                // object, completion.
                CauchoInput input = createCauchoInput(postMethod.getResponseBodyAsStream());
                input.startReply();
                Object result = input.readObject(null);
                input.completeReply();
                return result;
            }
            catch (Exception x)
            {
                if (logger.isEnabledFor(Logger.DEBUG))
                {
                    logger.debug("", x);
                }
                // The original exception is rethrown unchanged once it has been logged.
                throw x;
            }
            finally
            {
                if (postMethod!=null)
                {
                    // Makes sure the request still carries connection: close before the connection
                    // goes back to the manager.
                    if (postMethod.getRequestHeader("connection")==null)
                    {
                        postMethod.setRequestHeader("connection", "close");
                    }
                    postMethod.releaseConnection();
                }
            }
        }

		protected void maybeExecuteWithTimeout(RawPostMethod postMethod)	throws Exception {
			// A timeout of 0 runs the request directly on the calling thread.
			if(timeout != 0) {
				executeWithTimeout(postMethod);
			} else {
				httpClient.executeMethod(postMethod);
			}
		}

		/**
		 * Not used by timed calls; each timed call carries its worker thread's IOException in its
		 * own holder, read only after TimeoutController returns.
		 */
		protected IOException ioException;
		
		private void executeWithTimeout(final RawPostMethod postMethod) throws Exception {
			final IOException[] failure = new IOException[1];
			
			try  {
				// TimeoutController runs the request on a separate thread and waits up to timeout
				// milliseconds for it.
				TimeoutController.execute(new Runnable() {
						@Override
						public void run() {
							try {
								httpClient.executeMethod(postMethod);
							} catch (IOException e) {
								logger.debug("Exception executing hessian invoke", e);
								// run() cannot throw checked exceptions, so the failure is stored
								// and rethrown by the calling thread below.
								failure[0] = e;
							}
						}				
					},timeout);
			} catch(TimeoutController.TimeoutException e) {
				logger.debug("Exception executing hessian invoke",e);
				postMethod.abort();
				// A timeout is surfaced as an IOException so callers see the same type as for a
				// transport failure.
				throw new IOException("IOException because of timeout ", e);
			}					
			
			if(failure[0] != null) {
				throw failure[0];
			}
		}
        
        /**
         * Start a Hessian protocol call sequence
         *
         * @param output the CauchoOutput that will write the client request
         * @exception IOException error while writing to the OutputStream
         */
        private void startCall(CauchoOutput output) throws IOException
        {
            output.startCall();
        }
        
        
        /**
         * Add headers to the Hessian protocol message
         *
         * @param output the CauchoOutput that will write the client request
         * @exception IOException error while writing to the OutputStream
         */
        private void writeHeaders(CauchoOutput output) throws IOException
        {
            // The connection id is sent as the connectionContext header ahead of the method name.
            output.writeHeader(CONNECTION_ID_HEADER_NAME);
            output.writeObject(getConnectionId());
        }
        
        /**
         * Write the name of the method being invoked in the proxy Hessian call
         *
         * @param output the CauchoOutput that will write the client request
         * @param method the method that is being invoke
         * @exception IOException error while writing to the OutputStream
         */
        private void writeMethod(CauchoOutput output, Method method) throws IOException
        {
            String methodName = mangleMethodName(method);
            output.writeMethod(methodName);
        }
        
        /**
         * Write the arguments of the method being invoked in the proxy Hessian call
         *
         * @param output the CauchoOutput that will write the client request
         * @param args the arguments of the method that is being invoked
         * @exception IOException error while writing to the OutputStream
         */
        private void writeArguments(CauchoOutput output, Object[] args) throws IOException
        {
            // A proxy call to a method with no parameters passes null args, so no arguments are
            // written.
            if (args != null)
            {
                for (int i = 0; i < args.length; ++i)
                {
                    output.writeObject(args[i]);
                }
            }
        }
        
        /**
         * Complete a Hessian protocol call sequence
         *
         * @param output the CauchoOutput that will write the client request
         * @exception IOException error while writing to the OutputStream
         */
        private void completeCall(CauchoOutput output) throws IOException
        {
            output.completeCall();
        }
        
    }
    
    /**
     * Returns the mangled name of the given method, ala Hessian.
     */
    private static String mangleMethodName(Method method)
    {
        // Overloads are told apart only by arity; for example, a two-parameter getAttribute
        // becomes "getAttribute__2".
        return method.getName() + "__" + method.getParameterTypes().length;
    }
}
