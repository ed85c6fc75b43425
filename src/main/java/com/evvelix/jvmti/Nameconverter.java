package com.evvelix.jvmti;

import java.util.ArrayList;

/**
 * Converts JVM type descriptors to the names Class.getName() gives.
 */
public class Nameconverter {

	/**
	 * Takes a parameter list such as (IILjava/awt/geom/Rectangle2D;) and gives int, int and
	 * java.awt.geom.Rectangle2D. Arrays keep their JVM form with dots, e.g. [[Ljava.lang.String;.
	 */
	public static String[] convertToJavaFormat(String jvmParams) {
		ArrayList names = new ArrayList();
		int index = jvmParams.indexOf('(') + 1;
		int end = jvmParams.lastIndexOf(')');
		while(index < end) {
			int start = index;
			while(jvmParams.charAt(index) == '[')
				index++;
			if(jvmParams.charAt(index) == 'L')
				index = jvmParams.indexOf(';', index);
			index++;
			String descriptor = jvmParams.substring(start, index);
			if(descriptor.startsWith("["))
				names.add(descriptor.replace('/', '.'));
			else if(descriptor.startsWith("L"))
				names.add(descriptor.substring(1, descriptor.length() - 1).replace('/', '.'));
			else
				names.add(getPrimitiveName(descriptor.charAt(0)));
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	private static String getPrimitiveName(char descriptor) {
		switch(descriptor) {
			case 'Z': return "boolean";
			case 'B': return "byte";
			case 'C': return "char";
			case 'D': return "double";
			case 'F': return "float";
			case 'I': return "int";
			case 'J': return "long";
			case 'S': return "short";
			default: return "void";
		}
	}
}
