/*
 * Builds trace files from calls given in JVM descriptor form through TraceFileGenerator.addCall,
 * then writes them with one file per thread. The tests cover loading, merging, splitting, listing
 * classes and methods, and adding return entries. Each test starts from a clean folder and an
 * empty map.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

/**
 * Trace files built from JVM-format calls, then read and reshaped through JoinPointMap.
 */
public class TraceFileTest {

	@Before
	public void clear() {
		WorkFolder.clean();
		JoinPointMap.clear();
	}

	private static String[][] writeTwoThreads(String name) {
		// The last argument is 0 for a call and 1 for its return, as the repeated add further down
		// shows.
		TraceFileGenerator.addCall(1, "first", 1, "Lshop/Cart;", "add", "(Lshop/Item;I)Z", "Lshop/Ui;", 10, 0);
		TraceFileGenerator.addCall(1, "first", 2, "Lshop/Item;", "price", "()D", "Lshop/Cart;", 20, 0);
		TraceFileGenerator.addCall(2, "second", 3, "Lshop/Store;", "save", "([Lshop/Item;)V", "Lshop/Cart;", 30, 0);
		// Closes the first add, so thread first ends with three entries and thread second with
		// one.
		TraceFileGenerator.addCall(1, "first", 1, "Lshop/Cart;", "add", "(Lshop/Item;I)Z", "Lshop/Ui;", 10, 1);
		return JoinPointMap.writeToFile(name);
	}

	@Test
	public void jvmSignaturesBecomeJavaNames() {
		TraceFileGenerator.addCall(1, "agent", 7, "Lorg/jfree/chart/ChartPanel;", "mouseEntered",
				"(IILjava/awt/geom/Rectangle2D;)Ljava/awt/geom/Point2D;", "Lorg/jfree/chart/Chart;", 5, 0);
		String[][] files = JoinPointMap.writeToFile("jvmti");
		ArrayList trace = JoinPointMap.loadTraceFile(files[0][0]);
		assertEquals(1, trace.size());
		ISequenceJoinPoint jp = (ISequenceJoinPoint) trace.get(0);
		CallSignature signature = jp.getCallSignature();
		StringBuffer params = new StringBuffer();
		for(int i = 0; i < signature.getParamTypeNames().length; i++) {
			params.append(i == 0 ? "" : ",").append(CallSignature.getSimpleName(signature.getParamTypeNames()[i]));
		}
		assertEquals("Point2D mouseEntered(int,int,Rectangle2D)", signature.getReturnTypeName() + " " + signature.getName() + "(" + params + ")");
		assertEquals("org.jfree.chart.Chart", jp.getThisClass());
		assertEquals("org.jfree.chart.ChartPanel", jp.getTargetClass());
		// The call code passed in, 7, is kept as the unique call code.
		assertEquals(7, jp.getUniqueCallCode());
	}

	@Test
	public void traceFilesAreLoadedMergedSplitAndListed() throws Exception {
		String[][] files = writeTwoThreads("shop");
		// One file per thread, named from the given name and the thread name; the second element
		// is the entry count as a string.
		assertEquals(2, files.length);
		assertEquals("shop_first.ser", new File(files[0][0]).getName());
		assertEquals("3", files[0][1]);
		assertEquals("shop_second.ser", new File(files[1][0]).getName());

		// The inputs are given in reverse order, yet the merged file must come out sorted by index
		// across both threads.
		JoinPointMap.mergeFiles(new String[] { files[1][0], files[0][0] }, "merged.ser");
		ArrayList merged = JoinPointMap.loadTraceFile("merged.ser");
		assertEquals(4, merged.size());
		for(int i = 1; i < merged.size(); i++) {
			assertTrue(((ISequenceJoinPoint) merged.get(i - 1)).getIndex() < ((ISequenceJoinPoint) merged.get(i)).getIndex());
		}

		// Splits into pieces of at most three entries, named with a prefix that starts at 1, so
		// four entries give pieces of 3 and 1.
		JoinPointMap.splitJPFile("merged.ser", 3);
		assertEquals(3, JoinPointMap.loadTraceFile("1_merged.ser").size());
		assertEquals(1, JoinPointMap.loadTraceFile("2_merged.ser").size());

		// Classes are listed in first-seen order, callers as well as targets: Ui calls Cart, Cart
		// calls Item, and Cart calls Store.
		assertEquals(Arrays.asList(new String[] { "shop.Ui", "shop.Cart", "shop.Item", "shop.Store" }),
				Arrays.asList(JoinPointMap.getClassesInScenario("merged.ser")));
		HashMap methods = JoinPointMap.getClassesAndMethodsInScenario("merged.ser");
		// Keyed by target class only, so Cart, Item and Store appear and Ui, which is never a
		// target, does not.
		assertEquals(3, methods.size());
		// Each method is described like a declaration, ending with the short name of its class.
		assertEquals(Arrays.asList(new String[] { "public double price() declared in Item" }), methods.get("shop.Item"));

		// add returns in the trace; price and save get a return call added after them
		ArrayList rebuilt = JoinPointMap.rebuildJPsWithReturnCalls(merged);
		// Four entries plus two added returns make six, but a HashSet keeps only three, one per
		// call code 1, 2 and 3, so the test expects a call and its return to be equal.
		assertEquals(6, rebuilt.size());
		assertEquals(3, new HashSet(rebuilt).size());
		// Index 2 follows add and price, so it is price's added return and carries price's code 2.
		ISequenceJoinPoint added = (ISequenceJoinPoint) rebuilt.get(2);
		assertTrue(added.isReturnCall());
		assertEquals(2, added.getUniqueCallCode());
	}

	@Test
	public void mergeFailsOnSameIndexOrEmptyFile() throws Exception {
		String[][] files = writeTwoThreads("twice");
		try {
			// The same file given twice yields duplicate indexes, which the merge rejects.
			JoinPointMap.mergeFiles(new String[] { files[0][0], files[0][0] }, "twice.ser");
			fail();
		} catch(RuntimeException e) {
			assertTrue(e.getMessage().startsWith("Trace file merge failed. Two joinpoints have same index."));
		}
		// An empty list written to a file is rejected as well, with the file name on the message's
		// second line.
		JoinPointMap.writeToFile("empty.ser", new ArrayList());
		try {
			JoinPointMap.mergeFiles(new String[] { files[0][0], "empty.ser" }, "twice.ser");
			fail();
		} catch(RuntimeException e) {
			assertEquals("Trace file merge failed. Trace file cannot be read or is empty.\nempty.ser", e.getMessage());
		}
	}
}
