// Stand-in for the host runtime (com.ansca.corona): the runtime of one Lua state. Loading,
// suspending, resuming and exiting tell the runtime listeners of CoronaEnvironment.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

import java.util.ArrayList;

public class CoronaRuntime {
	private static final ArrayList<CoronaRuntime> running = new ArrayList<CoronaRuntime>();
	private final LuaState luaState;

	public CoronaRuntime(LuaState L) {
		luaState = L;
	}

	public LuaState getLuaState() {
		return luaState;
	}

	public void load() {
		running.add(this);
		for (CoronaRuntimeListener l : CoronaEnvironment.listeners()) {
			l.onLoaded(this);
			l.onStarted(this);
		}
	}

	// The host's activity went to the background.
	public void suspend() {
		for (CoronaRuntimeListener l : CoronaEnvironment.listeners()) {
			l.onSuspended(this);
		}
	}

	public void resume() {
		for (CoronaRuntimeListener l : CoronaEnvironment.listeners()) {
			l.onResumed(this);
		}
	}

	public void exit() {
		for (CoronaRuntimeListener l : CoronaEnvironment.listeners()) {
			l.onExiting(this);
		}
		running.remove(this);
	}

	// The running runtime of a Lua state, or null once it has exited.
	static CoronaRuntime of(LuaState L) {
		for (CoronaRuntime r : running) {
			if (r.luaState == L) {
				return r;
			}
		}
		return null;
	}
}
