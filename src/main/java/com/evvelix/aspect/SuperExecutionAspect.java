package com.evvelix.aspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.SourceLocation;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Aspect that builds a sequence diagram by using software context information
 * like target and source class information, signature of call etc.
 * Allows sub-aspects to provide custom implementation of the abstract methods.
 *
 */
@Aspect
public abstract class SuperExecutionAspect
{

	/**
	 * The executions to trace, filled in by the concrete aspect.
	 */
	@Pointcut
	public abstract void scope();

	@Around("scope()")
	public Object aroundScope(ProceedingJoinPoint thisJoinPoint) {
		return traceCall(AspectUtil.closure(thisJoinPoint), thisJoinPoint);
	}

    	/**
    	 * Returning null makes the aspect run the call without recording it.
    	 */
    	public abstract CallSignature getCallSignature(JoinPoint jp);

    	/**
    	 * can be overriden for custom serialization.
		 *
		 */
	    public abstract Object serializeObject(Object obj);
	    
	    /**
	     * returns a serialized version of the return object,
	     * or null to keep the call signature's return value unchanged.
		 *
		 */
	    public abstract Object serializeReturnObject(Object obj);
	    
	    /**
	     * construct an instance of stack joinpoint
		 *
		 */
	    public abstract StackJoinPoint createJoinPoint(long jpIndex,boolean isReturnCall,
			    CallSignature signature, String thisClass, String targetClass,
				        String kind, int hashCode, long uniqueCallCode, int stackHashcode,String threadId,
				        int lineNumber,String withinType,Object thisInstance,Object targetInstance);
	    
