/*
 * Contract for one recorded call or return event in a trace: what was called, between which
 * classes, on which thread, when, and how deeply nested, with a link to its matching counterpart.
 * Three methods rewrite an event after it is recorded, turning it into a self call or renaming its
 * source or target.
 */
package com.evvelix.aspect;

import java.io.Serializable;

public interface ISequenceJoinPoint extends Serializable {
	
	public int hashCode();
	
	public long getUniqueCallCode();
	
	public String getThreadId();
	
	public String getThisClass();
	
	public String getTargetClass();
	
	public boolean isSelfCall();

	public String getSourceLocation();
	
	public int getLineNumber();
	
	public String getWithinType();
	
	public CallSignature getCallSignature();
	
	public boolean isReturnCall();
	
	public ISequenceJoinPoint getMatchingJoinPoint();
	
	public long getIndex();
	
	public long getResponseTime();
	
	public long getStartTime();
	
	public long getEndTime();
	
	public void changeToSelfCall();
	
	public void resetTarget(String name);
	
	public void resetSource(String name);
	
	public int getNumberOfTimesCalledInLoop();
	
	public int getNestedLevel();

}
