/*
 * Records the trace fixture's calls in memory and prints each entry as direction, calling class,
 * target, repeat count and nesting level. Each test compares that text with the expected shape of
 * the call tree.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import fixture.trace.App;
import fixture.trace.Worker;

/**
 * How SuperExecutionAspect records the calls of one thread.
 */
public class TracingTest {

	@Before
	public void record() {
		JoinPointMap.clear();
		JoinPointMap.setAddJoinPoint(true);
	}

	private static String calls() {
		StringBuffer calls = new StringBuffer();
		ISequenceJoinPoint[] jps = JoinPointMap.getJoinPointList().getJoinPoints();
		for(int i = 0; i < jps.length; i++) {
			calls.append(jps[i].isReturnCall() ? "<- " : "-> ").append(jps[i].getThisClass()).append(' ')
					.append(jps[i].getTargetClass()).append('.').append(jps[i].getCallSignature().getName())
					.append(" x").append(jps[i].getNumberOfTimesCalledInLoop()).append(" level ").append(jps[i].getNestedLevel()).append('\n');
		}
		// Dropping the package prefix keeps the expected text short.
		return calls.toString().replace("fixture.trace.", "");
	}

	@Test
	public void repeatedCallsAreCountedOnceAndTheSourceIsTheEnclosingCall() throws Exception {
		// run(3) calls work three times; with loop removal on, the repeats fold into one entry
		// marked x3 with a single return.
		new App().run(3);
		assertEquals("-> App App.run x1 level 0\n"
				+ "-> App Worker.work x3 level 1\n"
				+ "-> Worker Worker.step x1 level 2\n"
				+ "<- App Worker.work x1 level 1\n"
				+ "<- App App.run x1 level 0\n", calls());
	}

	@Test
	public void repeatedCallsAreKeptWhenLoopRemovalIsOff() throws Exception {
		// The setting is static and shared, so the finally block restores it for the tests that
		// follow.
		JoinPointMap.setRemoveLoopCalls(false);
		try {
			new App().run(2);
		} finally {
			JoinPointMap.setRemoveLoopCalls(true);
		}
		assertEquals("-> App App.run x1 level 0\n"
				+ "-> App Worker.work x1 level 1\n"
				+ "-> Worker Worker.step x1 level 2\n"
				+ "<- App Worker.work x1 level 1\n"
				+ "-> App Worker.work x1 level 1\n"
				+ "-> Worker Worker.step x1 level 2\n"
				+ "<- App Worker.work x1 level 1\n"
				+ "<- App App.run x1 level 0\n", calls());
	}

	@Test(expected = IllegalStateException.class)
	public void aTracedCallThatThrowsStillThrows() {
		// The exception must pass through the recording unchanged.
		new Worker().fail();
	}
}
