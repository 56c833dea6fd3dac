/*
 * Implements the JMX MBeanServer interface as a relay. Most queries, attribute reads and writes,
 * operations, MBean creation, unregistration and listener calls go to a remote
 * MBeanServerConnection. Deserialize, instantiate, registerMBean and the class loader repository
 * use a local MBeanServer held in a field. Every forwarded call resolves its target through
 * getMbs, which prefers a connection set with setMBeanServer and otherwise asks the
 * JMXDispatcherConnection for its current one, so one of the two setters must be called before any
 * forwarded method runs. MBeanServer methods do not declare IOException, so each forwarded method
 * catches it, logs it at info level and rethrows it as MBeanException where the signature already
 * declares that type, or as PogoRuntimeException otherwise.
 */
package com.norbevia.pogo.monitoring.jmx.remote.proxy;

import com.norbevia.pogo.monitoring.jmx.JMXDispatcherConnection;
import com.norbevia.pogo.util.PogoLogger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.loading.ClassLoaderRepository;

/**
 * An MBeanServer that forwards most calls to a remote MBeanServerConnection. Deserialization, instantiation,
 * registration and the class loader repository are handled by the underlying local MBeanServer.
 * The connection used for forwarding is the one set through setMBeanServer if present, otherwise the one
 * provided by the JMXDispatcherConnection.
 */
public class PogoMBeanServerForwarder implements MBeanServer {

    /**
     * Shared by all instances. It is used at debug level for calls served locally and at info
     * level for IO failures on forwarded calls.
     */
    private static PogoLogger log = PogoLogger.getLogger();

    /**
     * Local server that handles deserialize, instantiate, registerMBean and
     * getClassLoaderRepository. The forwarded methods never consult it, and only the constructors
     * set it.
     */
    private MBeanServer mBeanServer;

    /**
     * Fallback source of the forwarding connection. getMbs asks it for a connection on every
     * forwarded call instead of caching the result, so if the dispatcher later returns a different
     * connection, the next call uses that one.
     */
    private JMXDispatcherConnection jmxDispatcherConnection;

    /**
     * Overrides the dispatcher whenever it is non-null. Setting it back to null makes getMbs fall
     * back to the dispatcher again.
     */
    private MBeanServerConnection mbeanServerConnection;

    public PogoMBeanServerForwarder() {
        // Builds its own local server through MBeanServerFactory.createMBeanServer, which also
        // keeps a reference in the factory so findMBeanServer can return it. Use the other
        // constructor to share an existing server.
        this(MBeanServerFactory.createMBeanServer());
    }

    /**
     * No connection is set here, so the caller must still call setMBeanServer or
     * setJmxDispatcherConnection before using any forwarded method.
     */
    public PogoMBeanServerForwarder(MBeanServer server) {
        mBeanServer = server;
        log.debug("MBean server: ", mBeanServer);
    }

    /**
     * Return the connection used to route the final destination of the messages.
     */
    public MBeanServerConnection getMBeanServer() {
        // Returns the forwarding connection chosen by getMbs, not the local MBeanServer held in
        // mBeanServer, even though the name suggests the local server.
        return getMbs();
    }

    /**
     * Pass the connection in to be used by the Forwarder.
     * @param jmxDispatcherConnection       the dispatcher connection providing the MBeanServerConnection.
     */
    public void setJmxDispatcherConnection(JMXDispatcherConnection jmxDispatcherConnection) {
        // Has an effect only while no direct connection is set through setMBeanServer, because
        // getMbs checks that field first.
        this.jmxDispatcherConnection = jmxDispatcherConnection;
    }

    /**
     *
     * @param mbeanServerConnection         MbeanServerConnection used instead of the dispatcher connection when set.
     */
    public void setMBeanServer(MBeanServerConnection mbeanServerConnection) {
        // Takes priority over the dispatcher from the next forwarded call on. Passing null
        // restores the dispatcher path.
        this.mbeanServerConnection = mbeanServerConnection;
    }

