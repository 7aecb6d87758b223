/*
 * Adapts the framework's SocialGamingBackend calls to Google Play Games. Most operations log when
 * debug output is on, check isAuthorized(), and hand the work to one of four sub handlers:
 * achievements, leaderboards, requests or quests. Some of them fire a failure event through
 * SocialGamingManager when no one is signed in. Sign-in state arrives through GameHelper callbacks
 * registered in init(), and onSignInSucceeded attaches static request and quest listeners shared
 * by every backend instance. Activity results come back through four PluginRegistry request codes
 * and are routed by code, and each player image load ends in one fireOnImageLoaded event. The
 * expected call order is constructor, init(), operations, then dispose().
 */
package com.hg.framework;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.games.GameHelper;
import com.hg.framework.manager.SocialGamingBackend;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.SocialGamingManager.ImageRequestType;
import com.hg.framework.manager.SocialGamingRequest.RequestType;
import com.hg.framework.manager.SocialGamingScore.Context;
import com.hg.framework.manager.SocialGamingScore.Timescope;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An implementation of the social gaming backend for Google Play
 * services.
 * <p>
 * Include the following properties to customize:
 * <ul>
 * <li>"googleplay.request.game.api" - Set to <code>true</code> to request the Google Play Game API.</li>
 * <li>"googleplay.request.cloud.api" - Set to <code>true</code> to request the Google Play Cloud API.</li>
 * <li>"googleplay.popup.gravity.horizontal" - Sets the horizontal gravity of the Google Play Games overlay.
 * Possible values: "left", "right", "center" (default).</li>
 * <li>"googleplay.popup.gravity.vertical" - Sets the vertical gravity of the Google Play Games overlay.
 * Possible values: "top" (default), "bottom", "center".</li>
 * <li>"googleplay.debug.logs" - Set this property to <code>true</code> to activate debug output.</li>
 * </ul>
 * </p>
 * 
 */
public class SocialGamingBackendGooglePlay implements GameHelper.a, IActivityResultListener, SocialGamingBackend {
    
    // A listener for delivering requests
    private static RequestListener requestListener;
    /**
     * Static like requestListener, so every backend instance shares this registration state;
     * attachListeners sets it and detachListeners clears it, which keeps the shared listener from
     * being registered with the client twice.
     */
    private static boolean requestListenerAttached;
    
    // A listener for delivering quest completions
    private static QuestHandler.QuestCompletionListener questListener;
    
    // Own instance data
    private final String moduleIdentifier;      // The module identifier that is used to route the events to the right business logic.
    private final boolean debugLogs;            // Set true for including debug output in the log.
    /**
     * Holds combined Gravity bits from parsePopupGravity, CENTER_HORIZONTAL | TOP when neither
     * property is set, and is applied to the client on each successful sign-in.
     */
    private final int popupGravity;             // The initial gravity of the Games popup window
    /**
     * Kept so init() can pass the same properties on to GooglePlayAchievements and
     * LeaderboardHandler.
     */
    private final HashMap<String, String> properties;
    /**
     * All four are 0 until init() assigns them and are returned to PluginRegistry in dispose();
     * onActivityResult compares incoming codes against them, so they only mean something between
     * those two calls.
     */
    private int questsResultCode1;              // Request codes registered
    private int questsResultCode2;              // at the PluginRegistry
    private int sendRequestResultCode;          // for receiving
    private int requestInboxResultCode;         // activity results
    
    // Sub modules
    private GameHelper gameHelper;              // The helper class that manages the sign in and the connection state
    /**
     * The sub handlers stay null until init() creates them; public operations reach them only
     * after isAuthorized(), which also needs the gameHelper that init() sets.
     */
    private GooglePlayAchievements achievements;
    private LeaderboardHandler leaderboards;
    private GameRequestHandler requests;
    private QuestHandler quests;
    
