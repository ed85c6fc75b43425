/*
 * Around each test matched by entry(), clears and switches on recording in JoinPointMap and runs
 * the test. In a finally block it then writes the recorded join points to that test's trace file,
 * clears them and switches recording off, so a failing test still gets its file.
 */
package com.evvelix.aspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;

@Aspect
public abstract class JUnitExecutionAspect extends ExecutionAspect  {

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
			JoinPointMap.clear();
			JoinPointMap.setAddJoinPoint(true);
			Object result = null;
			try {
				result = proceedEntry(aroundClosure);
			} finally {
				// The file is written before clearing so that it holds this test's points.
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
		// The cast is unchecked and erased, so any throwable, checked or not, leaves unchanged.
		throw (T) thrown;
	}

}