    /**
     * Chooses the target of each forwarded call. With both setMBeanServer(conn) and a dispatcher
     * set, conn is returned. After setMBeanServer(null), the dispatcher's connection is returned.
     * With neither set, the dispatcher field is null and the call throws NullPointerException.
     */
    private MBeanServerConnection getMbs() {
        if (mbeanServerConnection != null) {
            return mbeanServerConnection;
        } else {
            return jmxDispatcherConnection.getMbeanServerConnection();
        }
    }

    public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException {
        // An IO failure here is logged and rethrown as PogoRuntimeException.
        try {
            getMbs().addNotificationListener(name, listener, filter, handback);
        } catch (java.io.IOException e) {
            log.info("Exception in addNotificationListener", e);
            throw new PogoRuntimeException("Exception in addNotificationListener", e);
        }
    }

    public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException {
        // As with the other overload, an IO failure is logged and rethrown as
        // PogoRuntimeException.
        try {
            getMbs().addNotificationListener(name, listener, filter, handback);
        } catch (java.io.IOException e) {
            log.info("Exception in addNotificationListener", e);
            throw new PogoRuntimeException("Exception in addNotificationListener", e);
        }
    }

    /**
     * IO failures are wrapped in MBeanException, which this signature declares, so callers see a
     * lost connection the same way as an exception from the MBean's constructor.
     * getTargetException on it returns the original IOException.
     */
    public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException,
                                                                                           InstanceAlreadyExistsException,
                                                                                           MBeanRegistrationException, MBeanException, NotCompliantMBeanException {
        try {
            return getMbs().createMBean(className, name);
        } catch (java.io.IOException e) {
            log.info("Exception in createMBean", e);
            throw new MBeanException(e);
        }
    }

    /**
     * Same remote creation and exception mapping as the two-argument form. loaderName travels with
     * the call and is resolved by the remote server, not by the local getClassLoader, which
     * ignores its argument.
     */
    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException,
                                                                                                                   InstanceAlreadyExistsException,
                                                                                                                   MBeanRegistrationException,
                                                                                                                   MBeanException, NotCompliantMBeanException,
                                                                                                                   InstanceNotFoundException {
        try {
            return getMbs().createMBean(className, name, loaderName);
        } catch (java.io.IOException e) {
            log.info("Exception in createMBean", e);
            throw new MBeanException(e);
        }
    }

    /**
     * params and signature are passed unchanged, and the remote server uses signature to select
     * the constructor.
     */
    public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws ReflectionException,
                                                                                                                                InstanceAlreadyExistsException,
                                                                                                                                MBeanRegistrationException, MBeanException,
                                                                                                                                NotCompliantMBeanException {
        try {
            return getMbs().createMBean(className, name, params, signature);
        } catch (java.io.IOException e) {
            log.info("Exception in createMBean", e);
            throw new MBeanException(e);
        }
    }

    /**
     * Combines an explicit loader name with constructor arguments. IO failures still surface as
     * MBeanException, as in the other three createMBean overloads.
     */
    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException,
                  MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException {
        try {
            return getMbs().createMBean(className, name, loaderName, params, signature);
        } catch (java.io.IOException e) {
            log.info("Exception in createMBean", e);
            throw new MBeanException(e);
        }
    }

    /**
     * Runs on the local server, so name must be registered there rather than behind the
     * connection. A name known only remotely gives InstanceNotFoundException.
     */
    public ObjectInputStream deserialize(ObjectName name, byte[] data) throws InstanceNotFoundException, OperationsException {
        log.debug("deserialize1", name);
        return mBeanServer.deserialize(name, data);
    }

    /**
     * Class loading uses the local server's class loader repository, the same one
     * getClassLoaderRepository returns.
     */
    public ObjectInputStream deserialize(String className, byte[] data) throws OperationsException, ReflectionException {
        log.debug("deserialize2", className);
        return mBeanServer.deserialize(className, data);
    }

