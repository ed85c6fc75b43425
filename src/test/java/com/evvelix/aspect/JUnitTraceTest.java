/*
 * Runs the SampleCase fixture through JUnitCore with the JUnit aspect active. Each test method,
 * passing or failing, is expected to get a three-entry trace file in a folder named after the test
 * class.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;

import fixture.junit.SampleCase;

/**
 * JUnit tests traced through JUnitExecutionAspect, one trace file per test method.
 */
public class JUnitTraceTest {

	@Test
	public void eachTestWritesItsTraceFile() {
		WorkFolder.clean();
		// One of the fixture's tests fails on purpose, and its trace must still be written.
		assertEquals(1, JUnitCore.runClasses(new Class[] { SampleCase.class }).getFailureCount());
		String folder = "evvelix" + File.separator + "JUnitTraceFiles" + File.separator + "SampleCase" + File.separator;
		String thread = "_" + Thread.currentThread().getName() + ".ser";
		assertEquals(3, JoinPointMap.loadTraceFile(folder + "passes" + thread).size());
		assertEquals(3, JoinPointMap.loadTraceFile(folder + "fails" + thread).size());
		// Afterwards recording is off and nothing is left in memory, so later tests start empty.
		assertFalse(JoinPointMap.getAddJoinPoint());
		assertTrue(JoinPointMap.isEmpty());
	}
}
