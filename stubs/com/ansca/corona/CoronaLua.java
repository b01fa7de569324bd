// Stand-in for the host runtime (com.ansca.corona): Lua helpers for listeners, refs and events.
package com.ansca.corona;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

public class CoronaLua {
	public static final int REFNIL = -1;

	// Stores the value at index in the registry and returns its ref.
	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	// Frees a ref made by newRef; REFNIL frees nothing.
	public static void deleteRef(LuaState L, int ref) {
		L.unref(LuaState.REGISTRYINDEX, ref);
	}

	// A function, or a table with a function field named after the event.
	public static boolean isListener(LuaState L, int index, String eventName) {
		LuaType type = L.type(index);
		if (type == LuaType.TABLE) {
			L.getField(index, eventName);
			type = L.type(-1);
			L.pop(1);
		}
		return type == LuaType.FUNCTION;
	}

	// Pushes an event table whose name field is eventName.
	public static void newEvent(LuaState L, String eventName) {
		L.newTable();
		L.pushString(eventName);
		L.setField(-2, "name");
	}

	// Pops the event on top and calls the listener with it; a table listener is called through
	// its field named after the event, with the table first.
	public static void dispatchEvent(LuaState L, int listener, int nresults) {
		if (listener == REFNIL) {
			L.pop(1);
			return;
		}
		L.getField(-1, "name");
		String eventName = L.toString(-1);
		L.pop(1);
		L.rawGet(LuaState.REGISTRYINDEX, listener);
		L.insert(-2);
		if (L.type(-2) == LuaType.TABLE) {
			L.getField(-2, eventName);
			L.insert(-3);
			L.call(2, nresults);
		} else {
			L.call(1, nresults);
		}
	}
}
