// Stand-in for the host runtime (com.ansca.corona): work to run with the runtime's Lua state.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
