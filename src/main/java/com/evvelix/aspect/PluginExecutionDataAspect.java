/*
 * When the class loads, turns join point recording on and then runs SwingStartStop.main with no
 * arguments.
 */
package com.evvelix.aspect;

import com.evvelix.swing.SwingStartStop;

import org.aspectj.lang.annotation.Aspect;

@Aspect
public abstract class PluginExecutionDataAspect extends ExecutionDataAspect {
	static {
		JoinPointMap.setAddJoinPoint(true);
		SwingStartStop.main(new String[0]);
	}
}