    // Own utilities
    private ArrayList<ImageLoadCallback> imageRequests;
    
    
    /**
     * Creates a Google Play backend instance using the given properties.
     * 
     * @param moduleIdentifier The identifier of the related features module.
     * @param properties The backend properties.
     */
    public SocialGamingBackendGooglePlay(String moduleIdentifier, HashMap<String, String> properties) {
        this.moduleIdentifier = moduleIdentifier;
        debugLogs = FrameworkWrapper.getBooleanProperty("googleplay.debug.logs", properties, false);
        popupGravity = parsePopupGravity(properties);
        this.properties = properties;
        
        // These flags are only ever switched on here, never off, so a property set to false leaves
        // whatever value GameHelperManager already holds.
        if (FrameworkWrapper.getBooleanProperty("googleplay.request.game.api", properties, false)) {
            GameHelperManager.hasGamesClient = true;
        }
        if (FrameworkWrapper.getBooleanProperty("googleplay.request.cloud.api", properties, false)) {
            GameHelperManager.hasCloudClient = true;
        }
    }
    
    /**
     * Combines one horizontal and one vertical Gravity constant. For example, "left" and "bottom"
     * give START | BOTTOM, and the defaults "center" and "top" give CENTER_HORIZONTAL | TOP. An
     * unknown horizontal value keeps CENTER_HORIZONTAL, and any vertical value other than "top" or
     * "bottom" gives CENTER_VERTICAL.
     */
    private int parsePopupGravity(HashMap<String, String> properties) {
        String horizontal = FrameworkWrapper.getStringProperty("googleplay.popup.gravity.horizontal", properties, "center");
        String vertical = FrameworkWrapper.getStringProperty("googleplay.popup.gravity.vertical", properties, "top");
        int gravity = Gravity.CENTER_HORIZONTAL;
        if ("left".equals(horizontal)) {
            gravity = Gravity.START;
        } else if ("right".equals(horizontal)) {
            gravity = Gravity.END;
        }
        if ("top".equals(vertical)) {
            gravity |= Gravity.TOP;
        } else if ("bottom".equals(vertical)) {
            gravity |= Gravity.BOTTOM;
        } else {
            gravity |= Gravity.CENTER_VERTICAL;
        }
        return gravity;
    }
    
