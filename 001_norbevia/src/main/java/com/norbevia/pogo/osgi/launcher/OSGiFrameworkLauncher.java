/*
 * Starts an OSGi framework from the first FrameworkFactory implementation that ServiceLoader
 * finds, and keeps it so it can later be stopped or waited on. start must run before stop or
 * waitForStop.
 */
package com.norbevia.pogo.osgi.launcher;

import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

public class OSGiFrameworkLauncher {
  private Framework framework;

  public Bundle start(Map<String, String> config) throws BundleException {
    FrameworkFactory frameworkFactory = getFrameworkFactory();
    framework = frameworkFactory.newFramework(config);
    framework.start();
    // A Framework is itself the system bundle, so it is returned as a Bundle.
    return framework;
  }

  protected FrameworkFactory getFrameworkFactory() throws BundleException {
    try {
      // When no implementation is on the class path, next() throws NoSuchElementException, which
      // is wrapped in a BundleException.
      return ServiceLoader.load(FrameworkFactory.class).iterator().next();
    }
    catch (Exception e) {
      throw new BundleException("Unable to start framework ", e);
    }
  }

  public void stop() throws BundleException {
    framework.stop();
  }

  public void waitForStop() throws InterruptedException {
    // wait indefinitely 
    framework.waitForStop(0);
  }
}
