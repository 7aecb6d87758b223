/*
 * Keeps one lazily created GameHelper shared by every caller that registers a GameHelper.a
 * listener, and forwards each callback the helper sends to all registered listeners. The static
 * hasGamesClient and hasCloudClient flags must be set before the first getInstance call, because
 * initialize reads them once to build the client mask. The manager also registers with
 * PluginRegistry for activity results and lifecycle events, and passes results, onStart and onStop
 * on to the helper. Removing the last listener releases everything and clears the singleton, so
 * the next getInstance builds a fresh manager.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.games.GameHelper;

import java.util.ArrayList;
import java.util.List;

class GameHelperManager implements GameHelper.a, IActivityLifecycleListener, IActivityResultListener {
	
	public static boolean hasGamesClient = false;
	public static boolean hasCloudClient = false;
	
	private static GameHelperManager instance = null;
	
	// A single GameHelper is shared by all backends that connect to the services;
	// it is released when the last listener is removed.
	
	private GameHelper gameHelper = null;
	private List<GameHelper.a> listeners = new ArrayList<GameHelper.a>();
	private int signInResultListenerId = 0;
	private int uiResultListenerId = 0;
	
	private GameHelperManager() {
		
	}
	
	
	
	public static GameHelperManager getInstance() {
		if(instance == null) {
			instance = new GameHelperManager();
			instance.initialize();
		}
		return instance;
	}
	
	private void initialize() {
		Activity activity = FrameworkWrapper.getActivity();
		
		Log.d("GameHelper", "hasGamesClient: " + hasGamesClient);
		Log.d("GameHelper", "hasCloudClient: " + hasCloudClient);
		
		// Mask from the flags: games only gives 1, cloud only gives 4|8 = 12, both give 13,
		// neither gives 0.
		int clients = 0;
		if(hasGamesClient) {
			clients |= 1;
		}
		if(hasCloudClient) {
			clients |= 4 | 8;
		}
		
		// Two separate ids are registered and handed to the GameHelper constructor. Results for
		// either id come back to onActivityResult here, and the second id is the one
		// getResultListenerId exposes.
		signInResultListenerId = PluginRegistry.registerActivityResultListener(this);
		uiResultListenerId = PluginRegistry.registerActivityResultListener(this);
		PluginRegistry.registerActivityLifecycleListener(this);
			
		gameHelper = new GameHelper(activity, clients,
				signInResultListenerId,
				uiResultListenerId);
		gameHelper.a(this);
		
		gameHelper.a(activity);
		
	}
	
	/**
	 * instance is cleared last, so a later getInstance creates and initializes a new manager
	 * instead of reusing this released one.
	 */
	private void release() {
		if(gameHelper != null) {
			gameHelper.d();
			gameHelper = null;
		}
		PluginRegistry.unregisterActivityLifecycleListener(this);
		PluginRegistry.unregisterActivityResultListener(signInResultListenerId);
		PluginRegistry.unregisterActivityResultListener(uiResultListenerId);
		instance = null;
	}
	
	/**
	 * A listener registered when gameHelper.c() is true gets onSignInSucceeded immediately, before
	 * it is added. gameHelper is null after release, so this needs a live instance from
	 * getInstance. Adding the same listener twice makes it receive every callback twice.
	 */
	GameHelper registerListener(GameHelper.a listener) {
		if(gameHelper.c()) {
			listener.onSignInSucceeded(gameHelper);
		}
		listeners.add(listener);
		return gameHelper;
	}
	
	int getResultListenerId() {
		return uiResultListenerId;
	}
	
	/**
	 * Release runs whenever the list is empty after the removal, so each registerListener call
	 * should be paired with exactly one removal.
	 */
	void removeListener(GameHelper.a listener) {
		listeners.remove(listener);
		if(listeners.size() == 0) {
			// if no backend-/helper-instance uses this manager release and destroy it
			this.release();
		}
	}
	
	@Override
	public void onSignInFailed() {
		for(GameHelper.a listener : listeners) {
			listener.onSignInFailed();
		}
	}

	@Override
	public void onSignInSucceeded(GameHelper gameHelper) {
		for(GameHelper.a listener : listeners) {
			listener.onSignInSucceeded(gameHelper);
		}
	}

	@Override
	public void onSignOut() {
		// Listeners always get onPlayServicesWillStop before onSignOut.
		this.onPlayServicesWillStop();
		for(GameHelper.a listener : listeners) {
			listener.onSignOut();
		}
	}

	@Override
	public void onPlayServicesWillStop() {
		for(GameHelper.a listener : listeners) {
			listener.onPlayServicesWillStop();
		}
	}

	@Override
	public void onClosedUI() {
		for(GameHelper.a listener : listeners) {
			listener.onClosedUI();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (gameHelper != null) {
			gameHelper.a(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate() {
		// not responsible
	}

	@Override
	public void onStart() {
		// On each activity start the helper gets the current activity again, the same call
		// initialize makes.
		if (gameHelper != null){
			gameHelper.a(FrameworkWrapper.getActivity());
		}
	}


	@Override
	public void onRestart() {
		// not responsible
	}

	@Override
	public void onResume() {
		// not responsible
	}

	@Override
	public void onPause() {
		// not responsible
	}

	@Override
	public void onStop() {
		// Listeners are told onPlayServicesWillStop before gameHelper.d() runs. The helper object
		// is kept, so onStart can reuse it.
		if (gameHelper != null) {
			this.onPlayServicesWillStop();
			gameHelper.d();
		}
	}

	@Override
	public void onDestroy() {
		// not responsible
	}
}
