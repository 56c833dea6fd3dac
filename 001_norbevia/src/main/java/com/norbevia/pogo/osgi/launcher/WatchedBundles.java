/*
 * Keeps a synchronized map from files to the OSGi bundles installed from them, so that later calls
 * can start or remove those bundles by file. installFiles installs each file through the bundle
 * context and records only the installs that succeed; failures are logged and skipped.
 * startInstalled starts recorded bundles that are not already active, not uninstalled and not
 * fragments. removeFiles stops and uninstalls the bundle recorded for each file and then forgets
 * that file.
 */
package com.norbevia.pogo.osgi.launcher;

import com.norbevia.pogo.util.PogoLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

public class WatchedBundles {
    private static final String FILE_PREFIX = "file://";
    private static final PogoLogger log = PogoLogger.getLogger();
    private Map<File, Bundle> installedBundles;

    public WatchedBundles() {
        // The synchronized wrapper makes each single put, get or remove atomic.
        installedBundles = Collections.synchronizedMap(new HashMap<File, Bundle>());
    }

    public Map<File, Bundle> installFiles(BundleContext bundleContext, List<File> files) {
        for (File file : files) {
            log.debug("Installing bundle for file: ", file);
            installFile(bundleContext, file);
        }
        // Returns the shared map itself, so callers see later installs and removals.
        return installedBundles;
    }

    private void installFile(BundleContext bundleContext, File file) {
        try {
            String fileUri = constructFileUriString(file);
            Bundle bundle = bundleContext.installBundle(fileUri);
            // A file that is installed again replaces its earlier entry.
            installedBundles.put(file,  bundle);
            log.debug("Added to installed: ", file);
        } catch (Exception e) {
            log.error("Unable to install " + file, e);
        }
    }

    String constructFileUriString(File file) {
        return FILE_PREFIX + file.toURI().getPath();
    }

    public void removeFiles(ArrayList<File> files) {
        for (File file : files) {
            log.debug("Removing bundle for file: ", file);
            remove(file);
        }
    }

    void remove(File file) {
        if (installedBundles.containsKey(file)) {
            Bundle bundle = installedBundles.get(file);
            try {
                stopAndUninstallBundle(bundle);
            } catch (BundleException e) {
                log.error("Unable to stop or uninstall bundle: " + bundle.getSymbolicName(), e);
            }
            // The entry is dropped even when stop or uninstall threw, so the file is not retried
            // on a later removal.
            installedBundles.remove(file);
        }
    }

    private void stopAndUninstallBundle(Bundle bundle) throws BundleException {
        if (bundleIsNotUninstalled(bundle)) {
            // Stop comes before uninstall; a fragment cannot be stopped, so it is only uninstalled.
            // A bundle that is already uninstalled is left untouched.
            if (bundleIsNotFragment(bundle))
                bundle.stop();
            bundle.uninstall();
        }
    }

    public void startInstalled() {
        Iterator<Map.Entry<File, Bundle>> iterator = installedBundles.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<File, Bundle> installedBundle = iterator.next();
            if (!startBundle(installedBundle.getValue())) {
                // A bundle whose start threw is forgotten, so a later removeFiles call will not
                // uninstall it.
                iterator.remove();
            }
        }
    }

    private boolean startBundle(Bundle bundle) {
        try {
            if (shouldStartBundle(bundle)) {
                log.debug("Starting bundle: ", bundle.getSymbolicName());
                bundle.start();
            }
            // Also true when the start was skipped because the bundle is active, uninstalled or a
            // fragment.
            return true;
        } catch (BundleException e) {
            log.error("Unable to start bundle: " + bundle.getSymbolicName(), e);
        }
        return false;
    }

    private boolean shouldStartBundle(Bundle bundle) {
        return bundleIsNotActive(bundle) && bundleIsNotUninstalled(bundle) && bundleIsNotFragment(bundle);
    }

    private boolean bundleIsNotActive(Bundle bundle) {
        return bundle.getState() != Bundle.ACTIVE;
    }

    private boolean bundleIsNotUninstalled(Bundle bundle) {
        return (bundle.getState() != Bundle.UNINSTALLED);
    }

    private boolean bundleIsNotFragment(Bundle bundle) {
        String fragmentHost = "Fragment-Host";
        // A bundle counts as a fragment when its manifest has a Fragment-Host header.
        return getBundleHeader(bundle, fragmentHost) == null;
    }

    private String getBundleHeader(Bundle bundle, String fragmentHost) {
        return bundle.getHeaders().get(fragmentHost);
    }

    Bundle getBundle(File file) {
        return installedBundles.get(file);
    }
}
