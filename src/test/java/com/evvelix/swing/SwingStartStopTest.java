/*
 * Starts the traced fixture application and drives its start and stop tracing window through the
 * Windows helpers. The test checks the messages for malformed trace paths, then stops tracing with
 * a valid base path and checks the written trace files and the window's listing. A single button
 * toggles between stopping and starting tracing, so the clicks must come in this order.
 */
package com.evvelix.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JTextField;

import org.junit.Test;

import com.evvelix.aspect.JoinPointMap;
import com.evvelix.aspect.WorkFolder;

import fixture.trace.App;

/**
 * A program traced through J2SEExecutionAspect, stopped and started from its window.
 */
public class SwingStartStopTest {

	/**
	 * Joins the text of every editor pane in the depth-first order Windows.find returns, so one
	 * search covers all listed messages.
	 */
	private static String messages(Frame frame) {
		StringBuffer text = new StringBuffer();
		ArrayList panes = Windows.find(frame, JEditorPane.class);
		for(int i = 0; i < panes.size(); i++) {
			text.append(((JEditorPane) panes.get(i)).getText());
		}
		return text.toString();
	}

	@Test
	public void programIsTracedFromTheStartStopWindow() throws Exception {
		WorkFolder.clean();
		App.main(new String[0]);
		Frame frame = Windows.findFrame("EvveLix - Start and Stop Tracing");
		JTextField traceFile = (JTextField) Windows.find(frame, JTextField.class).get(0);
		JButton stop = Windows.button(frame, "Stop Tracing");

		// In turn, a bare name, a name with an extension and a path ending in a separator each
		// answer with a message dialog.
		traceFile.setText("CallTrace");
		assertEquals("Please provide the absolute path of the trace file like c:\\CallTrace", Windows.clickForMessage(stop));
		traceFile.setText(new File("calls.ser").getAbsolutePath());
		assertEquals("Enter file name without any extension like c:\\CallTrace", Windows.clickForMessage(stop));
		traceFile.setText(new File("calls").getAbsolutePath() + File.separator);
		assertEquals("There is no trace file name.", Windows.clickForMessage(stop));

		String path = new File("calls").getAbsolutePath();
		traceFile.setText(path);
		Windows.click(stop);
		assertEquals("Start Tracing", stop.getText());
		// Trace files are named from the base path plus an underscore and a suffix, so base
		// /x/calls on thread main gives /x/calls_main.ser.
		String thread = Thread.currentThread().getName();
		assertTrue(new File(path + "_" + thread + ".ser").exists());
		assertTrue(new File(path + "_worker.ser").exists());
		assertTrue(new File(path + "_AllThreads.ser").exists());
		String listed = messages(frame);
		assertTrue(listed, listed.indexOf(path + "_" + thread + ".ser</font>") != -1);
		// With (?s) letting . cross line breaks, the regex takes the number in the cell after the
		// all-threads file name, so ...AllThreads.ser</font></td><td><font>42 yields 42.
		assertEquals(JoinPointMap.loadTraceFile(path + "_AllThreads.ser").size() + "",
				listed.replaceAll("(?s).*AllThreads.ser</font>\\s*</td>\\s*<td>\\s*<font[^>]*>\\s*(\\d+).*", "$1"));

		Windows.click(stop);
		assertEquals("Stop Tracing", stop.getText());
		assertTrue(JoinPointMap.isEmpty());
		assertTrue(JoinPointMap.getAddJoinPoint());
		Windows.click(stop);
		assertFalse(JoinPointMap.getAddJoinPoint());
		assertTrue(messages(frame).indexOf("Call trace is empty.") != -1);
	}
}
