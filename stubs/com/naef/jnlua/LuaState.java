// Stand-in for the Lua binding (com.naef.jnlua): a small Lua value stack with call frames, tables
// (HashMaps), Java functions, globals and a registry. Index 1 is a called function's first argument;
// negative indices count from the top. It runs no Lua source: the host's part calls functions.
package com.naef.jnlua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuaState {
	public static final int REGISTRYINDEX = -10000;
	public static final int MULTRET = -1;

	private final ArrayList<Object> stack = new ArrayList<Object>();
	private final Map<Object, Object> registry = new HashMap<Object, Object>();
	private final Map<Object, Object> globals = new HashMap<Object, Object>();
	private int base = 0;
	private int nextRef = 1;

	private int absolute(int index) {
		return index > 0 ? base + index - 1 : stack.size() + index;
	}

	private Object get(int index) {
		int i = absolute(index);
		return i >= base && i < stack.size() ? stack.get(i) : null;
	}

	@SuppressWarnings("unchecked")
	private Map<Object, Object> table(int index) {
		return index == REGISTRYINDEX ? registry : (Map<Object, Object>) get(index);
	}

	public int getTop() {
		return stack.size() - base;
	}

	public LuaType type(int index) {
		Object v = get(index);
		if (v == null) return LuaType.NIL;
		if (v instanceof Boolean) return LuaType.BOOLEAN;
		if (v instanceof String) return LuaType.STRING;
		if (v instanceof Map) return LuaType.TABLE;
		return LuaType.FUNCTION;
	}

	public String toString(int index) {
		Object v = get(index);
		return v instanceof String ? (String) v : null;
	}

	public boolean toBoolean(int index) {
		Object v = get(index);
		return v instanceof Boolean ? (Boolean) v : v != null;
	}

	// A null string pushes nil.
	public void pushString(String s) {
		stack.add(s);
	}

	public void pushBoolean(boolean b) {
		stack.add(b);
	}

	public void pushJavaFunction(JavaFunction f) {
		stack.add(f);
	}

	public void pushValue(int index) {
		stack.add(get(index));
	}

	public void newTable() {
		stack.add(new HashMap<Object, Object>());
	}

	public void pop(int n) {
		stack.subList(stack.size() - n, stack.size()).clear();
	}

	// Moves the top value to index, shifting the values above it up.
	public void insert(int index) {
		int i = absolute(index);
		stack.add(i, stack.remove(stack.size() - 1));
	}

	// t[key] = top value, popped; a nil value takes the key out.
	public void setField(int index, String key) {
		Map<Object, Object> t = table(index);
		Object v = stack.remove(stack.size() - 1);
		if (v == null) {
			t.remove(key);
		} else {
			t.put(key, v);
		}
	}

	public void getField(int index, String key) {
		Map<Object, Object> t = table(index);
		// A nil at index reads as nil here, while Lua raises an error for indexing nil.
		stack.add(t == null ? null : t.get(key));
	}

	// Pops the top value into the table at index under a new integer key, and returns the key.
	public int ref(int index) {
		// Keys are never reused and a nil value still gets a key, while Lua's luaL_ref reuses
		// freed keys and gives REFNIL for nil.
		int key = nextRef++;
		table(index).put(key, stack.remove(stack.size() - 1));
		return key;
	}

	public void unref(int index, int key) {
		table(index).remove(key);
	}

	public void rawGet(int index, int key) {
		stack.add(table(index).get(key));
	}

	public void getGlobal(String name) {
		stack.add(globals.get(name));
	}

	// Makes a module table of the functions under their names, sets it as the global name and
	// leaves it on the stack.
	public void register(String name, NamedJavaFunction[] functions) {
		Map<Object, Object> module = new HashMap<Object, Object>();
		for (NamedJavaFunction f : functions) {
			module.put(f.getName(), f);
		}
		globals.put(name, module);
		stack.add(module);
	}

	// Calls the function below the nargs arguments on top; leaves nresults results (all with MULTRET).
	public void call(int nargs, int nresults) {
		int fn = stack.size() - nargs - 1;
		JavaFunction f = (JavaFunction) stack.get(fn);
		int caller = base;
		base = fn + 1;
		List<Object> results;
		try {
			int n = f.invoke(this);
			results = new ArrayList<Object>(stack.subList(stack.size() - n, stack.size()));
		} finally {
			base = caller;
			stack.subList(fn, stack.size()).clear();
		}
		while (nresults != MULTRET && results.size() < nresults) {
			results.add(null);
		}
		stack.addAll(nresults == MULTRET ? results : results.subList(0, nresults));
	}
}
