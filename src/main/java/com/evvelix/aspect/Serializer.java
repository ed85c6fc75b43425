package com.evvelix.aspect;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Turns recorded values into serializable forms: strings for primitive-like values and arrays, and
 * a SerializedMap of field values for other objects.
 */
public class Serializer {

	static boolean o;

	/**
	 * Primitive types, their wrappers and String.
	 */
	public static boolean isSuperPrimitive(Class clazz) {
		return clazz.isPrimitive() || clazz == String.class || clazz == Boolean.class
				|| clazz == Byte.class || clazz == Character.class || clazz == Short.class
				|| clazz == Integer.class || clazz == Long.class || clazz == Float.class
				|| clazz == Double.class;
	}

	/**
	 * The elements in order, e.g. [1, 2]. Null gives null, super-primitives their toString and any
	 * other element its class name.
	 */
	public static String serializeArray(Object array) {
		StringBuffer buffer = new StringBuffer("[");
		int length = Array.getLength(array);
		for(int i = 0; i < length; i++) {
			if(i != 0) {
				buffer.append(", ");
			}
			Object element = Array.get(array, i);
			if(element == null || isSuperPrimitive(element.getClass())) {
				buffer.append(element);
			} else {
				buffer.append(element.getClass().getName());
			}
		}
		return buffer.append(']').toString();
	}

	/**
	 * Maps AspectUtil.CLASS_NAME to the class name and each non-static field, up to the first
	 * java. or javax. superclass, to its value. Fields of other objects keep only their class name.
	 */
	public static SerializedMap serialize(Object object) {
		if(object == null)
			return null;
		SerializedMap map = new SerializedMap();
		map.put(AspectUtil.CLASS_NAME, object.getClass().getName());
		for(Class c = object.getClass(); c != null && !AspectUtil.isAPIClass(c.getName()); c = c.getSuperclass()) {
			Field[] fields = c.getDeclaredFields();
			for(int i = 0; i < fields.length; i++) {
				if(Modifier.isStatic(fields[i].getModifiers()) || map.containsKey(fields[i].getName()))
					continue;
				Object value = null;
				try {
					fields[i].setAccessible(true);
					value = fields[i].get(object);
				} catch(Exception e) {
					continue;
				}
				if(value == null || isSuperPrimitive(value.getClass())) {
					map.put(fields[i].getName(), value == null ? null : value.toString());
				} else if(value.getClass().isArray()) {
					map.put(fields[i].getName(), serializeArray(value));
				} else {
					map.put(fields[i].getName(), value.getClass().getName());
				}
			}
		}
		return map;
	}

	/**
	 * A return value, by the rules AspectUtil applies to each argument.
	 */
	public static Object serializeAny(Object object) {
		if(object == null)
			return null;
		Class clazz = object.getClass();
		if(isSuperPrimitive(clazz))
			return object.toString();
		if(clazz.isArray())
			return serializeArray(object);
		if(AspectUtil.isAPIClass(clazz.getName()))
			return clazz.getName();
		return serialize(object);
	}
}
