package com.evvelix.aspect;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Records between entry and exit of the advised call and writes one trace file per call.
 */
@Aspect
public abstract class HeadlessExecutionAspect extends ExecutionAspect {

	/**
	 * The chosen call, filled in by the concrete aspect.
	 */
	@Pointcut
	public abstract void entry();

	@Around("entry()")
	public Object aroundEntry(ProceedingJoinPoint thisJoinPoint) {
		return ajc$around$com_evvelix_aspect_HeadlessExecutionAspect$1$5f007b35(AspectUtil.closure(thisJoinPoint));
	}

	/**
	 * If the run throws, recording stays on and no file is written or cleared. Each completed run
	 * takes the next counter value for its file name.
	 */
	public Object ajc$around$com_evvelix_aspect_HeadlessExecutionAspect$1$5f007b35(AroundClosure closure) {
		try {
			JoinPointMap.setAddJoinPoint(true);
			Object obj = ajc$around$com_evvelix_aspect_HeadlessExecutionAspect$1$5f007b35proceed(closure);
			JoinPointMap.setAddJoinPoint(false);
			JoinPointMap.writeToFile("traceFile"+(JoinPointMap.traceFileCounter++)); 
			JoinPointMap.clear();
			return obj;
		} catch (Throwable undeclared$) {
			throw rethrow$(undeclared$);
		}
	}
	
	static Object ajc$around$com_evvelix_aspect_HeadlessExecutionAspect$1$5f007b35proceed(AroundClosure closure)
				throws Throwable {
		return closure.run(new Object[0]);
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
