/*
 * Runs the headless fixture Job three times on the current thread. Each run that returns writes a
 * numbered trace file named after the thread, and a run that throws writes none.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import fixture.headless.Job;

/**
 * A chosen call traced through HeadlessExecutionDataAspect, with no window.
 */
public class HeadlessTest {

	@Test
	public void eachCompletedRunWritesATraceFile() {
		WorkFolder.clean();
		String thread = Thread.currentThread().getName();
		new Job().run(false);
		new Job().run(false);
		assertEquals(3, JoinPointMap.loadTraceFile("traceFile1_" + thread + ".ser").size());
		assertTrue(new File("traceFile2_" + thread + ".ser").exists());
		try {
			// run(true) makes Job throw, and the third trace file must then be missing.
			new Job().run(true);
			fail();
		} catch(IllegalStateException e) {
			assertFalse(new File("traceFile3_" + thread + ".ser").exists());
		}
	}
}
