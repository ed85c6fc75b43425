package com.evvelix.aspect;

import com.evvelix.jvmti.Nameconverter;

import java.lang.reflect.Modifier;

/**
 * Builds join points from method calls given with JVM format signatures.
 * 
 */
public class TraceFileGenerator {
  /**
   * Add a method call. A join point is built for the call and added to the
   * join point list of the thread.
   * 
   * @param threadId
   *          thread Id
   * @param threadName
   *          thread name
   * @param uniqueCallCode
   *          unique call code
   * @param thisClassName
   *          this class name
   * @param methodName
   *          name of the method
   * @param methodSignature
   *          JVM format of method signature
   * @param sourceClassName
   *          actual source class name
   * @param lineNumber
   *          line number
   * @param returnCall
   *          flag for return call
   */
  public static void addCall(int threadId, String threadName, long uniqueCallCode,
      String thisClassName, String methodName, String methodSignature, String sourceClassName,
      int lineNumber, int returnCall) {

    JoinPointList jpList = JoinPointMap.getJoinPointList(threadId, threadName);
    String methodParameteresJVMFormat = methodSignature.substring(0, methodSignature.indexOf(')') + 1);
    String[] paramTypes = Nameconverter.convertToJavaFormat(methodParameteresJVMFormat);
    String methodReturnParameteresJVMFormat = methodSignature.substring(methodSignature.indexOf(')') + 1);
    String returnType = "void";
    if (!"V".equals(methodReturnParameteresJVMFormat)) {
      // the appended brackets are just to tell that the return parameterese is now in method
      // parameter format. So, that the conversion to java name won't consider it as return format.
      returnType = Nameconverter.convertToJavaFormat("(" + methodReturnParameteresJVMFormat + ")")[0];
    }
    StringBuffer params = new StringBuffer("(");
    if (paramTypes != null) {
      for (int i = 0; i < paramTypes.length; i++) {
        if (i != 0) {
          params.append(',');
        }
        params.append(CallSignature.getSimpleName(paramTypes[i]));
      }
    }
    params.append(')');
    String thisClassNameInJavaFormat = getJavaName(thisClassName);

    // Create the call signature
    CallSignature callSignature = new CallSignature(methodName, thisClassNameInJavaFormat,
        Modifier.PUBLIC, returnType == null ? "" : returnType, paramTypes, paramTypes, new String[0]);

    long forwardCallIndex = JoinPointMap.getJPIndex();
    boolean isReturnCall = returnCall == 0 ? false : true;
    StackJoinPoint currentJoinPoint = new StackJoinPoint(forwardCallIndex, isReturnCall,
        callSignature, getJavaName(sourceClassName), thisClassNameInJavaFormat, "", 0,
        uniqueCallCode, 0, threadId + "", lineNumber, thisClassName);
    jpList.add(currentJoinPoint);

  }

  /**
   * Convert a JVM class name to Java format by changing the package separator
   * and removing 'L' in start and ';' at the end. Ex: Ljavax/swing/JFrame;
   * gives javax.swing.JFrame.
   */
  private static String getJavaName(String jvmName) {
    return Nameconverter.convertToJavaFormat("(" + jvmName + ")")[0];
  }

  /**
   * Test addCall
   * 
   * @param args
   *          Not used.
   */
  public static void main(String[] args) {
    TraceFileGenerator.addCall(1, "aaa", 0L, "Lorg/jfree/chart/ChartPanel;", "mouseEntered", "(IILjava/awt/geom/Rectangle2D;)Ljava/awt/geom/Point2D;", "Lorg/jfree/chart/ChartPanel;", 0, 0);

  }

}
