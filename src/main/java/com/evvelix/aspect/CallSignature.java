/*
 * Holds a serializable description of a method or constructor as type names and strings, and
 * renders it in several text forms. getSimpleName strips package prefixes and turns JVM array
 * names into source-style names. getMediumName, getMediumNameForOutline and getLongName build on
 * it and on getModifierString. Equality and hash code both come from getMediumName, so two
 * signatures match when return type, name, parameter types and parameter names match, regardless
 * of declaring type or modifiers.
 */
package com.evvelix.aspect;

import java.io.Serializable;
import java.lang.reflect.Modifier;

public class CallSignature implements Serializable {

	private static final long serialVersionUID = 1l;
	
	private String name;
	private String declaringTypeName;
	private int modifiers;
	private String returnTypeName;
	private String[] exceptionTypeNames;
	private String[] parameterTypeNames;
	private String[] parameterNames;

	/**
	 * A name without a dot comes back unchanged, since lastIndexOf gives -1 and the substring
	 * starts at 0.
	 */
	private static String removePackage(String className) {
		return className.substring(className.lastIndexOf('.') + 1);
	}
	
	/**
	 * For array names the count of leading brackets gives the dimensions and the final element
	 * code gives the type. "[[Ljava.lang.Thread;" has its last '[' at index 1, so dim is 2 and the
	 * result is "Thread[][]"; "[I" gives "int[]". An element code not listed here leaves the type
	 * name empty, so only the brackets are returned.
	 */
	public static String getSimpleName(String longName) {
		if(!longName.startsWith("[")) {
			return removePackage(longName);
		} else {

			int dim = longName.lastIndexOf('[') + 1;

			String braces = "";
			for(int i = 0; i < dim; i++)
				braces = braces + "[]";

			String typeName = "";

			if(longName.endsWith("[Z")) typeName = "boolean";
			else if(longName.endsWith("[B")) typeName = "byte";
			else if(longName.endsWith("[C")) typeName = "char";
			else if(longName.endsWith("[D")) typeName = "double";
			else if(longName.endsWith("[F")) typeName = "float";
			else if(longName.endsWith("[I")) typeName = "int";
			else if(longName.endsWith("[J")) typeName = "long";
			else if(longName.endsWith("[S")) typeName = "short";
			else if(longName.indexOf("[L") != -1) { 
				// Cuts the first two characters and the trailing ';'. For multi-dimensional names
				// the leftover bracket or 'L' falls before the last dot and is removed by
				// removePackage.
				typeName = longName.substring(2, longName.length() - 1);
				typeName =  removePackage(typeName);
			}

			return typeName + braces; 
		}  	
	}	

	public CallSignature(String methodName, String clazzName, int modifiers, 
													String returnClassName, String[] paramClassNames, String[] paramNames, 
													String[] exceptionClassNames) {
		this.name = methodName;
		this.declaringTypeName = clazzName;
		this.modifiers = modifiers;
		this.returnTypeName = returnClassName;
		this.exceptionTypeNames = exceptionClassNames;
		this.parameterTypeNames = paramClassNames;
		this.parameterNames = paramNames;
	}

	/**
	 * @return Returns the returnType simple name.
	 */
	public String getReturnTypeName() {
		return getSimpleName(returnTypeName);
	}

	/**
	 * @return Returns the returnType native name
	 */
	public String getReturnTypeNameNative() {
		return returnTypeName;
	}

  /**
   * @return Returns the exceptionTypes.
   */
  public String[] getExceptionNames() {
  	return exceptionTypeNames;
  }
    
  /**
   * @return Returns the paramTypes.
   */
  public String[] getParamTypeNames() {
      return parameterTypeNames;
  }

  /**
   * @return Returns the param names.
   */
  public String[] getParamNames() {
      return parameterNames;
  }

  /**
   * @return Returns the name.
   */
  public String getName() {
      return name;
  }

	/**
	 * Builds "returnType name(Type param,...)" with simple names, e.g. "String[] split(String
	 * regex,int limit)". The loop runs over parameterNames and indexes parameterTypeNames at the
	 * same position, so both arrays are expected to have the same length.
	 */
	public String getMediumName() {
		StringBuffer paramList = new StringBuffer("(");
		if(parameterNames != null) {
			for(int i = 0; i < parameterNames.length; i++) {
				if(i != 0) {
					paramList.append(',');
				}
				paramList.append(getSimpleName(parameterTypeNames[i]) + " " + parameterNames[i]);
			}
		}
		paramList.append(')');
		String fullName = getSimpleName(getReturnTypeName()) + " " + getName() + paramList.toString();
		return fullName; 
	}
  
	/**
	 * Puts the return type after a colon, as in "split(String regex):String[]". When the return
	 * type name is empty, as for records built without a method return type, the colon is left
	 * off.
	 */
	public String getMediumNameForOutline() {
		StringBuffer paramList = new StringBuffer("(");
		if(parameterNames != null) {
			for(int i = 0; i < parameterNames.length; i++) {
				if(i != 0) {
					paramList.append(',');
				}
				paramList.append(getSimpleName(parameterTypeNames[i]) + " " + parameterNames[i]);
			}
		}
		paramList.append(')');
		String fullName = getName() + paramList.toString();
		String rt = getReturnTypeName();
		if(rt.length() > 0) {
			fullName = fullName + ":" + getSimpleName(rt);
		}
		return fullName;		
	}
  
	/**
	 * Example: "final public String[] split(String regex) declared in Util".
	 */
	public String getLongName() {
		String name = getModifierString() + getMediumName();
		name = name + " declared in " + getSimpleName(declaringTypeName);
		return name;
	}

  /**
   * @return Returns the modifiers.
   */
  public int getModifiers() {
      return modifiers;
  }

  /**
   * @return Returns the modifiers.
   */
  public String getModifierString() {
      // put the access modifiers here...
      String accessSpec = " ";
      // Only one access word is chosen, and package-private access leaves a single space. The
      // other flags are written first in a fixed order, so public final synchronized yields
      // "synchronized final public ".
      if (Modifier.isPrivate(this.modifiers)) accessSpec = "private ";
      else if (Modifier.isProtected(this.modifiers)) accessSpec = "protected ";
      else if (Modifier.isPublic(this.modifiers)) accessSpec = "public ";

      StringBuffer buff = new StringBuffer();
      buff.append(Modifier.isSynchronized(this.modifiers) ? "synchronized " : "");
      buff.append(Modifier.isAbstract(this.modifiers) ? "abstract " : "");
      buff.append(Modifier.isFinal(this.modifiers) ? "final " : "");
      buff.append(Modifier.isNative(this.modifiers) ? "native " : "");
      buff.append(accessSpec);
      return buff.toString();
  }

  /**
   * @return Returns the declaringType.
   */
  public String getDeclaringTypeName() {
      return declaringTypeName;
  }

  public String toString() {
      return getLongName();
  }

  /**
   * Only an object whose runtime class is exactly CallSignature can be equal; a subclass instance
   * compares false even with the same medium name.
   */
  public boolean equals(Object object) {
  	String clazzName = object.getClass().getName();
  	if(clazzName.equals(CallSignature.class.getName())) {
  		CallSignature secondSign = (CallSignature) object;
  		if(getMediumName().equals(secondSign.getMediumName())) {
  			return true;
  		} else {
  			return false;
  		}
  	}
  	return false;
  }
  
  public int hashCode() {
  	return getMediumName().hashCode();
  }
  
  public static void main(String[] args) throws Exception {
  	System.out.println(getSimpleName(new Thread[2][3].getClass().getName()));
  }

}
