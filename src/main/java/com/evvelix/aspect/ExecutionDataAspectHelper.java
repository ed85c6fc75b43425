/*
 * Static support for the JDBC tracing advice: the tracing switch, the text form of bound values, a
 * reflective check of intercepted methods, and SQL assembly. Reading a prepared statement's SQL
 * removes its bound values for the current thread in the same step, so each set of values fills
 * one execute.
 */
package com.evvelix.aspect;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.TreeMap;

public class ExecutionDataAspectHelper {
	
	private static final String STATEMENT_CLASS_NAME = "java.sql.Statement";

	private static final String PREPAREDSTATEMENT_CLASS_NAME = "java.sql.PreparedStatement";
	private static final int MAX_SQL_LENGTH = 1500;
	
	/**
	 * Both JoinPointMap's own flag and the join point list's flag must be set.
	 */
	static boolean isTracingOn(){
		//check and make sure tracing of sql statement is on 
		if( ! JoinPointMap.getAddJoinPoint())
			return false;
		JoinPointList jpList = JoinPointMap.getJoinPointList();
		if( ! jpList.getAddJoinPoint())
			return false;
		return true;
	}
	
	/**
	 * Null stays null; values of types that Serializer.isSuperPrimitive rejects are recorded as
	 * their class name only.
	 */
	static String stringifyParamObject(Object paramValue){
		String paramValueString = null;
		
		if(paramValue != null){
			if(Serializer.isSuperPrimitive(paramValue.getClass())){
				paramValueString = paramValue.toString();
			}
			else{
				paramValueString = paramValue.getClass().getName();
			}
		}
		return paramValueString;
	}
	
	
	static boolean checkIfMethodExists(Class statementClass, String methodName, Class[] paramTypes){
		boolean rv = false;
		try{
			statementClass.getMethod(methodName, paramTypes);
			rv = true;
		}
		catch(NoSuchMethodException e){
		}
		return rv;
	}
	
	/**
	 * Replaces placeholders in order with the values keyed by 1-based position, inserted as they
	 * are: "a=? AND b=?" with {1:"5", 2:"x"} gives "a=5 AND b=x". An unbound position leaves its ?
	 * in place but still uses up its number, and a null value becomes null.
	 */
	static String fillPreparedStatementParameters(String preparedStatement, TreeMap indexParamMap){
		if(preparedStatement == null || preparedStatement.indexOf('?') == -1)
			return preparedStatement;
		int paramValueIndex = 1;
		StringBuffer sqlStament = new StringBuffer(preparedStatement);
		int placeHolderIndex = sqlStament.indexOf("?");
		while(placeHolderIndex > 0){
			// The next search starts after the inserted value, so a ? inside it is not taken as a placeholder.
			int nextSearchIndex = placeHolderIndex + 1;
			if(indexParamMap.containsKey(new Integer(paramValueIndex))){
				String paramVal = (String)(indexParamMap.get(new Integer(paramValueIndex)));
				sqlStament.replace(placeHolderIndex, placeHolderIndex + 1, paramVal == null ? "null" : paramVal);
				// String.valueOf gives "null" for a null value, which matches what was inserted; a
				// ? at 10 replaced by "abc" resumes the search at 13.
				nextSearchIndex = placeHolderIndex + String.valueOf(paramVal).length();
			}
			++paramValueIndex;
			placeHolderIndex = sqlStament.indexOf("?", nextSearchIndex);
		}
		
		// When the filled text is too long, the unfilled text is returned instead, cut to 1500
		// characters if it is also longer: a 1000-character template that fills to 1600 comes back
		// as the template.
		if(sqlStament.length() > MAX_SQL_LENGTH){
			if(preparedStatement.length() > MAX_SQL_LENGTH){
				preparedStatement = preparedStatement.substring(0, MAX_SQL_LENGTH);
			}
			return preparedStatement;
		}
		else{
			return sqlStament.toString();
		}
	}

	
	static String getTargetClass(Statement statement){
		String targetClassName = "";
		if(statement instanceof PreparedStatement)
			targetClassName = PREPAREDSTATEMENT_CLASS_NAME;
		else
			targetClassName = STATEMENT_CLASS_NAME;
		return targetClassName;
	}
	
	/**
	 * A plain Statement's SQL is its first call argument, as in execute(sql); with no arguments,
	 * as for executeBatch(), the result is empty.
	 */
	static String getStatementSql(Statement statement, Object[] arguments){
		String sql = "";
		if(statement instanceof PreparedStatement){
			sql = JoinPointMap.getStatementSQL(statement);
			sql = fillPreparedStatementParameters(sql, JoinPointMap.removePreparedStatementParamsForThread(
					(PreparedStatement)statement, JoinPointMap.getCurrentThreadId()));
		}
		else if(arguments != null && arguments.length > 0){
			sql = (String)arguments[0];
		}
		return sql;
	}
	
	/**
	 * Only prepared statements have bound values to drop; a plain Statement is left untouched.
	 */
	static void removePreparedStatementParams(Statement statement){
		if(statement instanceof PreparedStatement){
			JoinPointMap.removePreparedStatementParamsForThread((PreparedStatement)statement, JoinPointMap.getCurrentThreadId());
		}
	}
}
