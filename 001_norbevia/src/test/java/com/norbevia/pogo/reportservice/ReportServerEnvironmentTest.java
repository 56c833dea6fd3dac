package com.norbevia.pogo.reportservice;

import java.util.Map;

import junit.framework.TestCase;

public class ReportServerEnvironmentTest extends TestCase
{
	public ReportServerEnvironmentTest()
	{
		super();
	}
	
	public void testRunCommand()
	{
		String[] output;
		
		// test null
		output = ReportServerEnvironment.runCommand(null);
		assertNull(output);
		
		// test bogus command
		output = ReportServerEnvironment.runCommand("hlfkhfkhi");
		// An unknown program makes exec throw, so runCommand returns null.
		assertNull(output);
		
		// test something we know should work
		output = ReportServerEnvironment.runCommand("ping");
		// Relies on ping being on the path; only non-null output is checked.
		assertNotNull(output);		

		// test something we know should work
		output = ReportServerEnvironment.runCommand("ping -h");
		assertNotNull(output);		
	}
	
	public void testGetEnv()
	{
		Map env;
		
		env = ReportServerEnvironment.getenv();
	
		assertNotNull(env);
		// Expects at least one variable, which requires one of the environment commands to
		// succeed.
		assertTrue(env.size() > 0);
	}
}
