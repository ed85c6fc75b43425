package com.evvelix.aspect;

/**
 * A call signature that also keeps the recorded argument values and the return value of one call.
 */
public class CallData extends CallSignature {

	private static final long serialVersionUID = 1l;

	private Object[] paramValues;
	private Object returnValue;

	public CallData(String methodName, String clazzName, int modifiers, 
													String returnClassName, String[] paramClassNames, String[] paramNames, 
													String[] exceptionClassNames, Object[] paramValues) {
		super(methodName, clazzName, modifiers, returnClassName, paramClassNames, paramNames, exceptionClassNames);
		this.paramValues = paramValues;
	}

	public Object[] getParamValues() {
		return paramValues;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(Object returnValue) {
		this.returnValue = returnValue;
	}

	/**
	 * Drops the argument values once they are written to a temp file, to free memory. The return
	 * value stays: a call still open when its chunk was written gets it only later, and
	 * JoinPointMap.writeToFile completes the written call with it.
	 */
	void freeCallData() {
		paramValues = null;
	}
}