    /**
     * Registers each static listener on the given client only if it exists and its flag says it is
     * not yet registered, then sets the flag. onSignInSucceeded calls this, so each new sign-in
     * registers again any listener that detachListeners cleared.
     */
    private void attachListeners(GoogleApiClient client) {
        // With debug logs on, a call from another thread throws here before anything is
        // registered.
        checkMainThread();
        if (!requestListenerAttached && requestListener != null) {
            if (debugLogs) {
                FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): attach Request Listener\n"
                        + "    Thread: " + FrameworkWrapper.getThreadInfo());
            }
            Games.Requests.registerRequestListener(client, requestListener);
            requestListenerAttached = true;
        }
        // The quest listener follows the same rule as the request listener, but its "registered"
        // state lives in the static QuestHandler.QuestCompletionListener.attached, which init()
        // and detachListeners() also write.
        if (!QuestHandler.QuestCompletionListener.attached && questListener != null) {
            if (debugLogs) {
                FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): attach Quest Listener\n"
                        + "    Thread: " + FrameworkWrapper.getThreadInfo());
            }
            Games.Quests.registerQuestUpdateListener(client, questListener);
            QuestHandler.QuestCompletionListener.attached = true;
        }
    }
    
    /**
     * True only when init() has set gameHelper, getApiClient() would return a non-null client and
     * gameHelper.c() holds. Before init() or after dispose() it is false, so gated operations do
     * nothing or fire a failure event.
     */
    private boolean isAuthorized() {
        return (gameHelper != null && gameHelper.b() != null && gameHelper.c());
    }
    
    /**
     * Undoes attachListeners. The unregister call is made only when the client is non-null and
     * client.d() is true, but each flag is cleared either way so the next sign-in registers the
     * listener again.
     */
    private void detachListeners() {
        checkMainThread();
        if (requestListenerAttached && requestListener != null) {
            if (debugLogs) {
                FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): detach Request Listener\n"
                        + "    Thread: " + FrameworkWrapper.getThreadInfo());
            }
            GoogleApiClient client = getApiClient(); 
            if (client != null && client.d()) {
                Games.Requests.unregisterRequestListener(getApiClient());
            }
            requestListenerAttached = false;
        }
        if (QuestHandler.QuestCompletionListener.attached && questListener != null) {
            if (debugLogs) {
                FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): detach Quest Listener\n"
                        + "    Thread: " + FrameworkWrapper.getThreadInfo());
            }
            GoogleApiClient client = getApiClient(); 
            if (client != null && client.d()) {
                Games.Quests.unregisterQuestUpdateListener(getApiClient());
            }
            QuestHandler.QuestCompletionListener.attached = false;
        }
    }
    
    /**
     * Returns the shared api client instance.
     * @return The api client or <code>null</code>.
     */
    GoogleApiClient getApiClient() {
        // Null before init() and after dispose(), which clears gameHelper.
        return gameHelper != null ? gameHelper.b() : null;
    }
    
    /**
     * Fires a player created event for the given player.
     */
    void firePlayerCreated(Player player) {
        // A null player is ignored and no event fires; a player without an image URI is reported
        // with an empty string as its image URL.
        if (player != null) {
            Uri uri = player.g();
            String imageURL = uri != null ? uri.toString() : "";
            SocialGamingManager.fireOnCreatePlayer(moduleIdentifier, player.b(), player.c(), imageURL);
        }
    }
    
    
    // ----------------------------------------------------------------------------------- //
    // SocialGamingBackend
    // ----------------------------------------------------------------------------------- //
    
    @Override
    public void acceptQuest(String questID) {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): acceptQuest()\n"
                    + "    Quest Id: " + questID + "\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Without sign-in the quest acceptance is dropped silently; unlike the score and
        // achievement calls, no failure event fires.
        if (isAuthorized()) {
            quests.acceptQuestById(questID);
        }
    }

    @Override
    public void acceptRequest(String requestID) {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): acceptRequest()\n"
                    + "    Request Id: " + requestID + "\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Not signed in means the request is neither accepted nor reported as failed.
        if (isAuthorized()) {
            requests.acceptRequest(requestID);
        }
    }

    /**
     * Returns the request code for the send request UI.
     */
    int getSendRequestResultCode() {
        // Returns 0 if called before init(), since the code is only assigned there.
        return sendRequestResultCode;
    }

    /**
     * Returns the request code for the request inbox.
     */
    int getRequestInboxResultCode() {
        return requestInboxResultCode;
    }

    @Override
    public void claimQuest(String questID, String milestoneID) {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): claimQuest()\n"
                    + "    Quest Id: " + questID + "\n"
                    + "    Milestone Id: " + milestoneID + "\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Skipped without any event when not signed in.
        if (isAuthorized()) {
            quests.claimQuest(questID, milestoneID);
        }
    }

    /**
     * Returns the request code for the quests UI.
     */
    int getQuestsResultCode() {
        // Only the first of the two quest codes has a getter here; onActivityResult treats both
        // alike and passes their results to quests.handleActivityResult.
        return questsResultCode1;
    }

    @Override
    public void dismissRequest(String requestID) {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): dismissRequest()\n"
                    + "    Request Id: " + requestID + "\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Skipped without any event when not signed in.
        if (isAuthorized()) {
            requests.dismissRequest(requestID);
        }
    }

    @Override
    public void dispose() {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): dispose()\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Takes this instance's handlers off the static listeners it shares with other backends.
        // Both listeners are detached only when no request handler is left, and this relies on
        // init() having created requestListener and questListener.
        requestListener.removeListener(requests);
        questListener.removeHandler(quests);
        if (requestListener.getListenerCount() == 0) {
            detachListeners();
        }
        // Returns the four request codes taken in init() to PluginRegistry.
        PluginRegistry.unregisterActivityResultListener(sendRequestResultCode);
        PluginRegistry.unregisterActivityResultListener(requestInboxResultCode);
        PluginRegistry.unregisterActivityResultListener(questsResultCode1);
        PluginRegistry.unregisterActivityResultListener(questsResultCode2);
        GameHelperManager.getInstance().removeListener(this);
        // From here on getApiClient() and getGameRequests() return null and isAuthorized() is
        // false, so gated operations do nothing or fire failure events and login() reports a login
        // failure.
        gameHelper = null;
    }

    /**
     * If debug logs are enabled, checks if the current thread is the main UI thread.
     * If not an {@link IllegalStateException} is thrown.
     */
    void checkMainThread() {
        // The check runs only when debug logs are on; otherwise a call from another thread goes
        // unchecked.
        if (debugLogs && !FrameworkWrapper.isRunningOnMainThread()) {
            throw new IllegalStateException("This method must be called from the main UI thread.");
        }
    }
    
    /**
     * Returns all pending game requests.
     */
    public ArrayList<GameRequest> getGameRequests() {
        // Null when there is no helper, before init() or after dispose(); onSignInSucceeded hands
        // the same helper.k() list to the request handler.
        return gameHelper != null ? gameHelper.k() : null;
    }
    
    public String getModuleIdentifier() {
        return moduleIdentifier;
    }

    @Override
    public void getRequests(boolean forceReload) {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): getRequests()\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        if (isAuthorized()) {
            // forceReload is passed through unchanged; when not signed in nothing loads and no
            // event fires.
            requests.loadRequests(forceReload);
        }
    }

    @Override
    public void init() {
        // The sub handlers are built before this instance registers with GameHelperManager at the
        // end, because onSignInSucceeded and onActivityResult dereference achievements, requests,
        // quests and gameHelper.
        imageRequests = new ArrayList<ImageLoadCallback>();
        achievements = new GooglePlayAchievements(this, properties, debugLogs);
        leaderboards = new LeaderboardHandler(this, properties, debugLogs);
        requests = new GameRequestHandler(this, debugLogs);
        quests = new QuestHandler(this, debugLogs);
        // Four separate codes are taken in this fixed order, each registering this instance again;
        // onActivityResult tells them apart only by value.
        sendRequestResultCode = PluginRegistry.registerActivityResultListener(this);
        requestInboxResultCode = PluginRegistry.registerActivityResultListener(this);
        questsResultCode1 = PluginRegistry.registerActivityResultListener(this);
        questsResultCode2 = PluginRegistry.registerActivityResultListener(this);
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): init()\n"
                    + "    PopupGravity: " + popupGravity + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // The first backend to run init() creates the static listeners, and later ones reuse them,
        // each starting unattached. RequestListener is an inner class, so the shared one keeps a
        // reference to the backend that created it and logs by that backend's debugLogs flag.
        if (requestListener == null) {
            requestListener = new RequestListener();
            requestListenerAttached = false;
        }
        if (questListener == null) {
            questListener = new QuestHandler.QuestCompletionListener(debugLogs);
            QuestHandler.QuestCompletionListener.attached = false;
        }
        // Each backend adds its own handlers, so received requests and quest completions reach
        // every backend still registered.
        requestListener.addListener(requests);
        questListener.addHandler(quests);
        // Last step: the helper returned here is what isAuthorized(), login(), logout() and
        // getApiClient() read.
        gameHelper = GameHelperManager.getInstance().registerListener(this);
    }

    @Override
    public void loadQuests() {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): getQuests()\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        if (isAuthorized()) {
            // Skipped without any event when not signed in.
            quests.loadQuests();
        }
    }

    @Override
    public void login() {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): login()\n"
                    + "    Helper: " + gameHelper + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Without a helper (before init() or after dispose()) login fails at once with an event
        // instead of starting sign-in.
        if (gameHelper != null) {
            gameHelper.o();
        } else {
            SocialGamingManager.fireOnLoginFailed(moduleIdentifier);
        }
    }

    @Override
    public void logout() {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): logout()\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // The helper signs out only when someone is signed in, but the logout event below fires in
        // both cases.
        if (isAuthorized()) {
            gameHelper.l();
        }        
        SocialGamingManager.fireOnLogout(moduleIdentifier);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results are dispatched by request code; the null checks skip any handler that init() has
        // not yet created.
        if (requestCode == sendRequestResultCode && requests != null) {
            requests.handleSendRequestUiClosed(resultCode);
        } else if (requestCode == requestInboxResultCode && requests != null) {
            requests.handleRequestInboxClosed(resultCode, intent);
        } else if (requestCode == questsResultCode1 && quests != null) {
            quests.handleActivityResult(resultCode, intent);
        } else if (requestCode == questsResultCode2 && quests != null) {
            quests.handleActivityResult(resultCode, intent);
        }
        // The helper gets the result code for every result, whichever branch above matched or
        // none.
        gameHelper.b(resultCode);
    }

    @Override
    public void onClosedUI() {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onClosedUI()\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Turns the helper's UI-closed callback into the framework event for this module.
        SocialGamingManager.fireOnSocialGamingUIClosed(moduleIdentifier);
    }

    @Override
    public void onPlayServicesWillStop() {
        // Clears both attached flags, so the next onSignInSucceeded registers the listeners again.
        detachListeners();
    }
    
    @Override
    public void onSignInFailed() {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onSignInFailed()\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // The same failure event that login() fires when there is no helper.
        SocialGamingManager.fireOnLoginFailed(moduleIdentifier);
    }

    @Override
    public void onSignInSucceeded(GameHelper helper) {
        // The steps run in a fixed order. Popup gravity and listeners go on the client first and
        // achievement state is reset. The player is announced with fireOnCreatePlayer before
        // fireOnLogin, and the game request list from helper.k() reaches the request handler
        // between those two events. quests.acceptQuest and helper.i() run last.
        Games.setGravityForPopups(helper.b(), popupGravity);
        attachListeners(helper.b());
        achievements.reset();
        String playerID = Games.Players.getCurrentPlayerId(helper.b());
        String playerName = Games.Players.getCurrentPlayer(helper.b()).c();        
        Uri imageURI = Games.Players.getCurrentPlayer(helper.b()).g();
        // A player without an avatar URI is reported with an empty URL, as in firePlayerCreated.
        String imageURL = imageURI != null ? imageURI.toString() : "";
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onSignInSucceeded()\n"
                    + "    PlayerID: " + playerID + "\n"
                    + "    PlayerName: " + playerName + "\n"
                    + "    Avatar URL: " + imageURI + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        SocialGamingManager.fireOnCreatePlayer(moduleIdentifier, playerID, playerName, imageURL);
        requests.handleRequestsSelected(helper.k(), true);
        SocialGamingManager.fireOnLogin(moduleIdentifier, playerID);
        quests.acceptQuest(helper.f());
        helper.i();
    }
    
    @Override
    public void onSignOut() {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onSignOut()\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        SocialGamingManager.fireOnLogout(moduleIdentifier);
    }

    @Override
    public void requestAchievements() {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): requestAchievements()\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Unlike the request and quest calls, a missing sign-in fires a failure event, so a caller
        // waiting for achievements still gets an answer.
        if (isAuthorized()) {
            achievements.requestAchievements();
        } else {
            SocialGamingManager.fireOnFailedToReceiveAchievements(moduleIdentifier);
        }
    }
    
    @Override
    public void requestImage(String playerIdentifier, ImageRequestType imageType, String imageURL) {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): requestAvatar()\n" 
                    + "    PlayerIdentifier: " + playerIdentifier +"\n"
                    + "    ImageURL: " + imageURL +"\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Each load gets its own callback carrying the player and image type, so the result can be
        // matched to its request. imageRequests holds it until onImageLoaded removes it. imageURL
        // must be non-null, and init() must have created imageRequests.
        ImageLoadCallback callback = new ImageLoadCallback(moduleIdentifier, playerIdentifier, imageType);
        imageRequests.add(callback);
        if (imageURL.startsWith("content://")) {
            ImageManager.create(FrameworkWrapper.getActivity()).loadImage(callback, Uri.parse(imageURL));
        } else {
            new ImageDownloadTask(callback).execute(imageURL);
        }
    }
    
    @Override
    public void requestScores(String leaderboardID, Context leaderboardContext, Timescope timescope, boolean includePlayerData) {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): requestScores()\n"
                    + "    Leaderboard: " + leaderboardID + "\n"
                    + "    Leaderboard Context: " + leaderboardContext + "\n"
                    + "    Leaderboard Timescope: " + timescope + "\n"
                    + "    Include Player: " + includePlayerData + "\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Without sign-in the failure event names the leaderboard, so the caller can match it to
        // this request.
        if (isAuthorized()) {
            leaderboards.loadScores(leaderboardID, leaderboardContext, timescope, includePlayerData);
        } else {
            SocialGamingManager.fireOnFailedToReceiveScores(moduleIdentifier, leaderboardID);
        }
    }
    
    @Override
    public void sendQuestEvent(String eventID, int increment) {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): sendQuestEvent()\n"
                    + "    Event Id: " + eventID + "\n"
                    + "    Increment: " + increment + "\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        if (isAuthorized()) {
            // The increment is passed through unchanged; nothing is sent or reported when not
            // signed in.
            quests.incrementEvent(eventID, increment);
        }
    }
    
    @Override
    public void sendRequest(RequestType requestType, byte[] requestData, byte[] iconData, String description) {
        if (debugLogs) {
            // The log shows GIFT as TYPE_GIFT and every other type as TYPE_WISH; a null
            // requestData is logged as size 0.
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): sendRequest()\n"
                    + "    RequestType: " + (requestType == RequestType.GIFT ? "TYPE_GIFT" : "TYPE_WISH") + "\n"
                    + "    Data Size: " + (requestData != null ? requestData.length : 0) + "\n"
                    + "    Description: " + description + "\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        if (isAuthorized()) {
            requests.sendRequest(requestType, requestData, iconData, description);
        }
    }

    @Override
    public void sendScore(String leaderboardID, long score) {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): sendScore()\n"
                    + "    Leaderboard: " + leaderboardID + "\n"
                    + "    Score: " + score + "\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Without sign-in the failure event carries both the leaderboard and the score, so the
        // caller can retry the same submission.
        if (isAuthorized()) {
            leaderboards.submitScore(leaderboardID, score);
        } else {
            SocialGamingManager.fireOnFailedToSubmitScore(moduleIdentifier, leaderboardID, score);
        }
    }

    @Override
    public void setAchievementProgress(String achievementID, int progress, boolean propagateToServer) {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): setAchievementProgress()\n"
                    + "    AchievementId: " + achievementID + "\n"
                    + "    Steps: " + progress + "\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // progress goes to submitProgress unchanged and is logged as Steps; without sign-in a
        // submit failure event names the achievement.
        if (isAuthorized()) {
            achievements.submitProgress(achievementID, progress);
        } else {
            SocialGamingManager.fireOnFailedToSubmitAchievement(moduleIdentifier, achievementID);
        }
    }

    @Override
    public void showAchievements() {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): showAchievements()\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Does nothing and fires no event when not signed in.
        if (isAuthorized()) {
            achievements.showAchievements();
        }
    }

    @Override
    public void showLeaderboard(String leaderboardID, Context leaderboardContext, Timescope timescope) {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): showLeaderboard()\n"
                    + "    Leaderboard: " + leaderboardID + "\n"
                    + "    Leaderboard Context: " + leaderboardContext + "\n"
                    + "    Leaderboard Timescope: " + timescope + "\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Does nothing and fires no event when not signed in.
        if (isAuthorized()) {
            leaderboards.showLeaderboard(leaderboardID);
        }
    }
    
    @Override
    public void showQuests(String questID) {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): showQuest()\n"
                    + "    Request Id: " + questID + "\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Does nothing and fires no event when not signed in.
        if (isAuthorized()) {
            quests.showQuests(questID);
        }
    }

    @Override
    public void showRequests() {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): showRequests()\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Does nothing and fires no event when not signed in.
        if (isAuthorized()) {
            requests.showRequestInbox();
        }
    }
    
    @Override
    public void unlockAchievement(String achievementID, boolean propagateToServer) {
        if (debugLogs) {
            FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): unlockAchievement()\n"
                    + "    AchievementId: " + achievementID + "\n"
                    + "    Authorized: " + isAuthorized() + "\n"
                    + "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        // Fires the same failure event as setAchievementProgress when not signed in.
        if (isAuthorized()) {
            achievements.submit(achievementID);
        } else {
            SocialGamingManager.fireOnFailedToSubmitAchievement(moduleIdentifier, achievementID);
        }
    }
    
    // ----------------------------------------------------------------------------------- //
    // Own classes
    // ----------------------------------------------------------------------------------- //
    
    /**
     * For delivering received and removed requests to the registered {@link GameRequestHandler} instances.
    */
    private class RequestListener implements OnRequestReceivedListener {
        
        /**
         * One entry per backend's GameRequestHandler; events reach them in the order they were
         * added.
         */
        private ArrayList<GameRequestHandler> listeners;
        
        RequestListener() {
            listeners = new ArrayList<GameRequestHandler>();
        }
        
        /**
         * dispose() uses this count to decide when the shared listeners can be detached.
         */
        int getListenerCount() {
            return listeners.size();
        }
        
        @Override
        public void onRequestReceived(GameRequest request) {
            // A null request is dropped before logging or delivery.
            if (request != null) {
                if (debugLogs) {
                    FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onRequestReceived()\n"
                            + "    RequestID: " + request.b() + "\n"
                            + "    Thread: " + FrameworkWrapper.getThreadInfo());
                }
                for (GameRequestHandler handler:listeners) {
                    handler.handleRequestReceived(request);
                }
            }
        }
        
        void addListener(GameRequestHandler listener) {
            // Null and duplicate handlers are ignored, so each handler gets each event once.
            if (!listeners.contains(listener) && listener != null) {
                listeners.add(listener);
            }
        }

        @Override
        public void onRequestRemoved(String requestID) {
            if (debugLogs) {
                FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onRequestRemoved()\n"
                        + "    RequestID: " + requestID + "\n"
                        + "    Thread: " + FrameworkWrapper.getThreadInfo());
            }
            // Every registered handler is told of the removal by request ID.
            for (GameRequestHandler handler:listeners) {
                handler.handleRequestRemoved(requestID);
            }
        }
        
        void removeListener(GameRequestHandler listener) {
            // Removing a handler that is not in the list has no effect.
            listeners.remove(listener);
        }
        
    }
    
    /**
     * For loading remote images.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * bitmap and uri are written on the background thread in doInBackground and read on the
         * main thread in onPostExecute.
         */
        private ImageLoadCallback imageRequest;
        private Bitmap bitmap;
        private Uri uri;
        
        ImageDownloadTask(ImageLoadCallback imageRequest) {
            this.imageRequest = imageRequest;
        }
        
        @Override
        protected Bitmap doInBackground(String... args) {
            // Only the first argument is used; requestImage passes exactly one URL.
            String url = args[0];
            uri = Uri.parse(url);
            // try-with-resources closes the stream. Any failure, such as a malformed URL or a
            // network error, is logged and leaves bitmap null.
            try (InputStream inputStream = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                FrameworkWrapper.logError("SocialGamingBackendGooglePlay: DownloadImageTask Error " + e.getMessage());
            }
            return bitmap;
        }
    
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread and always reports isRequestedDrawable as true. A failed
            // download still produces a BitmapDrawable, and its null bitmap takes the failure path
            // in onImageLoaded.
            imageRequest.onImageLoaded(uri, new BitmapDrawable(FrameworkWrapper.getActivity().getResources(), this.bitmap), true);
        }
        
    }
    
    /**
     * For receiving remote images.
     */
    private class ImageLoadCallback implements ImageManager.OnImageLoadedListener  {
        
        /**
         * Shadows the outer moduleIdentifier; this copy comes from the constructor argument.
         */
        private String moduleIdentifier;
        private String playerIdentifier;
        private ImageRequestType imageType;
        
        ImageLoadCallback(String moduleIdentifier, String playerIdentifier, ImageRequestType imageType) {
            this.moduleIdentifier = moduleIdentifier;
            this.playerIdentifier = playerIdentifier;
            this.imageType = imageType;
        }
        
        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            if (debugLogs) {
                FrameworkWrapper.logDebug("SocialGamingBackendGooglePlay(): onImageLoaded()\n"
                        + "    URI: " + uri + "\n"
                        + "    Drawable: " + drawable + "\n"
                        + "    Is requested drawable: " + isRequestedDrawable + "\n"
                        + "    Thread: " + FrameworkWrapper.getThreadInfo());
            }
            // Fires exactly one fireOnImageLoaded per request: the PNG bytes with the bitmap's
            // width and height on success, otherwise width and height -1 with null data.
            if (drawable != null) {
                try {
                    // A drawable that is not a BitmapDrawable throws ClassCastException here, and
                    // the catch below turns that into the failure event.
                    BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
                    // compress returns false when encoding fails, which falls through to the
                    // failure event instead of sending partial data.
                    if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, dataBuffer)) {
                        SocialGamingManager.fireOnImageLoaded(moduleIdentifier, playerIdentifier, imageType, bitmap.getWidth(), bitmap.getHeight(), dataBuffer.toByteArray());
                        // Returning here keeps the failure event below from also firing for this
                        // request.
                        imageRequests.remove(this);
                        return;
                    }
                } catch (Exception e) {
                    FrameworkWrapper.logError("Failed to process avatar image: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            SocialGamingManager.fireOnImageLoaded(moduleIdentifier, playerIdentifier, imageType, -1, -1, null);
            // The callback is dropped from imageRequests on either path, so a finished request
            // holds no further reference.
            imageRequests.remove(this);
        }
    }
    
}
