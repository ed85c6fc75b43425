/*
 * Records each test matched by entry() in the same way, on top of ExecutionDataAspect. It clears
 * JoinPointMap and enables recording, then runs the test. In a finally block it writes that test's
 * trace file, clears the map and disables recording, even when the test throws.
 */
package com.evvelix.aspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;

@Aspect
public abstract class JUnitExecutionDataAspect extends ExecutionDataAspect  {

	/**
	 * The test methods, filled in by the concrete aspect.
	 */
	@Pointcut
	public abstract void entry();

	@Around("entry()")
	public Object aroundEntry(ProceedingJoinPoint thisJoinPoint) {
		return traceEntry(AspectUtil.closure(thisJoinPoint), thisJoinPoint);
	}
	
	public Object traceEntry(AroundClosure aroundClosure, JoinPoint thisJoinPoint) {
		try {
			// Clearing first drops any points left over from an earlier recording.
			JoinPointMap.clear();
			JoinPointMap.setAddJoinPoint(true);
			Object result = null;
			try {
				result = proceedEntry(aroundClosure);
			} finally {
				JoinPointMap.writeToFile(JUnitAspectUtil.getTraceFileNameForTest(thisJoinPoint));
				JoinPointMap.clear();
				JoinPointMap.setAddJoinPoint(false);
			}
			return result;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	static Object proceedEntry(AroundClosure closure) throws Throwable {
		return closure.run(new Object[] {  });
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
	throws T {
		// T is erased, so the original throwable is thrown as it is, without a throws clause.
		throw (T) thrown;
	}

}
