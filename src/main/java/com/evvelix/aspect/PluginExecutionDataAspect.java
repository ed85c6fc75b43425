package com.evvelix.aspect;

import com.evvelix.swing.SwingStartStop;

public abstract class PluginExecutionDataAspect extends ExecutionDataAspect {
	static {
		JoinPointMap.setAddJoinPoint(true);
		SwingStartStop.main(new String[0]);
	}
}
