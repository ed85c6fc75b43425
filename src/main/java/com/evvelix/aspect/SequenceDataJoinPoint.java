package com.evvelix.aspect;

/**
 * Class holds limited information about the source and 
 * target classes of the JoinPoint that marks the execution of a method.
 * It will maintain context information of data values
 * 
 */

public class SequenceDataJoinPoint extends StackJoinPoint implements ISequenceDataJoinPoint
{
	private static final long serialVersionUID = 1L;

	/**
	 * source side data object of the call
	 *
	 */
	private Object thisInstance;
	
	/**
	 * target side data object of the call
	 *
	 */
	private Object targetInstance;
	
	public SequenceDataJoinPoint(long jpIndex,boolean isReturnCall,
	        CallSignature signature, String thisClass, String targetClass, String kind, int hashCode,
	        long uniqueCallCode, int stackHashcode,String threadId,int lineNo,String withinType,
	        Object thisInstance,Object targetInstance)
	{
		super(jpIndex,isReturnCall,signature, thisClass, targetClass, kind, hashCode,
		        uniqueCallCode, stackHashcode,threadId,lineNo,withinType);
		this.thisInstance=thisInstance;
		this.targetInstance=targetInstance;
	}

	public Object getTargetInstance() {
		return targetInstance;
	}

	public Object getThisInstance() {
		return thisInstance;
	}

	/**
	 * Called after its chunk is written to a temp file, to bound memory. Afterwards both instance
	 * getters and getThreadId return null.
	 */
	void freeCallData() {
		thisInstance=null;
		targetInstance=null;
		((CallData)getCallSignature()).freeCallData();
		// threadId is package-visible in StackJoinPoint, so it is cleared directly.
		threadId=null;
	}
		
}
