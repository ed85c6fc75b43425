/*
 * Runs a single chosen call as one JDBC recording session. The flag that isTracingOn reads is set
 * before the call proceeds and cleared when it returns, after which the gathered join points go to
 * a numbered trace file and JoinPointMap is reset.
 */
package com.evvelix.aspect;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;

@Aspect
public abstract class HeadlessExecutionDataAspect extends ExecutionDataAspect {

	/**
	 * The chosen call, filled in by the concrete aspect.
	 */
	@Pointcut
	public abstract void entry();

	@Around("entry()")
	public Object aroundEntry(ProceedingJoinPoint thisJoinPoint) {
		return traceEntry(AspectUtil.closure(thisJoinPoint));
	}

	public Object traceEntry(AroundClosure closure) {
		try {
			JoinPointMap.setAddJoinPoint(true);
			Object obj = proceedEntry(closure);
			// Clearing the flag first means any execute made during the write and clear is not
			// recorded.
			JoinPointMap.setAddJoinPoint(false);
			JoinPointMap.writeToFile("traceFile"+(JoinPointMap.traceFileCounter++));
			JoinPointMap.clear();
			return obj;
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
