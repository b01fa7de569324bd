package plugin.coronaAds;

import android.Manifest;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.ansca.corona.permissions.PermissionState;
import com.ansca.corona.permissions.PermissionsServices;
import com.ansca.corona.permissions.PermissionsSettings;
import com.quatadex.coronaads.CoronaAds;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the Lua interface for the plugin. Registers the Lua functions coronaAds.init(),
 * coronaAds.show() and coronaAds.hide(). Ad events are sent back to the Corona runtime as
 * "adsRequest" events.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	private static final String LOG_IDENT = "CoronaAds";
	private static final String EVENT_NAME = "adsRequest";
	/**
	 * Static, so it is shared by all LuaLoader instances. It is set only by the SDK init callback
	 * through setInitialized and never reset, not even in onExiting.
	 */
	private static boolean hasInitialized = false;
	private LuaState luaState = null;
	private String APP_KEY;
	private boolean isFullScreen = false;
	private int fListener = CoronaLua.REFNIL;
	private CoronaRuntimeTaskDispatcher taskDispatcher;
	private CoronaAdsEventHandler eHandler;
	private EventManager eManager;

	/**
	 * Creates a new Lua interface to this plugin.
	 */
	public LuaLoader() {
		eManager = new EventManager();
		eHandler = new CoronaAdsEventHandler(eManager);
		// Set up this plugin to listen for Corona runtime events to be received by methods
		// onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
		CoronaEnvironment.addRuntimeListener(this);
	}

	/**
	 * Called when the Corona runtime has been loaded.
	 * 
	 * @param runtime
	 *            Reference to the CoronaRuntime object that has just been loaded.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		// Bound to this runtime's Lua state. invokeInit creates a dispatcher only if this has not
		// run yet.
		taskDispatcher = new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
	}

	public static void setInitialized() {
		hasInitialized = true;
	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {
		CoronaAds.pauseLocationUpdates();
	}

	@Override
	public void onResumed(CoronaRuntime runtime) {
		CoronaAds.resumeLocationUpdates();
	}

	/**
	 * Called just before the Corona runtime terminates; drops the Lua listener reference.
	 * 
	 * @param runtime
	 *            Reference to the CoronaRuntime object that is being terminated.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// The registry entry is freed and this field cleared; EventManager keeps its own copy of
		// the ref, which then leads to no listener.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = CoronaLua.REFNIL;
	}

	@Override
	public int invoke(LuaState L) {
		// Register this plugin into Lua with the following functions.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
				new InitWrapper(), new ShowAdWrapper(), new HideAdWrapper()
		};
		// The library name is require's first argument. The table that register leaves on the
		// stack is the single value returned.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		// Returning 1 indicates that the Lua require() function will return the above Lua library
		return 1;
	}

	/**
	 * This corresponds to the Lua function coronaAds.init( appKey, listener )
	 */
	private class InitWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * 
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			// String to be used in your Lua code to call this function.
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			return invokeInit(L);
		}
	}

	private class ShowAdWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * 
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			// String to be used in your Lua code to call this function.
			return "show";
		}

		@Override
		public int invoke(LuaState L) {
			return invokeShowAd(L);
		}
	}

	private class HideAdWrapper implements NamedJavaFunction {
		/**
		 * Gets the name of the Lua function as it would appear in the Lua script.
		 * 
		 * @return Returns the name of the custom Lua function.
		 */
		@Override
		public String getName() {
			// String to be used in your Lua code to call this function.
			return "hide";
		}

		@Override
		public int invoke(LuaState L) {
			return invokeHideAd(L);
		}
	}

	/**
	 * Lua init(appKey [, listener]). The call does nothing when there is no Corona activity, and a
	 * non-string appKey throws. The SDK itself is initialized later, by the location permission
	 * handler.
	 */
	private int invokeInit(LuaState L) {
		luaState = L;

		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity != null) {
			if (LuaType.STRING == L.type(1)) {
				APP_KEY = L.toString(1);
			} else {
				throw new IllegalArgumentException("'init' expects parameter 1 to be a Lua string");
			}

			int listener = 2;

			// A listener is registered only when argument 2 qualifies as a listener for
			// EVENT_NAME; without one, events are discarded. Calling init again frees the old ref
			// and hands EventManager a new one.
			if (CoronaLua.isListener(L, listener, EVENT_NAME)) {
				if (taskDispatcher == null) {
					taskDispatcher = new CoronaRuntimeTaskDispatcher(luaState);
				}
				CoronaLua.deleteRef(L, fListener);
				fListener = CoronaLua.newRef(L, listener);
				eManager.setUp(taskDispatcher, fListener);
			}

			 // APP_KEY must already be set at this point, because the handler's run() passes it to
			 // CoronaAds.init on the UI thread.
			 LocationRequestPermissionsResultHandler resultHandler = new LocationRequestPermissionsResultHandler(L);
			 resultHandler.handleRun();
		}
		return 0;
	}

	private int invokeShowAd(LuaState L) {
		luaState = L;

		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity != null) {
			// Before the SDK init callback arrives, show only logs. The request is not queued or
			// retried.
			if (!hasInitialized) {
				Log.w(LOG_IDENT, "'show' was called before 'init' could complete");
			}
			else {
				String placementId = null;

				if (LuaType.STRING == luaState.type(1)) {
					placementId = luaState.toString(1);
				}
				if (placementId == null) {
					throw new IllegalArgumentException("'show' expects parameter 1 to be a Lua string");
				}

				// The optional second argument defaults to false when it is not a boolean. It is
				// passed to showAd as the close-button flag.
				boolean closeButton = false;
				if (LuaType.BOOLEAN == luaState.type(2)) {
					closeButton = luaState.toBoolean(2);
				}

				final String adPlacementId = placementId;
				final boolean showCloseButton = closeButton;

				// The SDK call runs on the UI thread after this function has returned.
				activity.runOnUiThread( new Runnable() {
					public void run() {
						Log.w(LOG_IDENT, "running on UI Thread");
						CoronaAds.showAd(adPlacementId, showCloseButton);
					}
				});
			}
		}
		return 0;
	}
	
	private int invokeHideAd(LuaState L) {
		luaState = L;
		
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity != null) {
			// The placement is optional for hide. A non-string argument 1 passes null to hideAd.
			String placementId = null;
		
			if (LuaType.STRING == luaState.type(1)) {
				placementId = luaState.toString(1);
			}

			final String finalPlacementId = placementId;

			activity.runOnUiThread( new Runnable() {
				public void run() { 
					Log.w(LOG_IDENT, "running on UI Thread");
					CoronaAds.hideAd(finalPlacementId);
				}
			});
		}
		return 0;
	}


    /**
     * Gates SDK init on ACCESS_FINE_LOCATION. Granted (or any unlisted state) inits at once.
     * Denied asks the user, unless denied for good. Missing from the manifest shows an alert and
     * never inits.
     */
    private class LocationRequestPermissionsResultHandler implements CoronaActivity.OnRequestPermissionsResultHandler {

        LuaState mLuaState;

        public LocationRequestPermissionsResultHandler(LuaState L) {
            mLuaState = L;
        }

        // request location permission before initializing the ads SDK

        public void handleRun() {
            PermissionsServices permissionsServices = new PermissionsServices(CoronaEnvironment.getApplicationContext());
            final PermissionState accessLocationPermissionState = permissionsServices.getPermissionStateFor(Manifest.permission.ACCESS_FINE_LOCATION);

            switch (accessLocationPermissionState) {
                case GRANTED:
                    run();
                    break;
                case DENIED:
                    // If the user chose "never ask again", no dialog comes: the SDK is initialized
                    // without location, as after a plain denial.
                    if(!permissionsServices.shouldNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        PermissionsSettings settings = new PermissionsSettings(Manifest.permission.ACCESS_FINE_LOCATION);
                        permissionsServices.requestPermissions(settings , this);
                    } else {
                        run();
                    }
                    break;
                case MISSING:
                    permissionsServices.showPermissionMissingFromManifestAlert(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            "CoronaAds Plugin requires access to the device's location!");
                    break;
                default:
                    run();
            }

        }


        /**
         * APP_KEY and eHandler are read from the enclosing LuaLoader when the UI runnable
         * executes. No activity means no init, only a log line.
         */
        public void run() {
            CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
            if (activity==null) {
                Log.w(LOG_IDENT, "activity is NULL on permissionsSettings");
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CoronaAds.init(activity, APP_KEY, eHandler);
                    }
                });
            }
        }

        @Override
        public void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String [] permissions, int[] grantResults) {

            // Unregister first so this handler is not invoked for later permission requests, then
            // mark the returned settings as serviced.
            PermissionsSettings permissionsSettings = activity.unregisterRequestPermissionsResultHandler(this);
            if (permissionsSettings != null) {
                permissionsSettings.markAsServiced();
            }

            PermissionsServices permissionsServices = new PermissionsServices(activity);
            final  PermissionState accessLocationPermissionState = permissionsServices.getPermissionStateFor(Manifest.permission.ACCESS_FINE_LOCATION);

            // Every outcome starts SDK init. The permission state only decided whether the dialog
            // appeared first.
            switch (accessLocationPermissionState) {
                case GRANTED:
                    run();
                    break;
                case DENIED:
                    run();
                    break;
                case MISSING:
                    run();
                    break;
                default:
                    run();
            }

        }
    }


}
