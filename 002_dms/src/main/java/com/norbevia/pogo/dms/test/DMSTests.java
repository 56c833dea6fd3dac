/*
 * Assembles the scenario classes into one JUnit suite in a fixed order. Each class is loaded by
 * its fully qualified name and cached in a static field, so renaming or moving a class means
 * updating its string here too. DMSTest rebuilds its shared client whenever the running test class
 * changes, so each entry here triggers one fresh service run before its tests.
 */
package com.norbevia.pogo.dms.test;

import junit.framework.Test;
import junit.framework.TestSuite;

public class DMSTests extends TestSuite 
{
	/**
	 * Each field is null until suite() first runs; after that the cached value is reused instead
	 * of loading the class again.
	 */
	static Class dmsTestRunClass                 ;
	static Class dmsTestRunBadClass              ;
	static Class dmsTestRunSyncClass             ;
	static Class dmsTestRunSpecificationClass    ;
	static Class dmsTestRunSpecBadClass          ;
	static Class dmsTestRunSpecDuffClass         ;
	static Class dmsTestRunSpecDuffNoLogClass    ;
	static Class dmsTestRunSpecSyncClass         ;
	static Class dmsTestRunMonClass         			;
	static Class dmsTestRunMonPrimClass				;
	static Class dmsTestRunBackClass                          ;
	static Class dmsTestRunBackMethodClass              ;
	static Class dmsTestRunBackMonMethodClass  ;
	
	public static Test suite ()
	{
		// The order of the addTestSuite calls is the order in which the classes run, for example
		// DMSTestRun first and then DMSTestRunBad.
		TestSuite suite= new TestSuite();

		suite.addTestSuite(dmsTestRunClass == null 
							? (dmsTestRunClass = classForName("com.norbevia.pogo.dms.test.DMSTestRun"))
							: dmsTestRunClass ) ;

		suite.addTestSuite(dmsTestRunBadClass == null 
							? (dmsTestRunBadClass = classForName("com.norbevia.pogo.dms.test.DMSTestRunBad"))
							: dmsTestRunBadClass ) ;

		suite.addTestSuite(dmsTestRunSyncClass == null 
							? (dmsTestRunSyncClass = classForName("com.norbevia.pogo.dms.test.DMSTestRunSync"))
							: dmsTestRunSyncClass ) ;

		suite.addTestSuite(dmsTestRunSpecificationClass == null 
							? (dmsTestRunSpecificationClass = classForName("com.norbevia.pogo.dms.test.DMSTestRunSpecification"))
							: dmsTestRunSpecificationClass ) ;

		suite.addTestSuite(dmsTestRunSpecBadClass == null 
							? (dmsTestRunSpecBadClass = classForName("com.norbevia.pogo.dms.test.DMSTestRunSpecBad"))
							: dmsTestRunSpecBadClass ) ;

		suite.addTestSuite(dmsTestRunSpecDuffClass == null 
							? (dmsTestRunSpecDuffClass = classForName("com.norbevia.pogo.dms.test.DMSTestRunSpecDuff"))
							: dmsTestRunSpecDuffClass ) ;

		suite.addTestSuite(dmsTestRunSpecDuffNoLogClass == null 
							? (dmsTestRunSpecDuffNoLogClass = classForName("com.norbevia.pogo.dms.test.DMSTestRunSpecDuffNoLog"))
							: dmsTestRunSpecDuffNoLogClass ) ;

		suite.addTestSuite(dmsTestRunSpecSyncClass == null 
							? (dmsTestRunSpecSyncClass = classForName("com.norbevia.pogo.dms.test.DMSTestRunSpecSync"))
							: dmsTestRunSpecSyncClass ) ;
			
			// The monitor and background scenarios come after the run and spec cases.
			suite.addTestSuite(dmsTestRunMonClass == null 
							? (dmsTestRunMonClass = classForName("com.norbevia.pogo.dms.test.DMSTestRunMon"))
							: dmsTestRunMonClass ) ;

			suite.addTestSuite(dmsTestRunMonPrimClass == null 
							? (dmsTestRunMonPrimClass = classForName("com.norbevia.pogo.dms.test.DMSTestRunMonPrim"))
							: dmsTestRunMonPrimClass ) ;

			suite.addTestSuite(dmsTestRunBackClass == null 
							? (dmsTestRunBackClass = classForName("com.norbevia.pogo.dms.test.DMSTestRunBack"))
							: dmsTestRunBackClass ) ;

			suite.addTestSuite(dmsTestRunBackMethodClass == null 
							? (dmsTestRunBackMethodClass = classForName("com.norbevia.pogo.dms.test.DMSTestRunBackMethod"))
							: dmsTestRunBackMethodClass ) ;

			suite.addTestSuite(dmsTestRunBackMonMethodClass == null 
							? (dmsTestRunBackMonMethodClass = classForName("com.norbevia.pogo.dms.test.DMSTestRunBackMonMethod"))
							: dmsTestRunBackMonMethodClass ) ;

		return suite;

	}

	/**
	 * Wraps the checked ClassNotFoundException in NoClassDefFoundError, an unchecked Error, so
	 * suite() can call this inline without a throws clause; a misspelled name therefore stops
	 * suite construction outright.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
