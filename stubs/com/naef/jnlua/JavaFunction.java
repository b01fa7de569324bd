// Stand-in for the Lua binding (com.naef.jnlua): a function written in Java that Lua can call.
// It reads its arguments from the stack and returns how many results it left on top.
package com.naef.jnlua;

public interface JavaFunction {
	int invoke(LuaState L);
}
