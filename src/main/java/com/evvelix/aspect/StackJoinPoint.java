package com.evvelix.aspect;

/**
 * Class holds limited information about the source and 
 * target classes of the JoinPoint that marks the execution of a method.
 * @see ExecutionAspect
 * @see JoinPointMap
 * 
 */
public class StackJoinPoint implements ISequenceJoinPoint
{

	private static final long serialVersionUID = 1L;

	private boolean isReturnCall;
	private CallSignature signature;
	private String thisClass;
    private String targetClass;

    private long uniqueCallCode;
    String threadId;
    private int lineNumber;
    private String withinType;

    private ISequenceJoinPoint matchingJoinPoint;
    private long jpIndex;
    private long startTime,endTime;
    
    /**
     * indicates how many times the calls are repeated in a loop
     *
     */
    private int numberOfTimesCalledInLoop=1;
    /**
     * Call depth when recorded. A return join point copies the level of its forward call.
     */
    private int nestedLevel = 0;


    /**
     * Create a new StackJoinPoint with given source, target and signature.
     *
     */
    public StackJoinPoint(long jpIndex,boolean isReturnCall,
	        CallSignature signature, String thisClass, String targetClass,
	        String kind, int hashCode, long uniqueCallCode, int stackHashcode,String threadId,
	        int lineNumber,String withinType) {
    	this.jpIndex=jpIndex;
    	this.isReturnCall=isReturnCall;
        this.signature = signature;
        this.thisClass = thisClass;
        this.targetClass = targetClass;
        this.uniqueCallCode = uniqueCallCode;
		this.threadId=threadId;
		this.lineNumber=lineNumber;
		this.withinType=withinType;
    }


    /**
     * A forward call and its return join point both carry the forward call's index here, so the
     * pair shares one code.
     */
    public final long getUniqueCallCode()
    {
    	return uniqueCallCode;
    }

    public final String getThisClass() {
        return thisClass;
    }
    
    /**
     * indicates the class that will be actually called.
     *
     */
    public final String getTargetClass() {
        return targetClass;
    }

    /**
     * Compares class names only, so calls between two instances of one class count as self calls.
     */
    public final boolean isSelfCall() {
        return thisClass.equals(targetClass);
    }

    //join points are equal when their unique call codes match
    public final boolean equals(Object obj)
    {
    	if(obj!=null)
    	{
    		String clzName=obj.getClass().getName();
    		if(clzName.equals("com.evvelix.aspect.StackJoinPoint")||
    			clzName.equals("com.evvelix.aspect.SequenceDataJoinPoint"))
    		{
    			if(this.uniqueCallCode==((StackJoinPoint)obj).uniqueCallCode)		
    				return true;
    		}
    	}
    	return false;
    }

    //equal join points share their unique call code, so they hash alike
    public final int hashCode()
    {
    	return (int)(uniqueCallCode^(uniqueCallCode>>>32));
    }

    /**
     * Gives e.g. com.x.Foo:42. A null withinType prints as null.
     */
    public String getSourceLocation() {
		return new StringBuffer(String.valueOf(withinType)).append(":").
			append(lineNumber).toString();
    }
    
    /**
     * Signature of the method represented by target class that will be called.
     *
     */
    public final CallSignature getCallSignature() {
        return signature;
    }
    
	public final String getWithinType() {
		return withinType;
	}
	
	public final boolean isReturnCall() {
		return isReturnCall;
	}
    
	public final void setReturnCall(boolean isReturnCall) {
		this.isReturnCall = isReturnCall;
	}

	public ISequenceJoinPoint getMatchingJoinPoint() {
		return matchingJoinPoint;
	}

	public void setMatchingJoinPoint(ISequenceJoinPoint match) {
		matchingJoinPoint = match;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public long getIndex() {
		return jpIndex;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	/**
	 * Only meaningful once both times are set. The aspect sets them in milliseconds.
	 */
	public long getResponseTime()
	{
		return endTime-startTime;
	}

	public String getThreadId() {
		return threadId;
	}
	
	/**
	 * Afterwards isSelfCall returns true.
	 */
	public void changeToSelfCall()
	{
		thisClass=targetClass;
	}

	public void resetTarget(String targetClass)
	{
		this.targetClass=targetClass;
	}
	
	public void resetSource(String thisClass)
	{
		this.thisClass=thisClass;
	}
	
	/**
	 * Starts at 1 for the recorded call itself and gains one for each repeat the aspect skips.
	 */
	public void incrementLoopCallCount()
	{
		numberOfTimesCalledInLoop++;
	}
	
	public int getNumberOfTimesCalledInLoop()
	{
		return numberOfTimesCalledInLoop;
	}
	
	public final int getNestedLevel() {
		return nestedLevel;
	}

	public final void setNestedLevel(int nestedLevel) {
		this.nestedLevel = nestedLevel;
	}

}
