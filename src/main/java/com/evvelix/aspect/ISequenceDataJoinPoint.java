/*
 * Adds the recorded this and target objects to a join point.
 */
package com.evvelix.aspect;

public interface ISequenceDataJoinPoint extends ISequenceJoinPoint{
	
	public Object getThisInstance();
	
	public Object getTargetInstance();

}
