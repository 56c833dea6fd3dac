/*
 * Installs a fixed list of bundle files when started. The file names come from this handler's
 * configuration, and the directory and bundleContext fields are inherited from
 * BundleInstallerHandler. Messages are ignored.
 */
package com.norbevia.pogo.osgi.launcher;

import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PogoLogger;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class BundleFileListInstallerHandler extends BundleInstallerHandler {

  private static PogoLogger log = PogoLogger.getLogger();
  private String[] bundleList;

  public BundleFileListInstallerHandler() {
    super(log.getNativeLogger());
  }

  @Override
  public void contextualize(Element config) throws PogoException {
    super.contextualize(config);
    bundleList = getBundleList(config);
  }

  /**
   * Expects a bundles element with bundle children, and each child's trimmed text becomes one
   * entry, in document order. If there is no bundles element, dom4j returns null and contextualize
   * fails.
   */
  private String[] getBundleList(Element config) {
    ArrayList<String> bundles = new ArrayList<String>();
    List<Element> elements = config.element("bundles").elements("bundle");
    for (Element element : elements) {
      bundles.add(element.getTextTrim());
    }
    return bundles.toArray(new String[bundles.size()]);
  }

  @Override
  public void start() {
    // Installation follows the superclass start and uses the inherited directory and bundleContext
    // fields as they stand after it.
    super.start();
    BundleFileListInstaller dsBundleInstaller = new BundleFileListInstaller(directory, bundleList);
    dsBundleInstaller.install(bundleContext);
  }

  @Override
  public void invokeImpl(MessageContext mc) throws PogoException {
    // Does nothing, this handler only installs bundles.
  }

  // Only use for testing 
  public String getDirectoryLocationForTesting() {
    return directory;
  }

  // Only use for testing 
  public String[] getBundleListForTesting() {
    return bundleList;
  }
}
