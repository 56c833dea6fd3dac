package com.norbevia.pogo.reportservice.util;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

/** The native kill of a running process reports the kill command's own exit code. */
public class ReportServerProcessCommandsTest
{
    @Test
    public void killOfRunningProcessReturnsZero() throws Exception
    {
        // Several kills in a row: the kill command's exit is often not yet recorded when its
        // output ends.
        for (int i = 0; i < 5; i++)
        {
            Process p = new ProcessBuilder("sh", "-c", "echo $$; exec sleep 30").start();
            try
            {
                int pid = Integer.parseInt(new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().trim());
                assertEquals(0, ReportServerProcessCommands.runKillCommand(pid));
            }
            finally
            {
                p.destroy();
            }
        }
    }
}
