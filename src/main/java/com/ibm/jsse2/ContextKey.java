/*
 * Pairs a key with the security context current at construction, so equal keys made under
 * different contexts are different map keys.
 */
package com.ibm.jsse2;

class ContextKey {

	private static Object NO_CONTEXT = new Object();

	private Object key;
	private Object context;

	static Object currentContext() {
		Object ctx = null;
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			ctx = sm.getSecurityContext();
		}
		// Without a SecurityManager or a context, all keys share one sentinel and differ by key
		// alone.
		if (ctx == null) {
			ctx = NO_CONTEXT;
		}
		return ctx;
	}

	ContextKey(Object key) {
		this.key = key;
		context = currentContext();
	}

	Object getKey() {
		return key;
	}

	Object getContext() {
		return context;
	}

	public int hashCode() {
		return key.hashCode() ^ context.hashCode();
	}

	public boolean equals(Object other) {
		return (other instanceof ContextKey) && ((ContextKey) other).key.equals(key)
				&& ((ContextKey) other).context.equals(context);
	}
}
