/*
 * Traces JDBC work through three advices: prepare calls store their SQL against the returned
 * statement, setter calls record each bound value by position for the calling thread, and execute
 * calls become timed join points in JoinPointMap's list, linked to the thread's innermost open
 * call on UnReturnedCallStack. Execute depends on the SQL stored at prepare time, and a prepared
 * statement with none stored runs untraced. Every execute removes the statement's bound values for
 * the thread before it proceeds.
 */
package com.evvelix.aspect;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.CodeSignature;
import org.aspectj.runtime.internal.AroundClosure;

@Aspect
public abstract class ExecutionDataAspect extends SuperExecutionAspect {

	/**
	 * Matches prepare* calls on any Connection type that take the SQL first and return a
	 * PreparedStatement or subtype, so prepareCall is caught as well as prepareStatement.
	 */
	@Around("call(java.sql.PreparedStatement+ java.sql.Connection+.prepare*(String, ..)) && target(connection) && args(prepareSql, ..)")
	public Object aroundPrepare(ProceedingJoinPoint thisJoinPoint, Connection connection, String prepareSql) {
		return rememberPreparedSql(connection, prepareSql, AspectUtil.closure(thisJoinPoint));
	}

	/**
	 * Runs before any PreparedStatement setter whose first argument is an int position followed by
	 * at least one more argument.
	 */
	@Before("call(* java.sql.PreparedStatement+.set*(int, *, ..)) && target(statement) && args(index, ..)")
	public void beforeSet(JoinPoint thisJoinPoint, PreparedStatement statement, int index) {
		rememberBoundParameter(statement, index, thisJoinPoint);
	}

	@Around("call(* java.sql.Statement+.execute*(..)) && target(statement)")
	public Object aroundExecute(ProceedingJoinPoint thisJoinPoint, Statement statement) {
		return traceExecute(statement, AspectUtil.closure(thisJoinPoint), thisJoinPoint);
	}

	private static String PREPAREDSTATEMENT_CLASS_NAME = "java.sql.PreparedStatement";
	

	public CallSignature getCallSignature(JoinPoint joinpoint) {
		return AspectUtil.getCallSignature(joinpoint);
	}

	public Object serializeObject(Object instance) {
		return Serializer.serialize(instance);
	}

	public Object serializeReturnObject(Object instance) {
		return Serializer.serializeAny(instance);
	}

	public StackJoinPoint createJoinPoint(long jpIndex, boolean isReturnCall, CallSignature signature, String thisClass, String targetClass, String kind,
			int hashCode, long uniqueCallCode, int stackHashcode, String threadId, int lineNumber, String withinType, Object thisInstance,
			Object targetInstance) {
		return new SequenceDataJoinPoint(jpIndex, isReturnCall, signature, thisClass, targetClass, kind, hashCode, uniqueCallCode, stackHashcode,
				threadId, lineNumber, withinType, thisInstance, targetInstance);
	}

	/**
	 * The statement is stored with its SQL only after prepare returns, so a failed prepare stores
	 * nothing; unlike the setter and execute paths, this runs whether or not tracing is on.
	 */
	public Object rememberPreparedSql(Connection connection, String prepareSql, AroundClosure closure) {
		try {
			PreparedStatement curStatement =  (PreparedStatement)proceedPrepare(connection, prepareSql, closure);
			JoinPointMap.setStatementSQLPair(curStatement, prepareSql);
			return curStatement;
		} catch (Throwable t) {
			// rethrow throws the original throwable unchanged, so checked exceptions such as
			// SQLException reach the caller unwrapped.
			throw rethrow(t);
		}
	}
	
	static Object proceedPrepare(
			Connection connection, 
			String sql,
			AroundClosure closure)
				throws Throwable {
		// The argument order follows the advice bindings: the target connection, then the SQL.
		return closure.run(new Object[] {connection, sql});
	}
	
	
	/**
	 * Setters that are not public methods of PreparedStatement with these exact parameter types
	 * are skipped; argument 1 is the value, and argument 0 is the position already bound to index.
	 */
	public void rememberBoundParameter(PreparedStatement statement, int index, JoinPoint thisJoinPoint){
		if( ! ExecutionDataAspectHelper.isTracingOn())
			return;
		CodeSignature signature = (CodeSignature)thisJoinPoint.getSignature();
		String methodName = signature.getName();
		
		if( ! ExecutionDataAspectHelper.checkIfMethodExists(PreparedStatement.class, methodName, signature.getParameterTypes())){
			return;
		}
		
		Object paramValue = thisJoinPoint.getArgs()[1];
		String paramValueString = ExecutionDataAspectHelper.stringifyParamObject(paramValue);
		JoinPointMap.setPreparedStatementParamsPair(statement, JoinPointMap.getCurrentThreadId(), index, paramValueString);
	}
	

