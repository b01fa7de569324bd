// Stand-in for the Lua binding (com.naef.jnlua): the types of the values LuaState holds.
package com.naef.jnlua;

public enum LuaType {
	NIL, BOOLEAN, STRING, TABLE, FUNCTION
}
