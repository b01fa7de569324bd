// Stand-in for the Lua binding (com.naef.jnlua): a Java function with the name it has in its module.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
