/*
 * Checks that a report server handler that cannot be reconfigured leaves its process manager,
 * request queue and in-progress request limits untouched when it reads configuration. A nested
 * subclass swaps the handler's collaborators for anonymous overrides that only set flags on the
 * enclosing test. Each test runs one configuration method and then asserts that those flags are
 * still false. JUnit 3 creates a fresh test instance for each test method, so the flags start
 * false in every test.
 */
package com.norbevia.pogo.reportservice;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.contentmanager.coordinator.test.FakeConfiguration;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.reportservice.test.FakeProcessManager;

import junit.framework.TestCase;

public class NonReconfigurableReportServerHandlerTest extends TestCase
{
   /**
    * Each flag records whether the matching setter override ran. A true value means the handler
    * tried to apply a setting it should ignore.
    */
   private boolean setExecutionTimeLimitCalled = false;
   private boolean setDefaultTimeoutCalled = false;
   private boolean updateConnectionsPerProcessCalled = false;
   private boolean setMaxProcessCountCalled = false;
   
   private class ExtendedNRReportServerHandler
      extends NonReconfigurableReportServerHandler
   {
      
      /**
       * Assigns the inherited collaborator fields directly, so every call the handler makes on
       * them reaches these recording overrides.
       */
      private ExtendedNRReportServerHandler()
      {
         aProcessManager = new FakeProcessManager()
         {

            public void updateConnectionsPerProcess(int maxAffinityConnections, 
               int maxNonAffinityConnections )
            {
               updateConnectionsPerProcessCalled = true;
            }
            // not reconfigurable 
            public void setMaxProcessCount(int newMax)
            {
               setMaxProcessCountCalled = true;
            }
         };
         
         /* Do not reset default time out */
         aReportServerQueue = new ReportServerQueue()
         {
            public synchronized void setDefaultTimeout(long newDefaultTimeout)
            {
               setDefaultTimeoutCalled = true;
            }
         };
         
         // Null is passed to the constructor because this test uses only the overridden
         // setExecutionTimeLimit.
         inProgressRequests = new ReportServerInProgressRequests(null )
         {
            public void setExecutionTimeLimit(int newExecutionTimeout)
            { 
               setExecutionTimeLimitCalled = true;
            }
         };
         
         advancedSettingsConfigurationChange = new AdvancedSettingsConfigurationChange()
         {
            // Returns false for every configuration, including the null ones passed by the tests
            // below.
            public boolean check(Configuration aConfig)
            {
               return false;
            }
         };
         
         // An empty subclass, so the handler still has a monitor when configure runs.
         reportServerAttributeMonitor = new ReportServerAttributeMonitor()
         {
         };
      }

      /**
       * @see com.norbevia.pogo.reportservice.ReportServerHandler#setDispatcherGuid(java.lang.String)
       * Ignores the dispatcher guid.
       */
      protected void setDispatcherGuid(String newDispatcherGuid)
      {
         
      }
      
   }
   
   
   public void testGetServicePropertiesFromConfiguration()
   {
      ExtendedNRReportServerHandler h = new ExtendedNRReportServerHandler();
      h.getServicePropertiesFromConfiguration(null);
      /* Should leave the properties alone */
      assertEquals(false,setDefaultTimeoutCalled);
      assertEquals(false,setExecutionTimeLimitCalled);
   }
   
   public void testGetMaxProcessesFromConfig()
   {
      ExtendedNRReportServerHandler h = new ExtendedNRReportServerHandler();
      h.getMaxProcessesFromConfig(null, false);
      /* shouldn't call set max process count */
      assertEquals(setMaxProcessCountCalled,false);
      // Repeating the call with true shows the boolean argument does not change the outcome.
      h.getMaxProcessesFromConfig(null, true);
      assertEquals(setMaxProcessCountCalled,false);

   }
   
   public void testGetConnectionsFromConfiguration()
   {
      ExtendedNRReportServerHandler h = new ExtendedNRReportServerHandler();
      h.getConnectionsFromConfiguration(null, false);
      /*shouldn't be calling */
      assertEquals(updateConnectionsPerProcessCalled,false);
      // As above, both boolean values must leave connection counts unchanged.
      h.getConnectionsFromConfiguration(null, true);
      assertEquals(updateConnectionsPerProcessCalled,false);
   }
   
   public void testConfigure() throws Exception
   {
      ExtendedNRReportServerHandler h = new ExtendedNRReportServerHandler();
      Configuration config = new FakeConfiguration();
      // Sets the static self node ID to null before configure runs against the fake configuration.
      NodeID.setSelf(null);
      h.configure(config);      

      /* shouldn't be setting */
      assertEquals(false,setDefaultTimeoutCalled);
      assertEquals(false,setExecutionTimeLimitCalled);
   }
 }
