/*
 * Turns AspectJ join points into CallSignature and CallData records and manages an optional node
 * agent. The static-part overload gives only the signature. The JoinPoint overload also converts
 * each argument value into a string or serialized form through Serializer, and a third overload
 * builds a record for an SQL statement without any join point. The node agent port comes from a
 * system property; a port of -1 means no agent is started.
 */
package com.evvelix.aspect;

import com.evvelix.aspect.multinodes.EvveLixNodeAgent;

import java.lang.reflect.Modifier;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.CodeSignature;
import org.aspectj.lang.reflect.MethodSignature;
import org.aspectj.runtime.internal.AroundClosure;

public class AspectUtil {
	
  public static final String CLASS_NAME = "com.evvelix.aspect.mnjSerializedClazzNameMnJ";
  
  public static final String SQL_STATEMENT_PARAM_NAME = "sqlStatement";

	/**
	 * Returns null for a static initializer. Only method-call and method-execution kinds are cast
	 * to MethodSignature to get a return type; other kinds, such as constructor join points, get
	 * an empty return type name.
	 */
	static CallSignature getCallSignature(JoinPoint.StaticPart staticPart) {
		CallSignature methodSign = null;
		Class returnClass = null;
		CodeSignature cs = (CodeSignature) staticPart.getSignature();
		if(!("<clinit>".equals(cs.getName()))) {
			if(("method-call".equals(staticPart.getKind())) || ("method-execution".equals(staticPart.getKind()))) {
				returnClass = ((MethodSignature)cs).getReturnType();
			}
			methodSign = 
				new CallSignature(cs.getName(), cs.getDeclaringType().getName(), cs.getModifiers(), 
							returnClass == null ? "" : returnClass.getName(), 
							getTypeNames(cs.getParameterTypes()), cs.getParameterNames(), 
							getTypeNames(cs.getExceptionTypes()));
		}
		return methodSign;
	}
	
	static CallData getCallSignature(JoinPoint jp) {
		CallData callData = null;
		Class returnClass = null;
		CodeSignature cs = (CodeSignature) jp.getSignature();
		if(!("<clinit>".equals(cs.getName()))) {
			JoinPoint.StaticPart staticPart = jp.getStaticPart();
			if(("method-call".equals(staticPart.getKind())) || ("method-execution".equals(staticPart.getKind()))) {
				returnClass = ((MethodSignature)cs).getReturnType();
			}
			// Each non-null argument is replaced in this array: super-primitive values by
			// toString, arrays by Serializer.serializeArray, java./javax. objects by their class
			// name only, and other objects by Serializer.serialize. Nulls stay null, and the
			// converted array becomes the CallData values.
			Object[] paramValues = jp.getArgs();
			if(paramValues != null) {
				for(int i = 0; i < paramValues.length; i++) {
					if(paramValues[i] != null) {
						Class paramClass = paramValues[i].getClass();
						if(Serializer.isSuperPrimitive(paramClass)) {
							paramValues[i] = paramValues[i].toString();
							
						} else if(paramClass.isArray()) {
							paramValues[i] = Serializer.serializeArray(paramValues[i]);
						
						} else {
							if(AspectUtil.isAPIClass(paramClass.getName())) {
								paramValues[i] = paramClass.getName();
							} else {
								paramValues[i] = Serializer.serialize(paramValues[i]);
							}
						}
					}
				}
			}
			callData = new CallData(cs.getName(), cs.getDeclaringType().getName(), cs.getModifiers(), 
					returnClass == null ? "" : returnClass.getName(), 
									getTypeNames(cs.getParameterTypes()), cs.getParameterNames(), 
									getTypeNames(cs.getExceptionTypes()), paramValues);
		}
		return callData;
	}
	
	/**
	 * Describes an SQL statement as a public void call with one String parameter named
	 * sqlStatement, whose value is the statement text.
	 */
	static CallData getCallSignature(String clazzName, String methodName, String sql) {
		return new CallData(methodName, clazzName, Modifier.PUBLIC, "void", 
										new String[] { String.class.getName() }, 
										new String[] { AspectUtil.SQL_STATEMENT_PARAM_NAME }, 
										new String[0], new Object[] { sql });
	}
	
	/**
	 * Prefix test only: java.util.List gives true, while com.evvelix.aspect.CallSignature gives
	 * false.
	 */
	public static boolean isAPIClass(String paramName) {
		if(paramName.startsWith("java.") || paramName.startsWith("javax.")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A null array yields an empty array, so callers always get a non-null result.
	 */
	public static String[] getTypeNames(Class[] types) {
		if(types == null)
			return new String[0];
		String[] names = new String[types.length];
		for(int i=0; i< types.length; i++){
			names[i] = types[i].getName();
		}
		return names;
	}
	
	/**
	 * A missing, empty or non-numeric value gives -1; for example "abc" gives -1 and "9000" gives
	 * 9000.
	 */
	static int getNodeAgentPort() {
		int port = -1;
		String portStr = System.getProperty(JoinPointMap.NODE_AGENT_PORT_VM_ARG);
		if(!(portStr == null || portStr.length() <= 0)) {
			try {
				port = Integer.parseInt(portStr);
			} catch(Exception e) {
				// not a number: the node agent stays disabled
			}
		}
		return port;
	}
	
	static void startNodeAgent() {
		startNodeAgent(getNodeAgentPort());
	}
  
  /**
   * A port of -1 skips starting. Otherwise the method returns at once: the agent is constructed on
   * a new thread so the caller does not wait, and a failure there is only printed to standard
   * error, never thrown to the caller.
   */
  public static void startNodeAgent(final int nodeAgentPort) {
  	if(nodeAgentPort == -1) return;
  	Runnable run = new Runnable() {
			public void run() {
				try {
					new EvveLixNodeAgent(nodeAgentPort);
				} catch(Exception e) {
					System.err.println("Starting node agent on port " + nodeAgentPort + " failed");
					e.printStackTrace();
				}
			}
  	};
  	new Thread(run).start();
  }
	
	/**
	 * Lets an advice body proceed through the weaver's join point.
	 */
	static AroundClosure closure(final ProceedingJoinPoint joinPoint) {
		return new AroundClosure() {
			public Object run(Object[] args) throws Throwable {
				return joinPoint.proceed();
			}
		};
	}

	public static void main(String[] args) {
		System.out.println(String.class.getName());
	}
}