    /**
     * loaderName must name a class loader MBean registered on the local server, not on the remote
     * one.
     */
    public ObjectInputStream deserialize(String className, ObjectName loaderName, byte[] data) throws InstanceNotFoundException,
                                                                                                     OperationsException, ReflectionException {
        log.debug("deserialize3", className);
        return mBeanServer.deserialize(className, loaderName, data);
    }

    /**
     * Retreive the named Attribute under the named MBean.
     */
    public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
        try {
            return getMbs().getAttribute(name, attribute);
        } catch (java.io.IOException e) {
            log.info("Exception in getAttribute", e);
            throw new MBeanException(e);
        }
    }

    /**
     * Unlike getAttribute, IO failures become PogoRuntimeException, because this signature
     * declares no MBeanException. Under JMX rules, attributes that cannot be read are left out of
     * the returned list rather than causing an exception.
     */
    public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException {
        try {
            return getMbs().getAttributes(name, attributes);
        } catch (java.io.IOException e) {
            log.info("Exception in getAttributes", e);
            throw new PogoRuntimeException("Exception in getAttributes", e);
        }
    }

    /**
     * We do not use the class loader functionality; the class loader of this class is returned.
     */
    public ClassLoader getClassLoader(ObjectName loaderName) throws InstanceNotFoundException {
        log.debug("getClassLoader", loaderName);
        // loaderName is only logged. The result is always this class's own loader, so
        // InstanceNotFoundException is never thrown, even for a name registered nowhere.
        return getClass().getClassLoader();
    }

    /**
     * We do not use the class loader functionality; the class loader of this class is returned.
     */
    public ClassLoader getClassLoaderFor(ObjectName mbeanName) throws InstanceNotFoundException {
        // mbeanName is ignored here as well, so every MBean, local or remote, reports the loader
        // of this class.
        log.debug("getClassLoaderFor", mbeanName);
        return getClass().getClassLoader();
    }

    public ClassLoaderRepository getClassLoaderRepository() {
        log.debug("getClassLoaderRepository");
        // Comes from the local server, whereas getClassLoader and getClassLoaderFor bypass it and
        // return this class's loader.
        return mBeanServer.getClassLoaderRepository();
    }

    public String getDefaultDomain() {
        // Reports the remote server's default domain, so ObjectNames built from it refer to the
        // remote side, not to the local server used by registerMBean.
        try {
            return getMbs().getDefaultDomain();
        } catch (java.io.IOException e) {
            log.info("Exception in getDefaultDomain", e);
            throw new PogoRuntimeException("Exception in getDefaultDomain", e);
        }
    }

    public String[] getDomains() {
        // Lists only the domains seen through the connection. MBeans registered locally through
        // registerMBean appear only if the connection reaches that same server.
        try {
            return getMbs().getDomains();
        } catch (java.io.IOException e) {
            log.info("Exception in getDomains", e);
            throw new PogoRuntimeException("Exception in getDomains", e);
        }
    }

    public Integer getMBeanCount() {
        try {
            // The remote count is returned as it is. On failure PogoRuntimeException is thrown.
            return getMbs().getMBeanCount();
        } catch (java.io.IOException e) {
            log.info("Exception in getMBeanCount", e);
            throw new PogoRuntimeException("Exception in getMBeanCount", e);
        }
    }

    /**
     * IntrospectionException and ReflectionException from the remote side propagate as declared.
     * Only IOException is converted, to PogoRuntimeException, since MBeanException is not declared
     * here.
     */
    public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException {
        try {
            return getMbs().getMBeanInfo(name);
        } catch (java.io.IOException e) {
            log.info("Exception in getMBeanInfo", e);
            throw new PogoRuntimeException("Exception in getMBeanInfo", e);
        }
    }

    public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException {
        try {
            // Looks the name up remotely, so an MBean added through registerMBean is found only if
            // the connection reaches the server that registration used.
            return getMbs().getObjectInstance(name);
        } catch (java.io.IOException e) {
            log.info("Exception in getObjectInstance", e);
            throw new PogoRuntimeException("Exception in getObjectInstance", e);
        }
    }

    /**
     * All four instantiate overloads run on the local server and return the new object without
     * registering it anywhere.
     */
    public Object instantiate(String className) throws ReflectionException, MBeanException {
        log.debug("instantiate1", className);
        return mBeanServer.instantiate(className);
    }

    public Object instantiate(String className, ObjectName loaderName) throws ReflectionException, MBeanException, InstanceNotFoundException {
        log.debug("instantiate2", className);
        // loaderName must name a class loader registered on the local server.
        return mBeanServer.instantiate(className, loaderName);
    }

    public Object instantiate(String className, Object[] params, String[] signature) throws ReflectionException, MBeanException {
        log.debug("instantiate3", className);
        // The local server picks the constructor from signature, so the types listed there must
        // match the objects in params.
        return mBeanServer.instantiate(className, params, signature);
    }

    public Object instantiate(String className, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, MBeanException, InstanceNotFoundException {
        log.debug("instantiate4", className);
        // Uses both a locally registered loader and an explicit constructor signature.
        return mBeanServer.instantiate(className, loaderName, params, signature);
    }

    /**
     * Invoke an operation on the named MBean.
     * @param name          the name of the MBean on which the operation is invoked.
     * @param operationName the name of the operation we wish to invoke.
     * @param params        the set of objects passed to the remote MBean.
     * @param signature     the type of the parameters which are passed in.
     */
    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
                                                                                                    throws InstanceNotFoundException,
                                                                                                            MBeanException,
                                                                                                            ReflectionException {
        // An IO failure is reported as an MBeanException wrapping the IOException. Callers can
        // tell it apart from an exception thrown by the operation itself only by inspecting
        // getTargetException.
        try {
            return getMbs().invoke(name, operationName, params, signature);
        } catch (java.io.IOException e) {
            log.info("Exception in invoke", e);
            throw new MBeanException(e);
        }
    }

    /**
     * test to see if the named MBean is an instance of the specified Class name.
     * @param name          the name of the MBean to be checked against the test class
     * @param className     the string representation of the name of the Class being tested.
     */
    public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException {
        try {
            // The check is answered by the remote server, so className is resolved on that side.
            return getMbs().isInstanceOf(name, className);
        } catch (java.io.IOException e) {
            log.info("Exception in isInstanceOf", e);
            throw new PogoRuntimeException("Exception in isInstanceOf", e);
        }
    }

    /**
     * @param name      Name of MBean in question.
     * @return true or false to indicate whether the named MBean has been registered with the MBeanServer
     */
    public boolean isRegistered(ObjectName name) {
        try {
            // A remote IO failure throws PogoRuntimeException rather than returning false. A false
            // result therefore always means the remote server answered that the name is not
            // registered.
            return getMbs().isRegistered(name);
        } catch (java.io.IOException e) {
            log.info("Exception in isRegistered", e);
            throw new PogoRuntimeException("Exception in isRegistered", e);
        }
    }

    /**
     * Return the set of MBeans, based upon the query for MBeans on the MBeanServer.
     * @param name          the ObjectName identifying the set of MBeans to be retreived.
     * @param query         the criteria used to filter the MBeans to be returned.
     * @return a set of ObjectInstances for the selected MBeans; an IO error throws PogoRuntimeException.
     */
    public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query) {
        try {
            // name and query are passed through unchanged, so JMX null rules apply on the remote
            // server: a null name with a null query selects every MBean there.
            return getMbs().queryMBeans(name, query);
        } catch (java.io.IOException e) {
            log.info("Exception in queryMBeans", e);
            throw new PogoRuntimeException("Exception in queryMBeans", e);
        }
    }

    public Set<ObjectName> queryNames(ObjectName name, QueryExp query) {
        try {
            // Follows the same null rules and exception mapping as queryMBeans, returning names
            // only.
            return getMbs().queryNames(name, query);
        } catch (java.io.IOException e) {
            log.info("Exception in queryNames", e);
            throw new PogoRuntimeException("Exception in queryNames", e);
        }
    }

    /**
     * We perform the registration locally by passing the registerMBean request onto the
     * MBeanServer we are attached to.
     */
    public ObjectInstance registerMBean(Object object, ObjectName name) throws InstanceAlreadyExistsException,
                                                                                                MBeanRegistrationException, NotCompliantMBeanException {
        // Stays local, together with the instantiate methods, so the registered object lives in
        // mBeanServer, not behind the connection.
        log.debug("registerMBean", name);
        return mBeanServer.registerMBean(object, name);
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener)
                                                                               throws InstanceNotFoundException,
                                                                                       ListenerNotFoundException {
        try {
            // The listener is identified by its MBean name. Every removeNotificationListener
            // overload maps IO failures to PogoRuntimeException, because none of them declares
            // MBeanException.
            getMbs().removeNotificationListener(name, listener);
        } catch (java.io.IOException e) {
            log.info("Exception in removeNotificationListener", e);
            throw new PogoRuntimeException("Exception in removeNotificationListener", e);
        }
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener)
                                                                                          throws InstanceNotFoundException,
                                                                                                  ListenerNotFoundException {
        try {
            // Under JMX rules this removes every registration of the listener object on the named
            // MBean, whatever filter and handback were used.
            getMbs().removeNotificationListener(name, listener);
        } catch (java.io.IOException e) {
            log.info("Exception in removeNotificationListener", e);
            throw new PogoRuntimeException("Exception in removeNotificationListener", e);
        }
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter,
                                           Object handback) throws InstanceNotFoundException, ListenerNotFoundException {
        try {
            // Removes only the registration that matches listener, filter and handback together.
            // If there is no exact match, JMX throws ListenerNotFoundException.
            getMbs().removeNotificationListener(name, listener, filter, handback);
        } catch (java.io.IOException e) {
            log.info("Exception in removeNotificationListener", e);
            throw new PogoRuntimeException("Exception in removeNotificationListener", e);
        }
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener,
                                           NotificationFilter filter, Object handback)
                                                                                       throws InstanceNotFoundException,
                                                                                               ListenerNotFoundException {
        try {
            // Applies the same exact-match rule as the ObjectName form above, for a listener
            // object added through addNotificationListener.
            getMbs().removeNotificationListener(name, listener, filter, handback);
        } catch (java.io.IOException e) {
            log.info("Exception in removeNotificationListener", e);
            throw new PogoRuntimeException("Exception in removeNotificationListener", e);
        }
    }

    /**
     * Note that the underlying MBean needs to be registered with the MBeanServer the call is forwarded to.
     */
    public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException,
                                                                                       AttributeNotFoundException,
                                                                                       InvalidAttributeValueException,
                                                                                       MBeanException, ReflectionException {
        try {
            // An IO failure becomes an MBeanException wrapping the IOException, matching
            // getAttribute and invoke.
            getMbs().setAttribute(name, attribute);
        } catch (java.io.IOException e) {
            log.info("Exception in setAttribute", e);
            throw new MBeanException(e);
        }
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException,
                                                                                                         ReflectionException {
        try {
            // As with getAttributes, JMX returns only the attributes actually set, and IO failures
            // become PogoRuntimeException.
            return getMbs().setAttributes(name, attributes);
        } catch (java.io.IOException e) {
            log.info("Exception in setAttributes", e);
            throw new PogoRuntimeException("Exception in setAttributes", e);
        }
    }

    public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException {
        try {
            // Unlike registerMBean, this goes through getMbs, so the name is looked up on whatever
            // server the current connection reaches. An MBean registered through this class can be
            // removed here only if that connection reaches the local server.
            getMbs().unregisterMBean(name);
        } catch (java.io.IOException e) {
            log.info("Exception in unregisterMBean", e);
            throw new PogoRuntimeException("Exception in unregisterMBean", e);
        }
    }
}
