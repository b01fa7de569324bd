/*
 * Builds Lua "adsRequest" event tables for the ad lifecycle phases and queues them on the Corona
 * runtime for one registered Lua listener. Each public dispatch method wraps its arguments in a
 * GenericEvent. dispatchEvent then queues a task that creates the table, sets provider, lets the
 * event add its own fields and calls the listener. setUp must run first; until then dispatcher is
 * null, and events are logged and dropped.
 */
package plugin.coronaAds;

import android.util.Log;

import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;

public class EventManager {
	private static final String PROVIDER_NAME = "coronaAds";
	private static final String KEY_PHASE = "phase";
	private static final String KEY_PLACEMENT = "placementId";
	private static final String KEY_IDENT = "identifier";
	private static final String KEY_NETWORK = "network";

	/**
	 * These are the phase values Lua sees, and they differ from the callback names: for example, a
	 * loaded ad reaches Lua as "shown" and a not-found ad as "failed".
	 */
	private static final String STARTED = "request";
	private static final String FOUND = "found";
	private static final String NOT_FOUND = "failed";
	private static final String LOADED = "shown";
	private static final String CLOSED = "closed";
	private static final String INIT = "init";

	/**
	 * Both fields are replaced together by setUp; the listener stays REFNIL until then.
	 */
	private CoronaRuntimeTaskDispatcher dispatcher = null;
	private int listener = CoronaLua.REFNIL;

	/**
	 * index is the absolute stack position of the event table, so each setField stores the value
	 * just pushed into that table and pops it.
	 */
	private interface GenericEvent {
		public void pushValues(LuaState L, int index);
	}

	private class InitEvent implements GenericEvent {

		@Override
		public void pushValues(LuaState L, int index) {
			L.pushString(INIT);
			L.setField(index, KEY_PHASE);
		}
	}

	private class AdRequestEvent implements GenericEvent {
		private String placementId;

		public AdRequestEvent(String placement) {
			placementId = placement;
		}

		@Override
		public void pushValues(LuaState L, int index) {
			L.pushBoolean(false);
			L.setField(index, "isError");
	
			L.pushString(STARTED);
			L.setField(index, KEY_PHASE);
	
			L.pushString(placementId);
			L.setField(index, KEY_PLACEMENT);
		}
	}

	private class AdFoundEvent implements GenericEvent {
		private String placementId;
		private String network;
		private String identifier;

		public AdFoundEvent(String placement, String net, String id) {
			placementId = placement;
			network = net;
			identifier = id;
		}

		@Override
		public void pushValues(LuaState L, int index) {
			L.pushBoolean(false);
			L.setField(index, "isError");
	
			L.pushString(FOUND);
			L.setField(index, KEY_PHASE);
	
			L.pushString(placementId);
			L.setField(index, KEY_PLACEMENT);
	
			// network and identifier are optional here; a null value leaves its key absent from
			// the table instead of setting it.
			if (network != null) {
				L.pushString(network);
				L.setField(index, KEY_NETWORK);
			}
	
			if (identifier != null) {
				L.pushString(identifier);
				L.setField(index, KEY_IDENT);
			}
		}
	}

	private class AdNotFoundEvent implements GenericEvent {
		private String placementId;
		private String identifier;

		public AdNotFoundEvent(String placement, String id) {
			placementId = placement;
			identifier = id;
		}

		@Override
		public void pushValues(LuaState L, int index) {
			// isError is false in every phase that sets it, including this failed phase; the init
			// event sets no isError at all.
			L.pushBoolean(false);
			L.setField(index, "isError");
	
			L.pushString(NOT_FOUND);
			L.setField(index, KEY_PHASE);
	
			L.pushString(placementId);
			L.setField(index, KEY_PLACEMENT);
	
			L.pushString(identifier);
			L.setField(index, KEY_IDENT);
		}
	}

	private class AdLoadedEvent implements GenericEvent {
		private String placementId;
		private String network;
		private String identifier;

		public AdLoadedEvent(String placement, String net, String id) {
			placementId = placement;
			network = net;
			identifier = id;
		}

		@Override
		public void pushValues(LuaState L, int index) {
			L.pushBoolean(false);
			L.setField(index, "isError");
	
			L.pushString(LOADED);
			L.setField(index, KEY_PHASE);
	
			L.pushString(placementId);
			L.setField(index, KEY_PLACEMENT);
	
			if (network != null) {
				L.pushString(network);
				L.setField(index, KEY_NETWORK);
			}
	
			if (identifier != null) {
				L.pushString(identifier);
				L.setField(index, KEY_IDENT);
			}
		}
	}

	private class AdClosedEvent implements GenericEvent {
		private String placementId;

		public AdClosedEvent(String placement) {
			placementId = placement;
		}

		@Override
		public void pushValues(LuaState L, int index) {
			L.pushBoolean(false);
			L.setField(index, "isError");
	
			L.pushString(CLOSED);
			L.setField(index, KEY_PHASE);
	
			L.pushString(placementId);
			L.setField(index, KEY_PLACEMENT);
		}
	}

	private void dispatchEvent(final GenericEvent event) {
		// The ref is copied when the event is dispatched, so a later setUp does not redirect a
		// task that is already queued.
		final int eListener = listener;
		CoronaRuntimeTask task = new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				try {
	
					LuaState L = runtime.getLuaState();
					// newEvent pushes a table whose name field is "adsRequest"; getTop right after
					// gives that table's index for the writes below.
					CoronaLua.newEvent(L, "adsRequest");
					int top = L.getTop();
	
					
					L.pushString(PROVIDER_NAME);
					L.setField(top, "provider");
	
					event.pushValues(L, top);
	
					// The table is passed to the listener with zero results expected. Any
					// exception, including a Lua error raised by the listener, is caught and
					// printed, so it does not propagate out of the runtime task.
					CoronaLua.dispatchEvent(L, eListener, 0);
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};

		// Without a dispatcher the task is built but never run, so the event is lost rather than
		// delivered later.
		if (dispatcher != null) {
			dispatcher.send(task);
		} else {
			Log.w(PROVIDER_NAME, "dispatcher is null - can't fire event");
		}
	}

	/**
	 * LuaLoader's init calls this each time it gets a valid listener, so events after a repeated
	 * init go to the newest listener.
	 */
	public void setUp(CoronaRuntimeTaskDispatcher d, int l) {
		Log.w(PROVIDER_NAME, "setUp adding dispatcher and listener");
		dispatcher = d;
		listener = l;
	}

	public void dispatchInitEvent() {
		dispatchEvent(new InitEvent());
	}

	public void dispatchAdStartEvent(String placementId) {
		dispatchEvent(new AdRequestEvent(placementId));
	}

	/**
	 * The provider argument is stored as the event's network field.
	 */
	public void dispatchAdFoundEvent(String placementId, String provider, String identifier) {
		dispatchEvent(new AdFoundEvent(placementId, provider, identifier));
	}

	public void dispatchAdNotFoundEvent(String placementId, String identifier) {
		dispatchEvent(new AdNotFoundEvent(placementId, identifier));
	}

	public void dispatchAdLoadedEvent(String placementId, String network, String identifier) {
		dispatchEvent(new AdLoadedEvent(placementId, network, identifier));
	}

	public void dispatchAdClosedEvent(String placementId) {
		dispatchEvent(new AdClosedEvent(placementId));
	}
}
