// Stand-in for the outside configuration library: path helpers. Relative paths are resolved
// against the install's bin/ folder, which is the process working directory (user.dir).
package com.norbevia.cclcfgapi;

import java.io.File;
import java.io.IOException;

public class CCLConfigurationUtils {

    private CCLConfigurationUtils() {
    }

    public static String resolveEffectivePath(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("user.dir"), path);
        }
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
