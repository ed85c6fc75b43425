/*
 * Runs the data fixture App with recording on, writes the recorded calls to trace files and reads
 * them back. The checks cover argument values, return values, the target's field values and the
 * SQL text of JDBC calls.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import fixture.data.App;

/**
 * A program traced through J2SEExecutionDataAspect: values and SQL.
 */
public class DataTraceTest {

	/**
	 * Return entries are skipped, so the entry found is the call itself; its CallData also carries
	 * the return value.
	 */
	static SequenceDataJoinPoint find(ArrayList trace, String target, String method) {
		for(int i = 0; i < trace.size(); i++) {
			SequenceDataJoinPoint jp = (SequenceDataJoinPoint) trace.get(i);
			if(!jp.isReturnCall() && target.equals(jp.getTargetClass()) && method.equals(jp.getCallSignature().getName()))
				return jp;
		}
		throw new AssertionError(method + " not traced");
	}

	@Test
	public void valuesAndSqlAreRecorded() throws Exception {
		WorkFolder.clean();
		App.main(new String[0]);
		JoinPointMap.setAddJoinPoint(false);
		// files[0][0] is the path of the first trace file written.
		String[][] files = JoinPointMap.writeToFile("data");
		ArrayList trace = JoinPointMap.loadTraceFile(files[0][0]);

		SequenceDataJoinPoint buy = find(trace, "fixture.data.Shop", "buy");
		CallData call = (CallData) buy.getCallSignature();
		// Arguments are stored as strings, so the int 3 comes back as "3".
		assertEquals(Arrays.asList(new Object[] { "apple?", "3" }), Arrays.asList(call.getParamValues()));
		assertEquals("6", call.getReturnValue());
		SerializedMap shop = (SerializedMap) buy.getTargetInstance();
		assertEquals("fixture.data.Shop", shop.get(AspectUtil.CLASS_NAME));
		assertEquals("ann", shop.get("owner"));
		assertEquals("[1, 2]", shop.get("shelves"));
		// The connection field is neither a super-primitive nor an array, so only its class name
		// is kept; the test checks only that it is an H2 class.
		assertTrue(((String) shop.get("connection")).startsWith("org.h2."));

		SequenceDataJoinPoint insert = find(trace, "java.sql.PreparedStatement", "executeUpdate");
		// For this JDBC call the recorded first argument is the SQL with the bound values filled
		// in.
		assertEquals("insert into orders values (apple?, 3)", ((CallData) insert.getCallSignature()).getParamValues()[0]);
		// getThisClass names the calling class, which tells apart the SQL run by Shop from the SQL
		// run by App.
		assertEquals("fixture.data.Shop", insert.getThisClass());
		SequenceDataJoinPoint create = find(trace, "java.sql.Statement", "execute");
		assertEquals("create table orders (item varchar(20), quantity int)", ((CallData) create.getCallSignature()).getParamValues()[0]);
		assertEquals("fixture.data.App", create.getThisClass());
	}
}
