/*
 * Checks that recording is off until a plug-in fixture method runs, that this first traced call
 * turns recording on and is recorded first, and that the start and stop window opens.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.evvelix.swing.Windows;

import fixture.plugin.Widget;

/**
 * A plug-in traced through PluginExecutionDataAspect: loading the aspect starts recording.
 */
public class PluginTest {

	@Test
	public void loadingTheAspectTurnsRecordingOnAndOpensTheWindow() throws Exception {
		assertFalse(JoinPointMap.getAddJoinPoint());
		new Widget().paint();
		assertTrue(JoinPointMap.getAddJoinPoint());
		assertEquals("paint", JoinPointMap.getJoinPointList().get(0).getCallSignature().getName());
		Windows.findFrame("EvveLix - Start and Stop Tracing");
	}
}