	/**
	 * The execute runs unrecorded when tracing is off, when a prepared statement has no stored
	 * SQL, when the method is missing from the interfaces checked below, or when the same call was
	 * already recorded under the same open call. Otherwise it records a join point whose source is
	 * the enclosing call's target class, or the statement type when no call is open.
	 */
	public Object traceExecute(Statement statement, AroundClosure closure, JoinPoint thisJoinPoint) {
		try {
			JoinPointList jpList = JoinPointMap.getJoinPointList();
			if( ! ExecutionDataAspectHelper.isTracingOn()){
				ExecutionDataAspectHelper.removePreparedStatementParams(statement);
				return proceedExecute(statement, closure);
			}
			String sql = ExecutionDataAspectHelper.getStatementSql(statement, thisJoinPoint.getArgs());
			String targetClassName = ExecutionDataAspectHelper.getTargetClass(statement);
			
			
			if(PREPAREDSTATEMENT_CLASS_NAME.equals(targetClassName) && (sql == null || sql.length() == 0)){
				ExecutionDataAspectHelper.removePreparedStatementParams(statement);
				return proceedExecute(statement, closure);
			}

			
			CodeSignature signature = (CodeSignature)thisJoinPoint.getSignature();
			String methodName = signature.getName();
			Class[] classesToCheck = new Class[1]; 
			classesToCheck[0] = Statement.class;
			
			// Prepared statements need the method on both PreparedStatement and CallableStatement,
			// and plain ones on Statement; inherited methods count.
			if(PREPAREDSTATEMENT_CLASS_NAME.equals(targetClassName)){ 
				classesToCheck = new Class[2];
				classesToCheck[0] = PreparedStatement.class;
				classesToCheck[1] = CallableStatement.class;
			}
			
			for(int i=0; i<classesToCheck.length; ++i){
				if(! ExecutionDataAspectHelper.checkIfMethodExists(classesToCheck[i], methodName, signature.getParameterTypes())){
					ExecutionDataAspectHelper.removePreparedStatementParams(statement);
					return proceedExecute(statement, closure);
				}
			}
			
			String sourceClassName = targetClassName;
			String threadIdStr = JoinPointMap.getCurrentThreadIdName();
			// A value of -1 means no open call on this thread; any other value is that call's
			// position in jpList.
			int enclosingJpIndex = UnReturnedCallStack.peek(threadIdStr);
			if(enclosingJpIndex != -1){
				StackJoinPoint sjp = (StackJoinPoint)(jpList.get(enclosingJpIndex));
				sourceClassName = sjp.getTargetClass();
			}
			
			CallSignature callSignature = AspectUtil.getCallSignature(targetClassName, methodName, sql);
			int i = jpList.getSize() - 1;
			// Compares the entries added since the enclosing call opened, newest first: with
			// enclosingJpIndex 4 and a list size of 8, it checks entries 7, 6 and 5. With no open
			// call, no duplicate check runs.
			while(enclosingJpIndex >= 0 && i>enclosingJpIndex){
				StackJoinPoint sjp = (StackJoinPoint)(jpList.get(i));
				//find if this sql statement already got executed into the stack
				//if so then do not trace this method again
				if( ! sjp.isReturnCall() && sourceClassName.equals(sjp.getThisClass()) 
						&& targetClassName.equals(sjp.getTargetClass())
						&& callSignature.getMediumName().equals(sjp.getCallSignature().getMediumName())){
					// Clearing the list flag makes isTracingOn false, so executes nested inside
					// this one also go unrecorded; the finally restores the flag.
					jpList.setAddJoinPoint(false);
					Object retObj = null;
					try{
						ExecutionDataAspectHelper.removePreparedStatementParams(statement);
						retObj = proceedExecute(statement, closure);
					}
					finally{
						jpList.setAddJoinPoint(true);
					}
					return retObj;
				}
				--i;
			}
			
			long callIndex = JoinPointMap.getJPIndex();
			StackJoinPoint currentJoinPoint = createJoinPoint(callIndex, false, callSignature, sourceClassName, targetClassName, thisJoinPoint.getKind(), 0,
					callIndex, 0, threadIdStr, 0, sourceClassName, null, null);
			currentJoinPoint.setStartTime(System.currentTimeMillis());
			
			jpList.add(currentJoinPoint);
			UnReturnedCallStack.push(threadIdStr, jpList.getSize() - 1);
			Object retObj = null;
				
			try{
				ExecutionDataAspectHelper.removePreparedStatementParams(statement);
				retObj = proceedExecute(statement, closure);
			}
			finally{
				// Runs even when the execute throws, so the pushed position is popped and the end
				// time is set.
				UnReturnedCallStack.pop(threadIdStr);
				currentJoinPoint.setEndTime(System.currentTimeMillis());
			}
			return retObj;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	
	static Object proceedExecute(
			Statement statement, 
			AroundClosure closure)
				throws Throwable {
		return closure.run(new Object[] {statement});
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The RuntimeException result is never produced; it lets callers write throw rethrow(t) to
		// end the catch.
		throw (T) thrown;
	}
}
