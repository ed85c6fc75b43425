package com.evvelix.aspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public abstract class ExecutionAspect extends SuperExecutionAspect {

	/**
	 * The implementation of this method should return the
	 * CallSignature object that represents the specified join point.
	 */
	public CallSignature getCallSignature(JoinPoint joinPoint) {
    // Only the static part is used, so no argument values are captured. Static initializers yield
    // null.
    return AspectUtil.getCallSignature(joinPoint.getStaticPart());
	}	

	/**
	 * The implementation of this method should return the
	 * Serialized version of the object that is passed.
	 */
	public Object serializeObject(Object object) {
    // Returns null here, so no argument value is recorded unless a subclass overrides this.
    return null;
	}

  /**
   * The implementation of this method should return the
   * Serialized version of the object that is passed.
   */
  public Object serializeReturnObject(Object object) {
    return null;
  }
  
	/**
	 * The implementation of this method should return the
	 * StackJoinPoint object specific to that implementation.
	 */
	public StackJoinPoint createJoinPoint(long jpIndex, boolean isReturnCall, 
			CallSignature methodSignature, String thisClassName, 
			String targetClassName, String kind, int hashCode, 
			long uniqueCallCode, int stackHashcode, String threadId,
			int lineNumber, String withinType, Object thisObject,
			Object targetObject) {
		// thisObject and targetObject are accepted but not passed on.
		return new StackJoinPoint(jpIndex, isReturnCall, methodSignature, 
				thisClassName, targetClassName, kind, 
				hashCode, uniqueCallCode, stackHashcode, threadId,
				lineNumber, withinType);
	}

}
