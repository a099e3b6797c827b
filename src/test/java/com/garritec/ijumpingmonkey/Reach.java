package com.garritec.ijumpingmonkey;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Reads and sets the app's private state, and polls for a state that its threads reach. */
final class Reach {
	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) {
		try {
			// The cast is unchecked: a wrong type fails where the caller uses the value. Primitive
			// fields come back boxed.
			return (T) field(owner, name).get(owner);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			field(owner, name).set(owner, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object owner, String name) {
		// getDeclaredField sees only the class's own fields, so the search walks up the
		// superclasses.
		for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** Polls until the condition holds, within a generous bound for a slow shared machine. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 60 s, polled every 10 ms.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}
}
