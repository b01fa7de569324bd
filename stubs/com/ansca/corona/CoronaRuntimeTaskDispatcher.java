// Stand-in for the host runtime (com.ansca.corona): runs tasks on the main looper with the runtime
// of its Lua state; a task sent after that runtime exited is dropped.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {
	private final LuaState luaState;

	public CoronaRuntimeTaskDispatcher(LuaState L) {
		luaState = L;
	}

	public void send(final CoronaRuntimeTask task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				CoronaRuntime runtime = CoronaRuntime.of(luaState);
				if (runtime != null) {
					task.executeUsing(runtime);
				}
			}
		});
	}
}
