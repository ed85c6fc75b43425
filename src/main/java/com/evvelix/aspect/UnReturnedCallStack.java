package com.evvelix.aspect;

import java.util.HashMap;
import java.util.Stack;

/**
 * For each thread, the list positions of the calls that have not returned yet, innermost on top.
 */
class UnReturnedCallStack {

	private static HashMap threadStackMap = new HashMap();

	static synchronized void push(String threadIdName, int index) {
		Stack stack = (Stack) threadStackMap.get(threadIdName);
		if(stack == null) {
			stack = new Stack();
			threadStackMap.put(threadIdName, stack);
		}
		stack.push(new Integer(index));
	}

	/**
	 * Does nothing on an empty stack, since JoinPointMap.clear() may run while calls are still open.
	 */
	static synchronized void pop(String threadIdName) {
		Stack stack = (Stack) threadStackMap.get(threadIdName);
		if(stack != null && !stack.isEmpty())
			stack.pop();
	}

	/**
	 * Returns -1 when the thread has no open call.
	 */
	static synchronized int peek(String threadIdName) {
		Stack stack = (Stack) threadStackMap.get(threadIdName);
		if(stack == null || stack.isEmpty())
			return -1;
		return ((Integer) stack.peek()).intValue();
	}

	static synchronized void clear() {
		threadStackMap.clear();
	}
}
