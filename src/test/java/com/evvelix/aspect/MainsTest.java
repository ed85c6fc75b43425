/*
 * Runs the small main methods of several classes with standard output and standard error sent into
 * one buffer, and compares what each one printed.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The small mains, as run from the command line.
 */
public class MainsTest {

	/**
	 * The original streams are kept so that restore can put them back after each test, even one
	 * that fails.
	 */
	private PrintStream out = System.out;
	private PrintStream err = System.err;
	private ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void capture() {
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
	}

	@After
	public void restore() {
		System.setOut(out);
		System.setErr(err);
	}

	private String printed() {
		// Line separators become \n so the expected text is the same on every platform; reset
		// empties the buffer so each check sees only the output of the last main.
		String text = printed.toString().replace(System.getProperty("line.separator"), "\n");
		printed.reset();
		return text;
	}

	@Test
	public void eachMainPrintsWhatItsCodeSays() throws Exception {
		AspectUtil.main(new String[0]);
		assertEquals("java.lang.String\n", printed());
		CallSignature.main(new String[0]);
		assertEquals("Thread[][]\n", printed());
		JoinPointList.main(new String[0]);
		assertEquals("3\n", printed());

		// TempFileWriter.main reads a file by this name, so the test first writes two serialized
		// lists, of two and of zero elements, which match the two counts printed.
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream("newFileName"));
		oos.writeObject(new ArrayList(Arrays.asList(new String[] { "a", "b" })));
		oos.writeObject(new ArrayList());
		oos.close();
		TempFileWriter.main(new String[0]);
		assertEquals("Mark supported:false\nNumber of calls:2\nNumber of calls:0\n", printed());

		TraceFileGenerator.main(new String[0]);
		// TraceFileGenerator.main prints nothing, so what it did is checked through the list it
		// leaves under thread 1 and name aaa.
		assertEquals("", printed());
		ISequenceJoinPoint jp = JoinPointMap.getJoinPointList(1, "aaa").get(0);
		assertEquals("org.jfree.chart.ChartPanel", jp.getTargetClass());
		assertEquals("mouseEntered", jp.getCallSignature().getName());
	}
}