    	/**
    	 * records a forward join point before the call and its matching
    	 * return join point after it, skipping repeated loop calls if enabled.
    	*/
		public Object traceCall(AroundClosure aroundClosure, JoinPoint thisJoinPoint) {		
	try
	{
		// Two switches are checked: the global one, and the list's own flag. The list flag is
		// turned off while a skipped loop call runs, so calls nested inside it are not recorded
		// either.
		if(!JoinPointMap.getAddJoinPoint())
			return proceedCall(aroundClosure);
		JoinPointList jpList = JoinPointMap.getJoinPointList();
		if(!jpList.getAddJoinPoint())
			return proceedCall(aroundClosure);

		//extract software context information
		SourceLocation sourceLocation = thisJoinPoint.getSourceLocation();
		   
		String targetClassName=null;
		
		Object targetInstance=thisJoinPoint.getThis();		
		// getThis is null in a static context, so the enclosing type names the target.
		if(targetInstance==null)
		{		
			//no executing instance, use the enclosing type
			targetClassName=sourceLocation.getWithinType().getName();
		}
		else {
				targetClassName = targetInstance.getClass().getName();				
			}		
		
		String threadIdStr=JoinPointMap.getCurrentThreadIdName();
		String sourceClassName=null;
		Object sourceInstance=null;

		// The source is the target of the innermost unreturned call on this thread. With no such
		// call, the call is treated as a self call.
		if (jpList.getSize() == 0)
			sourceClassName = targetClassName;
		else
		{
			/*
			if the join point list is not empty, then the top most joinpoint in stack
			provides the context for the source of the current thread.
			*/
			int enclosingJpIndex=UnReturnedCallStack.peek(threadIdStr);
			if(enclosingJpIndex==-1)
				sourceClassName=targetClassName;
			else
			{
				//get the target class from top most element
				StackJoinPoint sjp=(StackJoinPoint) (jpList.get(enclosingJpIndex));
				sourceClassName=sjp.getTargetClass();
			}
		}		
		
		CallSignature callSignature=getCallSignature(thisJoinPoint);

		if(callSignature==null)
			return proceedCall(aroundClosure);

		int enclosingJpIndex=UnReturnedCallStack.peek(threadIdStr);

		//if remove loop calls option is marked true then any loop call that is repeating between two class or objects
		//should not be included (only the outermost call should display)
		
		if(JoinPointMap.getRemoveLoopCalls())
		{
			//first check whether the enclosing call is the same call
			if(enclosingJpIndex>=0&&enclosingJpIndex<jpList.getSize())
			{
				StackJoinPoint sjp=(StackJoinPoint) (jpList.get(enclosingJpIndex));
				if(sourceClassName.equals(sjp.getThisClass())&&targetClassName.equals(sjp.getTargetClass())&&callSignature.getLongName().equals(sjp.getCallSignature().getLongName()))
				{
					jpList.setAddJoinPoint(false);
					Object retObj=null;
					try{
						sjp.incrementLoopCallCount();
						retObj= proceedCall(aroundClosure);
					}
					finally {
						// Restored in finally so a skipped call that throws does not leave
						// recording off.
						jpList.setAddJoinPoint(true);
					}
					return retObj;
				}
			}
			//attempt to find a loop
			for(int i=jpList.getSize()-1;enclosingJpIndex>=0&&i>enclosingJpIndex;i--)
			{
				StackJoinPoint sjp=(StackJoinPoint) (jpList.get(i));
				if(!sjp.isReturnCall()&&sourceClassName.equals(sjp.getThisClass())&&targetClassName.equals(sjp.getTargetClass())
						&&callSignature.getLongName().equals(sjp.getCallSignature().getLongName()))
				{
					jpList.setAddJoinPoint(false);
					Object retObj=null;
					try{
						sjp.incrementLoopCallCount();
						retObj= proceedCall(aroundClosure);
					}
					finally {
						jpList.setAddJoinPoint(true);
					}
					return retObj;
				}
			}
		}

		
		targetInstance=serializeObject(targetInstance);
		// This index is also used as uniqueCallCode, linking the forward join point to its return
		// join point.
		long forwardCallIndex=JoinPointMap.getJPIndex();
		
		StackJoinPoint currentJoinPoint=createJoinPoint(forwardCallIndex,false,callSignature, 
				sourceClassName,targetClassName,
				thisJoinPoint.getKind(),0,
				forwardCallIndex,//since the index will be unique for this joinpoint in the joinpointlist
				0,threadIdStr,
				sourceLocation.getLine(),
				sourceLocation.getWithinType().getName(),
				sourceInstance,targetInstance);
		currentJoinPoint.setStartTime(System.currentTimeMillis());
		// Post-increment: this call gets the current depth and its callees one more. The finally
		// block undoes it.
		currentJoinPoint.setNestedLevel(jpList.nestedLevel++);
		jpList.add(currentJoinPoint);
		// Only calls whose signature is not exactly CallData go to the merged list.
		if(!hasContextData(callSignature))
			JoinPointMap.addToMergedJPList(currentJoinPoint);
		
		// Pushed after add, so size-1 is this join point's index. Nested calls peek it to find
		// their source.
		UnReturnedCallStack.push(threadIdStr, jpList.getSize()-1);
    	Object retObj = null;
		try {
			retObj = proceedCall(aroundClosure);
		} finally {
			// All return handling is in finally, so a call that throws still gets an end time and
			// its stack entry popped.
			currentJoinPoint.setEndTime(System.currentTimeMillis());

			// A null from serializeReturnObject leaves the signature's return value unchanged.
			Object serializedRetObj=serializeReturnObject(retObj);
			if(serializedRetObj!=null)
				((CallData)callSignature).setReturnValue(serializedRetObj);
			
			UnReturnedCallStack.pop(threadIdStr);
			jpList.nestedLevel--;
			// If nothing was recorded after the forward call, no return join point is added and
			// the forward one keeps no match. No return here, so an exception from the call goes on.
			if(!(jpList.getSize()>0&&jpList.get(jpList.getSize()-1).
					getUniqueCallCode()==currentJoinPoint.getUniqueCallCode()))
			{
				// Takes a fresh index but reuses forwardCallIndex as its unique call code.
				StackJoinPoint returnJoinPoint=createJoinPoint(JoinPointMap.getJPIndex(),true,callSignature, 
						sourceClassName,targetClassName,
						thisJoinPoint.getKind(),0,
						forwardCallIndex,//same index as of its forward call
						0,threadIdStr,
						sourceLocation.getLine(),
						sourceLocation.getWithinType().getName(),
						sourceInstance,targetInstance);
				currentJoinPoint.setMatchingJoinPoint(returnJoinPoint);
				returnJoinPoint.setMatchingJoinPoint(currentJoinPoint);
				returnJoinPoint.setNestedLevel(currentJoinPoint.getNestedLevel());
				jpList.add(returnJoinPoint);
				if(!hasContextData(callSignature))
					JoinPointMap.addToMergedJPList(returnJoinPoint);
			}
		}
		return retObj;
	}
	catch(Throwable t){throw rethrow(t);}
	}

	static Object proceedCall(AroundClosure closure) throws Throwable {
        return closure.run(new Object[] {});
    }
	
	/**
	 * True only when the signature's exact class is CallData.
	 */
	private boolean hasContextData(CallSignature callSignature)
	{
		if(CallData.class.getName().equals(callSignature.getClass().getName()))
			return true;
		return false;
	}

	/**
	 * Rethrows checked throwables unwrapped, so the advice needs no throws clause.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
	throws T {
		throw (T) thrown;
	}
	
}
