/*
 * Checks that server-group proxy MBeans are created and then kept in step with the repository as
 * metric MBeans and dispatcher lists change. Four metric MBeans are registered over two
 * dispatchers in separate server groups, then proxies are built, and the repository's total MBean
 * count is asserted. The same ServerGroupCreation is then re-synced twice, once after an MBean is
 * removed and once against a new dispatcher list. Each step depends on the repository state left
 * by the step before it.
 */
package com.norbevia.pogo.monitoring.jmx.proxy;

import com.norbevia.pogo.config.DispatcherList;
import com.norbevia.pogo.monitoring.jmx.DispatcherServerGroup;
import com.norbevia.pogo.monitoring.jmx.DummyMBean;
import com.norbevia.pogo.monitoring.jmx.TestableMBeanRepository;

import javax.management.DynamicMBean;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import junit.framework.TestCase;

public class ServerGroupCreationTest extends TestCase
{

   public void testCreateProxyGroupMBeans() throws MalformedObjectNameException, NullPointerException,
           InstanceAlreadyExistsException,
           MBeanRegistrationException, NotCompliantMBeanException
   {
      TestableMBeanRepository repository = new TestableMBeanRepository();

      DispatcherList dispatcherList = new DispatcherList();
      dispatcherList.addDispatcher("guid1", "dispatcher1:9300/p2pd", "1.0", "path", "servergroup1", "");
      dispatcherList.addDispatcher("guid2", "dispatcher2:9300/p2pd", "1.0", "path", "servergroup2", "");

      DispatcherServerGroup dispatcherServerGroup = new DispatcherServerGroup(dispatcherList);
      // The repository must know the dispatcher groups before any registration, so that registered
      // dispatcher URLs can be matched to a server group.
      repository.setDispatcherServerGroup(dispatcherServerGroup);
      ObjectName objectName = ObjectName.getInstance("com.norbevia:type=Metrics,dispatcher=\"http://dispatcher1:9300/p2pd\",service=serviceA");
      // One DummyMBean instance is registered under all four names; only the ObjectName keys
      // differ.
      DynamicMBean mBean = new DummyMBean();
      repository.registerMBean(objectName, mBean);

      objectName = ObjectName.getInstance("com.norbevia:type=Metrics,dispatcher=\"http://dispatcher1:9300/p2pd\",service=serviceB");
      repository.registerMBean(objectName, mBean);

      objectName = ObjectName.getInstance("com.norbevia:type=Metrics,dispatcher=\"http://dispatcher2:9300/p2pd\",service=serviceA");
      repository.registerMBean(objectName, mBean);

      objectName = ObjectName.getInstance("com.norbevia:type=Metrics,dispatcher=\"http://dispatcher2:9300/p2pd\",service=serviceC");
      repository.registerMBean(objectName, mBean);

      int size;

      // The one ServerGroupCreation is reused for all later syncs, so it carries state across the
      // three assertions.
      ServerGroupCreation serverGroupCreation = new ServerGroupCreation(repository, null);

      serverGroupCreation.createProxyGroupMBeans();
      size = repository.getMBeans().size();
      // The exact totals fix how many proxy MBeans creation and sync produce, so any change to
      // proxy grouping shifts these numbers.
      assertEquals("SGC#001", 35, size);

      // objectName still holds the dispatcher2/serviceC name, so dispatcher2 is left with only
      // serviceA.
      repository.remove(objectName);

      serverGroupCreation.syncServerGroups(dispatcherServerGroup);
      size = repository.getMBeans().size();
      assertEquals("SGC#002", 31, size);

      // This list drops dispatcher1 and adds dispatcher3 in a new group, so the sync must both
      // remove and add proxies.
      DispatcherList dispatcherList2 = new DispatcherList();
      dispatcherList2.addDispatcher("guid2", "dispatcher2:9300/p2pd", "1.0", "path", "servergroup2", "");
      dispatcherList2.addDispatcher("guid3", "dispatcher3:9300/p2pd", "1.0", "path", "servergroup3", "");

      DispatcherServerGroup dispatcherServerGroup2 = new DispatcherServerGroup(dispatcherList2);

      objectName = ObjectName.getInstance("com.norbevia:type=Metrics,dispatcher=\"http://dispatcher3:9300/p2pd\",service=serviceD");
      repository.registerMBean(objectName, mBean);

      serverGroupCreation.syncServerGroups(dispatcherServerGroup2);

      size = repository.getMBeans().size();
      assertEquals("SGC#003", 28, size);
   }

   
}
