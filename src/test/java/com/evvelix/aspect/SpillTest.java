/*
 * Traces Shop.countTo with only four calls allowed in memory, so most of the trace has to leave
 * memory before it is written. The test then checks that the written trace still holds every call
 * with its values and the closing return.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import fixture.data.Shop;

/**
 * A data trace larger than the calls kept in memory, with the options given as system properties
 * before tracing starts.
 */
public class SpillTest {

	static {
		// Set in a static block so the values are in place before tracing starts; the test then
		// checks that MAX_JPS_IN_MEMORY is 4.
		System.setProperty("com.evvelix.max.calls.in.memory", "4");
		// With loop removal off, each repeated call stays as its own entry.
		System.setProperty("com.evvelix.remove.loop.calls", "false");
	}

	private static void traceAndCheck(int last, int calls) {
		JoinPointMap.clear();
		JoinPointMap.setAddJoinPoint(true);
		// Each count(i) returns i and countTo returns their sum, e.g. 9 * 10 / 2 = 45 for last 9.
		new Shop(null, "bob").countTo(last);
		JoinPointMap.setAddJoinPoint(false);
		String[][] files = JoinPointMap.writeToFile("spill" + last);
		assertEquals("" + calls, files[0][1]);
		ArrayList trace = JoinPointMap.loadTraceFile(files[0][0]);
		// calls is last plus two: countTo, one entry per count, then countTo's return, e.g. 9 + 2
		// = 11.
		assertEquals(calls, trace.size());
		for(int i = 1; i <= last; i++) {
			CallData count = (CallData) ((ISequenceJoinPoint) trace.get(i)).getCallSignature();
			assertEquals("" + i, count.getParamValues()[0]);
			assertEquals("" + i, count.getReturnValue());
		}
		SequenceDataJoinPoint countTo = (SequenceDataJoinPoint) trace.get(0);
		assertEquals("bob", ((SerializedMap) countTo.getTargetInstance()).get("owner"));
		assertEquals("" + (last * (last + 1) / 2), ((CallData) countTo.getCallSignature()).getReturnValue());
		// The first entry must be matched to the last one even though, with four calls kept in
		// memory, the call left memory long before its return was recorded.
		assertEquals(trace.get(calls - 1), countTo.getMatchingJoinPoint());
	}

	@Test
	public void dataTraceIsSpilledToTempFilesAndWrittenWhole() {
		WorkFolder.clean();
		assertEquals(4, JoinPointMap.MAX_JPS_IN_MEMORY);
		// Run twice, with clear in between, to check that a second trace is not mixed into the
		// first.
		traceAndCheck(9, 11);
		traceAndCheck(6, 8);
	}
}
