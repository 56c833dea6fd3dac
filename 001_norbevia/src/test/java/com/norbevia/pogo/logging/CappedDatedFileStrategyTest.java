/*
 * Checks that the capped dated strategy names its next file from a prefix, a formatted date and a
 * suffix inside a log folder that does not exist yet. The date is pinned by overriding getDate.
 */
package com.norbevia.pogo.logging;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Dated log files, of which only the newest few are kept.
 */
public class CappedDatedFileStrategyTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void firstFileIsNamedWhileTheLogFolderDoesNotExistYet()
    {
        File logs = new File(folder.getRoot(), "logs");
        CappedDatedFileStrategy strategy = new CappedDatedFileStrategy(logs, "pogo", ".log", "yyyy-MM-dd", 5) {
            @Override
            protected Date getDate() { return new GregorianCalendar(2024, 0, 15).getTime(); }
        };
        // GregorianCalendar months start at zero, so (2024, 0, 15) is January 15. The pattern
        // yyyy-MM-dd turns that into 2024-01-15, which goes between pogo and .log.
        assertEquals(new File(logs, "pogo2024-01-15.log"), strategy.nextFile());
    }
}
