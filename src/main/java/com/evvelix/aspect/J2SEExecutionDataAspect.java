/*
 * Prepares JDBC tracing at the program's entry, then proceeds with the entry and returns its
 * result. A node agent port of -1 means recording is enabled here and SwingStartStop.main returns
 * before the entry starts; any other port starts the node agent through AspectUtil without
 * touching the recording flag. No trace file is written when the entry ends.
 */
package com.evvelix.aspect;

import com.evvelix.swing.SwingStartStop;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;

@Aspect
public abstract class J2SEExecutionDataAspect extends ExecutionDataAspect {

	/**
	 * The program's entry, filled in by the concrete aspect.
	 */
	@Pointcut
	public abstract void entry();

	@Around("entry()")
	public Object aroundEntry(ProceedingJoinPoint thisJoinPoint) {
		return traceFromEntry(AspectUtil.closure(thisJoinPoint));
	}

	public Object traceFromEntry(AroundClosure closure) {
		try {
			if (AspectUtil.getNodeAgentPort() == -1){
				JoinPointMap.setAddJoinPoint(true);
				SwingStartStop.main(new String[0]);
			}
			else{
				AspectUtil.startNodeAgent();
			}
			return proceedEntry(closure);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	static Object proceedEntry(AroundClosure closure)
				throws Throwable {
		return closure.run(new Object[0]);
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
