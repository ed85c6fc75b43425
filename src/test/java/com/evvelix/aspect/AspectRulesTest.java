/*
 * Unit tests for the plain helpers: how Serializer turns values into strings or field maps, the
 * per-thread stacks of open calls in UnReturnedCallStack, and conversions between JVM descriptors,
 * Class.getName() names and short names. Base and Order are fixtures whose fields cover each kind
 * of value the serializer tells apart.
 */
package com.evvelix.aspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.evvelix.jvmti.Nameconverter;

/**
 * The rules that recorded values and names follow.
 */
public class AspectRulesTest {

	/**
	 * count is static, so serialize must leave it out; name is inherited, so serialize must reach
	 * it by walking up to the superclass.
	 */
	static class Base {
		String name = "base";
		static int count = 4;
	}

	static class Order extends Base {
		int quantity = 3;
		long[] sizes = { 1, 2 };
		/**
		 * A null, a String and a plain object: serializeArray writes null, then x, then the class
		 * name of the Base, which is not a super-primitive.
		 */
		Object[] mixed = { null, "x", new Base() };
		/**
		 * Neither a super-primitive nor an array, so only its class name is recorded.
		 */
		Thread owner = Thread.currentThread();
		/**
		 * Left null, so serialize stores the key with a null value rather than skipping it.
		 */
		Object none;
	}

	@Test
	public void serializerRecordsValuesByKind() {
		assertTrue(Serializer.isSuperPrimitive(int.class));
		assertTrue(Serializer.isSuperPrimitive(Character.class));
		assertTrue(Serializer.isSuperPrimitive(String.class));
		assertFalse(Serializer.isSuperPrimitive(Object.class));
		assertEquals("[1, 2]", Serializer.serializeArray(new int[] { 1, 2 }));

		SerializedMap map = Serializer.serialize(new Order());
		assertEquals(Order.class.getName(), map.get(AspectUtil.CLASS_NAME));
		assertEquals("3", map.get("quantity"));
		assertEquals("[1, 2]", map.get("sizes"));
		assertEquals("[null, x, " + Base.class.getName() + "]", map.get("mixed"));
		assertEquals("java.lang.Thread", map.get("owner"));
		assertTrue(map.containsKey("none"));
		assertNull(map.get("none"));
		assertEquals("base", map.get("name"));
		assertFalse(map.containsKey("count"));
		assertNull(Serializer.serialize(null));

		assertNull(Serializer.serializeAny(null));
		assertEquals("7", Serializer.serializeAny(new Integer(7)));
		assertEquals("[a]", Serializer.serializeAny(new String[] { "a" }));
		assertEquals("java.lang.Thread", Serializer.serializeAny(Thread.currentThread()));
		assertEquals("base", ((SerializedMap) Serializer.serializeAny(new Base())).get("name"));
	}

	@Test
	public void eachThreadHasItsOwnStackOfOpenCalls() {
		// Each key has its own stack, so the push for 2::worker does not change what 1::main
		// peeks.
		UnReturnedCallStack.push("1::main", 0);
		UnReturnedCallStack.push("1::main", 4);
		UnReturnedCallStack.push("2::worker", 2);
		assertEquals(4, UnReturnedCallStack.peek("1::main"));
		UnReturnedCallStack.pop("1::main");
		assertEquals(0, UnReturnedCallStack.peek("1::main"));
		assertEquals(2, UnReturnedCallStack.peek("2::worker"));
		// After clear, pop on a missing stack does nothing and peek gives -1.
		UnReturnedCallStack.clear();
		UnReturnedCallStack.pop("1::main");
		assertEquals(-1, UnReturnedCallStack.peek("1::main"));
	}

	@Test
	public void jvmAndJavaNames() {
		// Arrays keep their JVM form with dots, object types lose the L and the ;, and primitives
		// get their keyword, as Class.getName() would give them.
		assertEquals(Arrays.asList(new String[] { "[I", "[[Ljava.lang.String;", "boolean", "java.util.List" }),
				Arrays.asList(Nameconverter.convertToJavaFormat("([I[[Ljava/lang/String;ZLjava/util/List;)")));
		assertEquals(0, Nameconverter.convertToJavaFormat("()").length);
		assertEquals(int[][].class.getName(), Nameconverter.convertToJavaFormat("([[I)")[0]);

		// getSimpleName goes the other way, for display: array brackets become [] suffixes and the
		// package is dropped, but a nested class keeps its $ name.
		assertEquals("int[][]", CallSignature.getSimpleName("[[I"));
		assertEquals("Thread[][]", CallSignature.getSimpleName("[[Ljava.lang.Thread;"));
		assertEquals("String[]", CallSignature.getSimpleName("[Ljava.lang.String;"));
		assertEquals("Map$Entry", CallSignature.getSimpleName("java.util.Map$Entry"));
	}
}
