/*
 * Builds the path of a test's trace file from the simple name of the test's enclosing type and the
 * test method's name, creating the folder for that type first.
 */
package com.evvelix.aspect;

import java.io.File;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.SourceLocation;

public class JUnitAspectUtil {

	/**
	 * Returns evvelix/JUnitTraceFiles/<test class>/<test method>, creating the class folder
	 * first. The path is relative to the working directory.
	 */
	public static String getTraceFileNameForTest(JoinPoint joinPoint) {
		SourceLocation sourceLocation= joinPoint.getSourceLocation();
		String testClass=sourceLocation.getWithinType().getName();
		// Keeps only the text after the last dot, so a.b.FooTest gives FooTest.
		if(testClass.lastIndexOf('.')!=-1)
			testClass=testClass.substring(testClass.lastIndexOf('.')+1);
		String traceFolderName=new StringBuffer("evvelix").append(File.separator)
		.append("JUnitTraceFiles").append(File.separator).append(testClass).toString();
		File traceFolder= new File(traceFolderName);
		traceFolder.mkdirs();
		// Only the class folder is created; the method name is the file name.
		String testCaseName = joinPoint.getStaticPart().getSignature().getName();
		return new StringBuffer(traceFolderName).append(File.separator).append(testCaseName).toString();
	}

}
