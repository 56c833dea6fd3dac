/*
 * Exercises ActiveCMChecker through TestableActiveCMChecker, whose second constructor argument is
 * true only in the two tests that expect a failed check. Each test builds a checker, gets an
 * ActiveCMControl from getNewInstance, runs either one direct check or background checking, and
 * asserts isCurrentlyOK on that control.
 */
package com.norbevia.pogo.contentmanager.coordinator;

import junit.framework.TestCase;

/**
 * JUnit Test Class  for the ActiveCMChecker.
 */

public class ActiveCMCheckerTest extends TestCase
{

	/**
	 * Passed as the first constructor argument of every checker in these tests.
	 */
	private int timeout = 5;
	
  public ActiveCMCheckerTest()
  {
      super();
  }


	/**
	 * check when server will not throw any error
	 */
	public void testCheck()
  {
    ActiveCMChecker checker = new TestableActiveCMChecker(timeout, false);
    ActiveCMControl activeCMControl = ActiveCMControl.getNewInstance();
    
    // A single direct check, so its result can be asserted right away without waiting.
    checker.check();
    assertEquals("ACMCT#001", true, activeCMControl.isCurrentlyOK());
  }  

	/**
	 * check when server throws an error
	 */
	public void testFailCheck()
  {
    ActiveCMChecker checker = new TestableActiveCMChecker(timeout, true);
    ActiveCMControl activeCMControl = ActiveCMControl.getNewInstance();
    
    checker.check();
    assertEquals("ACMCT#002", false, activeCMControl.isCurrentlyOK());
  }
  
  /**
   * Test that some checks have really happened.
   */
  public void testStartChecking() throws InterruptedException
  {
    ActiveCMChecker checker = new TestableActiveCMChecker(timeout, false);
    ActiveCMControl activeCMControl = ActiveCMControl.getNewInstance();
    checker.setDelay(5);
    checker.startChecking();
    // Waits ten times the delay set above so the started checking can run before the control is
    // read.
    Thread.sleep(50);
    assertEquals("ACMCT#003", true, activeCMControl.isCurrentlyOK());
    checker.stopChecking();
  } 
  
  /**
   * Test a communication error
   */
  public void testStartCheckingFailure() throws InterruptedException
  {
    ActiveCMChecker checker = new TestableActiveCMChecker(timeout, true);
    ActiveCMControl activeCMControl = ActiveCMControl.getNewInstance();
    checker.setDelay(5);
    checker.startChecking();
    Thread.sleep(50);
    assertEquals("ACMCT#004", false, activeCMControl.isCurrentlyOK());
    checker.stopChecking();
  } 

}
