/*
 * Runs the screen of a SIP voice or video call built on a WebRTC peer connection. Static helpers
 * build the launch intent, and onCreate checks microphone permission (and camera permission for
 * non-external video calls). setupActivity then wires the renderers, the PeerConnectionClient, the
 * SipRTCClient signaling client, the audio manager, receivers and observers, and last calls
 * startCall, which adds the call fragment whose call object comes from createSipCallFromIntent.
 * Signaling and peer connection callbacks are moved to the UI thread with runOnUiThread, where
 * they exchange SDP and ICE data, switch audio modes and update the two video views. disconnect()
 * closes appRtcClient, peerConnectionClient, audioManager and proximitySensor and sets them to
 * null, so many later callbacks test them first; adding, transferring and merging calls first
 * request hold and continue in a task given to postExecutor under the LOCAL_HOLD state name.
 */
package unique.packagename.calling;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.voipswitch.calling.AppRTCClient;
import com.voipswitch.calling.ConferenceCall;
import com.voipswitch.calling.SipCall;
import com.voipswitch.calling.SipRTCClient;
import com.voipswitch.contacts.Contact;
import com.voipswitch.contacts.Phone;
import com.voipswitch.sip.ISipCall;
import com.voipswitch.sip.SipFormattedUri;
import com.voipswitch.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.FileVideoCapturer;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.SessionDescriptionParser;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactsDAOProvider;
import unique.packagename.contacts.operations.ContactOperations;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.contacts.view.ContactsCursorFragmentAbstract;
import unique.packagename.contacts.view.ContactsListFragment;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.GroupChatNotificationEventData;
import unique.packagename.events.data.thread.params.GroupChatMemberData;
import unique.packagename.features.profile.IUserProfile;
import unique.packagename.features.profile.UserProfileProvider;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.HttpRequestAsyncTask;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.action.GcCreateAction;
import unique.packagename.notification.CallNotificationBuilder;
import unique.packagename.settings.CallthroughActivity;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.ParkingSipCall;
import unique.packagename.util.VersionManager;
import unique.packagename.util.connection.INetworkConnectionMonitor;
import unique.packagename.util.connection.INetworkConnectionMonitorListener;
import unique.packagename.util.connection.NetworkConnectionMonitor;
import unique.packagename.widget.ActionBarView;

/**
 * Activity for peer connection call setup, call waiting
 * and call view.
 */
public class CallActivity extends VippieActionBarActivity implements AppRTCClient.SignalingEvents,
        EasyPermissions.PermissionCallbacks, ICallControllingEvents, PeerConnectionClient.PeerConnectionEvents,
        ContactsCursorFragmentAbstract.IPhoneNumberChoose {
    private static final String[] MANDATORY_PERMISSIONS = { Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET };
    /**
     * Registered by createSipCallFromIntent only for push calls (type 2), under
     * ON_PUSH_CALL_CANCEL_FILTER, and unregistered in onDestroy. A matching broadcast ends every
     * call and the activity, not a single call, because it goes to the no-argument disconnect().
     * That method is run on the UI thread because it touches views and may call finish().
     */
    class OnPushCallCancelReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            });
        }

    }
    /**
     * A single deferred step. finish() runs the stored instance after the activity has begun
     * finishing, so execute() must not rely on this screen staying visible.
     */
    interface IPostAction {
        void execute();
    }

    /**
     * Opens the group chat call for the stored id through CallGroupChatActivity.newGroupChatCall,
     * with the outer activity as context. Instances are created by the conference observer and by
     * performTransferingOnConference, and finish() runs them; nothing here calls them directly.
     */
    class JoinToGroupChatAction implements IPostAction {
        private String mGcId;

        public JoinToGroupChatAction(String gcId) {
            mGcId = gcId;
        }

        @Override
        public void execute() {
            Intent callIntent = CallGroupChatActivity.newGroupChatCall(CallActivity.this, mGcId, false);
            startActivity(callIntent);
        }
    }
    /**
     * Watches EventsContract.GroupChatNotification.CONTENT_URI and its descendants; it is
     * registered in setupActivity and unregistered in onDestroy. When the changed URI names a
     * group chat whose owner is one of the current call peers or the local user, it stores a
     * JoinToGroupChatAction and disconnects, so finish() moves the user into that group chat call.
     * onChange is delivered through the Handler given at construction.
     */
    class OnJoinToGCConferenceReceiver extends  ContentObserver {

        public OnJoinToGCConferenceReceiver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            // disconnect() sets appRtcClient to null, and after that there are no calls to compare
            // the owner with, so late notifications are dropped here.
            if (appRtcClient == null) {
                return;
            }

            // The owner id comes from the gc_from query parameter. A missing parameter gives null,
            // which equals no call user and, by the check further down, never matches the local
            // name either.
            String gcOwner = uri.getQueryParameter("gc_from");
            boolean isMyGC = false;
            List<SipUri> sipCallUris = appRtcClient.getCallsUri();
            Iterator<SipUri> sipUriIterator = sipCallUris.iterator();
            // A call matches when its SIP user equals the owner, or, for non-external calls only,
            // when the local contact found by that user has a first buddy phone whose user equals
            // the owner. Example: a call to user 100 whose contact's buddy phone user is 200
            // matches an owner of 200. The loop stops at the first match.
            while (sipUriIterator.hasNext()) {
                SipUri callUri = sipUriIterator.next() ;
                if (callUri.getUser().equals(gcOwner)) {
                    isMyGC = true;
                    break;
                } else {
                    if (!callUri.isExternal()) {
                        Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(callUri.getUser(), true);
                        if (contact != null) {
                            if (contact.getFirstBuddyPhone() != null &&
                                    contact.getFirstBuddyPhone().getUser().equals(gcOwner)) {
                                isMyGC = true;
                                break;
                            }
                        }
                    }
                }
            }

            // With no peer match, the owner is compared with the local name. That name is first
            // and last name joined by a space when either is set; otherwise the display name of
            // the contact found by the settings display name; otherwise the settings user name.
            if (!isMyGC) {
                IUserProfile userProfile = UserProfileProvider.getMyProfile();
                String myName = null;
                if (TextUtils.isEmpty(userProfile.getFirstName()) && TextUtils.isEmpty(userProfile.getLastName())) {
                    String displayName = VippieApplication.getSettings().getDisplayName();
                    Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(displayName, false);
                    myName = (contact != null)? contact.getDisplayName() : VippieApplication.getSettings().getUserName();
                } else {
                    myName = userProfile.getFirstName() + " " + userProfile.getLastName();
                }
                isMyGC = (gcOwner != null && gcOwner.equals(myName));
            }


            // mPostFinishAction is set before disconnect() because disconnect() reaches finish(),
            // which runs the action. The URI's last path segment serves as the group chat id.
            if (isMyGC) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPostFinishAction = new JoinToGroupChatAction(uri.getLastPathSegment());
                        disconnect();
                    }
                });
            }
        }
    }


    /**
     * Follows the native telephony state through ACTION_PHONE_STATE_CHANGED broadcasts; it is
     * registered in setupActivity and unregistered in disconnect. Entering OFFHOOK turns music on
     * hold off and then holds the active call; leaving OFFHOOK turns music on hold back on and
     * releases the hold. Only transitions act, so repeated broadcasts of one state change nothing.
     */
    class OnIncomingNativeCallReceiver extends BroadcastReceiver {
        /**
         * Starts at IDLE so the first OFFHOOK broadcast counts as a transition into a native call.
         */
        int mCurrentState = TelephonyManager.CALL_STATE_IDLE;

        @Override
        public void onReceive(Context context, Intent intent) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int newState = telephonyManager.getCallState();

            if (newState == TelephonyManager.CALL_STATE_OFFHOOK && mCurrentState != TelephonyManager.CALL_STATE_OFFHOOK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPlayMusicOnHold(false);
                        callInitHold(true);

                    }
                });

            }
            if (newState != TelephonyManager.CALL_STATE_OFFHOOK && mCurrentState == TelephonyManager.CALL_STATE_OFFHOOK) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setPlayMusicOnHold(true);
                        callInitHold(false);

                    }
                });
            }
            // Stored after both checks so the next broadcast is compared with this one. Example:
            // IDLE then OFFHOOK holds the call, a second OFFHOOK does nothing, and a later IDLE
            // releases the hold.
            mCurrentState = newState;
        }

    }

    /**
     * Created as a field with the no-argument Handler constructor. It is bound to the looper of
     * the thread that constructs the activity, the main thread, so its messages run there.
     */
    class  ActiveCallViewHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent by scheduleHideViewsVisibility. It hides the call controls through
                // showControlFragments(false), which changes nothing unless ICE is connected and
                // the fragment is showing.
                case MSG_SET_VIEWS_VISIBILITY:
                    showControlFragments(false);
                    break;
                // Posted 3000 ms after the network monitor reports a restored connection. No
                // action is taken for it, and disconnect() removes any pending one.
                case MSG_NETWORK_CHANGED:
                    break;
                // Armed for NO_PICK_UP_PHONE_DELAY when an incoming or push call is built with
                // checkIsBusy true, and removed in callConnected. If it fires, everything ends
                // through disconnect().
                case MSG_INCOMING_CALL_NO_RESPONSE:
                    disconnect();
                    break;
            }
        }

        /**
         * Removing first keeps a single pending hide, so each call restarts the delay. Example:
         * calls at 0 s and 10 s with 15 000 ms hide the controls at 25 s, not at 15 s.
         */
        public  void scheduleHideViewsVisibility(long delay) {
            removeMessages(MSG_SET_VIEWS_VISIBILITY);
            sendEmptyMessageDelayed(MSG_SET_VIEWS_VISIBILITY, delay);
        }

        public void removeHideViewsVisibility() {
            removeMessages(MSG_SET_VIEWS_VISIBILITY);
        }
    };

    /**
     * Treats the first rendered frame of a renderer as video enabled in that direction and
     * refreshes the views, keeping the stored flag of the other direction. The direction is fixed
     * per renderer at init (pip true, fullscreen false), while setSwappedFeeds decides which
     * stream each renderer actually shows.
     */
    class OnRendererEvents implements RendererCommon.RendererEvents {
        private boolean isLocal;

        public OnRendererEvents(boolean isLocal) {
            this.isLocal = isLocal;
        }

        @Override
        public void onFirstFrameRendered() {
            // Renderer events can arrive on a rendering thread, so the view update is posted to
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isLocal) {
                        updateVideoViewsToMediaDirections(true, mVideoRemoteEnable, true);
                    } else {
                        updateVideoViewsToMediaDirections(mVideoLocalEnable, true, true);
                    }
                }
            });
        }

        @Override
        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        }
    }

    /**
     * Keys of the launch intent. createOutgoingIntentCall writes the EXTRA_CALL_* values, and the
     * default branch of createSipCallFromIntent reads them back.
     */
    public static final String EXTRA_CALL_HOST = "EXTRA_CALL_HOST";
    public static final String EXTRA_CALL_EXTERNAL = "EXTRA_CALL_EXTERNAL";
    public static final String EXTRA_CALL_DISPLAYNAME = "EXTRA_CALL_DISPLAYNAME";
    public static final String EXTRA_CALL_NORMALIZEDNUMBER = "EXTRA_CALL_NORMALIZEDNUMBER";
    public static final String EXTRA_CALL_USER = "EXTRA_CALL_USER";

    /**
     * Read as an int: 0, 1 and 2 pick the incoming, outgoing and push paths in
     * createSipCallFromIntent and setupActivity, and a missing value reads as 1.
     */
    public static final String EXTRA_CALL_TYPE = "EXTRA_CALL_TYPE";
    public static final String EXTRA_CALL_SPEAKER = "EXTRA_CALL_SPEAKER";
    public static final String EXTRA_CALL_VIDEO = "EXTRA_CALL_VIDEO";

    public static final String	EXTRA_CONTACT = "contact";
    public static final String EXTRA_LAUNCH_FROM_NOTIFICATION = "calling." + "launch.from.notification";

    /**
     * Handled in onNewIntent. When true, the active call ends if its display name contains the
     * EXTRA_CALL_DISPLAYNAME sent with it.
     */
    public static final String EXTRA_END_PUSH_CALL = "EXTRA_END_PUSH_CALL";

    public static final String EXTRA_SCREEN_LOCK = "calling."+ "screenLock";

    /**
     * Read only for push calls, and passed unchanged into the ParkingSipCall.
     */
    public static final String EXTRA_PUSH_EXTRA_HEADER = "calling." + "push.header";
    /**
     * Tag of the contact picker fragment that showPickPhoneFragment adds over the page container.
     */
    protected static final String EXTRA_CONTENT_FRAGMENT = "calling.extraContentFragment";
    /**
     * Media and data channel tuning keys. setupActivity reads them into PeerConnectionParameters
     * and DataChannelParameters; a missing key falls back to the default written at its
     * getXxxExtra call.
     */
    public static final String EXTRA_ID = "org.appspot.apprtc.ID";
    public static final String EXTRA_LOOPBACK = "org.appspot.apprtc.LOOPBACK";
    public static final String EXTRA_VIDEO_CAPTUREQUALITYSLIDER_ENABLED =
            "org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER";
    public static final String EXTRA_VIDEO_WIDTH = "org.appspot.apprtc.VIDEO_WIDTH";
    public static final String EXTRA_VIDEO_HEIGHT = "org.appspot.apprtc.VIDEO_HEIGHT";
    public static final String EXTRA_VIDEO_FPS = "org.appspot.apprtc.VIDEO_FPS";
    public static final String EXTRA_VIDEO_BITRATE = "org.appspot.apprtc.VIDEO_BITRATE";
    public static final String EXTRA_VIDEOCODEC = "org.appspot.apprtc.VIDEOCODEC";
    public static final String EXTRA_HWCODEC_ENABLED = "org.appspot.apprtc.HWCODEC";
    public static final String EXTRA_FLEXFEC_ENABLED = "org.appspot.apprtc.FLEXFEC";
    public static final String EXTRA_CAPTURETOTEXTURE_ENABLED = "org.appspot.apprtc.CAPTURETOTEXTURE";
    public static final String EXTRA_NOAUDIOPROCESSING_ENABLED =
            "org.appspot.apprtc.NOAUDIOPROCESSING";
    public static final String EXTRA_AECDUMP_ENABLED = "org.appspot.apprtc.AECDUMP";
    public static final String EXTRA_OPENSLES_ENABLED = "org.appspot.apprtc.OPENSLES";
    public static final String EXTRA_DISABLE_BUILT_IN_AEC =
            "org.appspot.apprtc.DISABLE_BUILT_IN_AEC";
    public static final String EXTRA_DISABLE_BUILT_IN_AGC =
            "org.appspot.apprtc.DISABLE_BUILT_IN_AGC";
    public static final String EXTRA_DISABLE_BUILT_IN_NS =
            "org.appspot.apprtc.DISABLE_BUILT_IN_NS";
    public static final String EXTRA_DISABLE_WEBRTC_AGC_AND_HPF =
            "org.appspot.apprtc.DISABLE_WEBRTC_GAIN_CONTROL";
    public static final String EXTRA_DISPLAY_HUD = "org.appspot.apprtc.DISPLAY_HUD";
    public static final String EXTRA_TRACING = "org.appspot.apprtc.TRACING";
    public static final String EXTRA_CMDLINE = "org.appspot.apprtc.CMDLINE";
    public static final String EXTRA_RUNTIME = "org.appspot.apprtc.RUNTIME";
    public static final String EXTRA_SCREENCAPTURE = "org.appspot.apprtc.SCREENCAPTURE";
    public static final String EXTRA_CAMERA2 = "org.appspot.apprtc.CAMERA2";
    public static final String EXTRA_VIDEO_FILE_AS_CAMERA = "org.appspot.apprtc.VIDEO_FILE_AS_CAMERA";
    public static final String EXTRA_SAVE_REMOTE_VIDEO_TO_FILE =
            "org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE";
    public static final String EXTRA_SAVE_REMOTE_VIDEO_TO_FILE_WIDTH =
            "org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_WIDTH";
    public static final String EXTRA_SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT =
            "org.appspot.apprtc.SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT";
    public static final String EXTRA_USE_VALUES_FROM_INTENT =
            "org.appspot.apprtc.USE_VALUES_FROM_INTENT";
    public static final String EXTRA_DATA_CHANNEL_ENABLED = "org.appspot.apprtc.DATA_CHANNEL_ENABLED";
    public static final String EXTRA_ORDERED = "org.appspot.apprtc.ORDERED";
    public static final String EXTRA_MAX_RETRANSMITS_MS = "org.appspot.apprtc.MAX_RETRANSMITS_MS";
    public static final String EXTRA_MAX_RETRANSMITS = "org.appspot.apprtc.MAX_RETRANSMITS";
    public static final String EXTRA_PROTOCOL = "org.appspot.apprtc.PROTOCOL";
    public static final String EXTRA_NEGOTIATED = "org.appspot.apprtc.NEGOTIATED";
    public static final String EXTRA_AUDIOCODEC = "org.appspot.apprtc.AUDIOCODEC";
    public static final String EXTRA_AUDIO_BITRATE = "org.appspot.apprtc.AUDIO_BITRATE";
    public static final String EXTRA_ENABLE_LEVEL_CONTROL = "org.appspot.apprtc.ENABLE_LEVEL_CONTROL";
    public static final String EXTRA_URLPARAMETERS = "org.appspot.apprtc.URLPARAMETERS";
    private static final String TAG = "CallRTCClient";

    /**
     * Broadcast action that OnPushCallCancelReceiver is registered for.
     */
    public static final String ON_PUSH_CALL_CANCEL_FILTER = "push.on_call_canceled";
    /**
     * Tag under which startCall adds callFragment to R.id.call_fragment_container.
     */
    static final String MAIN_FRAGMENT = "calling.mainFragment";

    private static final String HUD_FRAGMENT = "calling.hudFragment";
    /**
     * Actions set on the notification PendingIntents. onNewIntent turns them into accepting or
     * ending the fragment's active call, but only when the fragment is a CallFragment.
     */
    private static final String ACCEPT_CALL_ACTION = "acceptCall";
    private  static final String DECLINE_CALL_ACTION = "declineCall";
    private static final String MUTE_CALL_ACTION = "muteCall";

    /**
     * Picker modes. showPickPhoneFragment stores one in mPickPhoneMode, and onPhoneChosen compares
     * against them to add a call, transfer one or open a chat.
     */
    private static final String PICK_PHONE_FOR_TRANSFER = "transferPhone";
    private static final String PICK_PHONE_FOR_CHAT = "openChat";
    private static final String PICK_PHONE_FOR_ADD = "addPhone";

    /**
     * onActivityResult ignores results that carry any other request code.
     */
    private static final int CAPTURE_PERMISSION_REQUEST_CODE = 1;

    /**
     * Holds the runtime class of the live call screen. It is set in setupActivity through
     * setupClassInstance and cleared in onDestroy; getClassInstance and getClassInstance2 fall
     * back to other classes while it is null.
     */
    static protected Class<? extends CallActivity> sClassInstance;
    // Local preview screen position before call is connected.
	private static final int LOCAL_X_CONNECTING = 0;
    private static final int LOCAL_Y_CONNECTING = 0;
    private static final int LOCAL_WIDTH_CONNECTING = 100;
    private static final int LOCAL_HEIGHT_CONNECTING = 100;
    // Local preview screen position after call is connected.
    private static final int LOCAL_X_CONNECTED = 2;
    private static final int LOCAL_Y_CONNECTED = 2;
    private static final int LOCAL_WIDTH_CONNECTED = 25;
    private static final int LOCAL_HEIGHT_CONNECTED = 25;
    // Remote video screen position
    private static final int REMOTE_X = 0;
    private static final int REMOTE_Y = 0;
    private static final int REMOTE_WIDTH = 100;
    private static final int REMOTE_HEIGHT = 100;

    /**
     * Period in milliseconds for the stats events enabled in callConnected; 1000 gives the HUD one
     * report per second.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;

    private static final int MSG_SET_VIEWS_VISIBILITY = 1;

    private static final int MSG_NETWORK_CHANGED = 3;
    private static final int MSG_INCOMING_CALL_NO_RESPONSE = 4;

    /**
     * 60 * 1000 = 60 000 ms, how long an incoming or push call may stay unanswered before the
     * handler disconnects.
     */
    private static final int NO_PICK_UP_PHONE_DELAY = 60 * 1000;




    /**
     * Static, so the screen capture consent that onActivityResult stores is shared by every
     * instance of the class.
     */
    private static Intent mediaProjectionPermissionResultData;
    private static int mediaProjectionPermissionResultCode;

    /**
     * True between onStart and onStop; disconnect() and onDestroy also clear it.
     * disconnectWithErrorMessage uses it to decide whether a dialog can be shown, and isRunning
     * exposes it.
     */
    private static boolean activityRunning;

    /**
     * Created in setupActivity. disconnect() closes all its calls and sets it to null, so code
     * that may run later, such as delayed tasks and signaling callbacks, checks it first.
     */
    private SipRTCClient appRtcClient;
    /**
     * Created in the constructor, so setTarget in setSwappedFeeds and disconnect works even before
     * renderers exist. Frames reach whichever renderer is its current target.
     */
    private ProxyVideoSink localProxyVideoSink;
    /**
     * Set by onConnectedToRoomInternal. The two delegate methods build a new value from the
     * previous one's ICE servers, call type and external flag, so they need an earlier room
     * connection.
     */
    private AppRTCClient.SignalingParameters signalingParameters;
    /**
     * Created in setupActivity and recreated on demand by updateVideoViewsToMediaDirections and
     * startCall; disconnect() and noAllowedCalls stop it and set it to null.
     */
    protected AppRTCProximitySensor proximitySensor = null;
    private AppRTCBluetoothManager mBluetoothManager;
    protected PeerConnectionClient peerConnectionClient = null;
    /**
     * Created in setupActivity; outgoing calls initialise it there and all other calls in
     * callConnected. disconnect(), noAllowedCalls and onDestroy close it and set it to null, so
     * the control methods below check it for null.
     */
    private AppRTCAudioManager audioManager = null;
    private CpuMonitor cpuMonitor;
    private   AppRTCClient.RoomConnectionParameters roomConnectionParameters;


    /**
     * Built by the overridable initFragments and added by startCall. Callbacks forward to it only
     * while isAdded() is true.
     */
    protected CallBaseFragment callFragment;
    private HudFragment2 hudFragment;
    /**
     * Holds only remoteProxyRenderer, added in setupActivity before createPeerConnection receives
     * the list.
     */
    private List<VideoSink> remoteSinks;
    private ActiveCallViewHandler mHandler = new ActiveCallViewHandler();
    private int fragmentId;
    protected ActionBarView mToolbarHeader;

    /**
     * Null until showPickPhoneFragment runs. onPhoneChosen calls equals on it, so a phone choice
     * must come from a picker opened there.
     */
    private String mPickPhoneMode;
    /**
     * Tracks whether callFragment was last shown; toggleCallControlFragmentVisibility flips it and
     * showControlFragments sets it.
     */
    private boolean callControlFragmentVisible = true;
    private NetworkConnectionMonitor mNetworkConnectionMonitor;

    /**
     * Set in startCall. The connection and ICE callbacks subtract it from the current time to log
     * the set-up delay.
     */
    private long callStartedTimeMs = 0;

    /**
     * The last video directions, stored by updateVideoViewsToMediaDirections when storeStates is
     * true. onSessionStateChanged shows them again when a hold ends, and the renderer callbacks
     * keep the other direction from them.
     */
    private boolean mVideoLocalEnable = false;
    private boolean mVideoRemoteEnable = false;

    /**
     * Set once the user toggles the speaker. From then on, onCallMediaStateChanged no longer
     * switches between speakerphone and earpiece by itself.
     */
    private boolean mSpeakerManuallyChanged = false;

    private OnIncomingNativeCallReceiver mOnIncomingNativeCall;
    private BroadcastReceiver  mOnPushCallCanceled = null;
    private OnJoinToGCConferenceReceiver mOnJoinToGcConference;
    /**
     * finish() runs it after the activity has begun finishing. It is set by the conference
     * observer and after a group chat is created successfully.
     */
    private JoinToGroupChatAction mPostFinishAction;
    /**
     * Obtained in createSipCallFromIntent, which also posts notification id 5; callConnected
     * replaces that notification and onDestroy cancels it.
     */
    private NotificationManager mNotificationManager;

    /**
     * The logcat process that initLogcat starts when log saving is enabled; finish() destroys it.
     */
    private Process process;

    /**
     * Screen brightness saved before the proximity sensor first dims the screen, and restored when
     * the sensor reports far; 0 means nothing is saved yet.
     */
    protected float lastSeenBrightness;

    private FrameLayout proximityHider;
    private SurfaceViewRenderer pipRenderer;
    private SurfaceViewRenderer fullscreenRenderer;
    private RendererCommon.ScalingType scalingType;
    /**
     * True when local video is on the fullscreen renderer and remote video on the pip renderer;
     * the pip click listener flips it.
     */
    private boolean isSwappedFeeds;

    // Controls
    private boolean commandLineRun;
    private boolean screencaptureEnabled;
    /**
     * Follows DTLS state from onConnected and onDisconnected.
     */
    private boolean connected;
    /**
     * Set by onIceConnected before callConnected runs, because showControlFragments and
     * toggleCallControlFragmentVisibility do nothing while it is false. It also decides RESULT_OK
     * in disconnect().
     */
    private boolean iceConnected;
    /**
     * Latched by reportError so only the first error opens a dialog. callConnected and the HUD
     * stats stop acting once it is set.
     */
    private boolean isError;

    /**
     * The local sinks exist before onCreate. disconnect() from onDestroy can therefore clear their
     * targets even when setupActivity never ran, for example after permissions were denied.
     */
    public CallActivity() {

        remoteSinks = new ArrayList<>();
        localProxyVideoSink = new ProxyVideoSink();
    }
    /**
     * Make outgoing sip uri call.
     * Will decide if call is external and then sip to sip call or sip to gsm call.
     */
    public static void makeOutgoingCall(Activity context, SipFormattedUri sipUri, boolean isVideoCall) {
        if (sipUri.isExternal()) {
            makeOutgoingSipToGsmCall(context, sipUri,null);
        } else {
            makeOutgoingSipToSipCall(context, sipUri, null, isVideoCall);
        }
    }

    /**
     * An external phone goes through the external path as a formatted URI with no contact.
     * Otherwise the Phone overload of makeOutgoingSipToSipCall checks the phone's blocked flag.
     */
    public static void makeOutgoingCall(Activity context, Phone phone, boolean isVideoCall) {
        if (phone.isExternal()) {
            makeOutgoingSipToGsmCall(context, phone.buildFormattedUri(), null);
        } else {
            makeOutgoingSipToSipCall(context, phone, isVideoCall);
        }
    }

    /**
     * With only a phone, checkIsContactcBlocked returns the phone's isContactBlockedYou flag and
     * shows no dialog, so a blocked call is dropped silently.
     */
    public static void makeOutgoingSipToSipCall(Context context, Phone phone, boolean isVideoCall) {
        if (checkIsContactcBlocked(context, null, phone)) {
            return;
        }
        Intent callIntent = createOutgoingIntentCall(
                context,
                phone.buildFormattedUri(),
                null,
                isVideoCall
        );
        context.startActivity(callIntent);
    }

    /**
     * Same dispatch as the other overloads, but the contact travels with the call and is used for
     * the block check, with a dialog, on the SIP path.
     */
    public static void makeOutgoingCall(Activity context, SipFormattedUri sipUri, Contact contact, boolean isVideoCall) {
        if (sipUri.isExternal()) {
            makeOutgoingSipToGsmCall(context, sipUri, contact);
        } else {
            makeOutgoingSipToSipCall(context, sipUri, contact, isVideoCall);
        }
    }
    // start a call to an external number, through call-through when enabled
    public static void makeOutgoingSipToGsmCall(Activity context, SipFormattedUri sipUri, Contact contact) {
        // Marking the URI external here makes the intent built later carry EXTRA_CALL_EXTERNAL
        // true, even when a caller passes an internal URI. With call-through enabled in settings,
        // CallthroughActivity decides how the call is placed.
        sipUri.setExternal(true);
        if (VippieApplication.getSettings().isCallThruEnabled()) {

            CallthroughActivity.makeCallChosenTypeFromSettings(context, sipUri, contact);
        } else {
            makeOutgoingSipToGsmCallWithoutCallThru(context, sipUri, contact);
        }
    }

    // start a call to an external number - without calltrough
    public static void makeOutgoingSipToGsmCallWithoutCallThru(Context context, SipFormattedUri sipUri, Contact contact) {
        // The intent is built with isVideoCall false, so these calls are audio only.
        sipUri.setExternal(true);
        Intent callActivityIntent = createOutgoingIntentCall(context, sipUri, contact, false);
        context.startActivity(callActivityIntent);
    }

    /**
     * A null contact is never treated as blocked. A blocked contact shows a dialog, and no call
     * starts.
     */
    public static void makeOutgoingSipToSipCall(Context context, SipFormattedUri sipUri, Contact contact, boolean isVideoCall) {
        if (checkIsContactcBlocked(context, contact, null)) {
            return;
        }
        Intent callIntent = createOutgoingIntentCall(context, sipUri, contact, isVideoCall);
        context.startActivity(callIntent);
    }

    /**
     * Builds the outgoing-call intent with EXTRA_CALL_TYPE 1. FLAG_ACTIVITY_REORDER_TO_FRONT
     * brings a running instance forward instead of stacking a new one, and that instance receives
     * the intent in onNewIntent, which adds it as another call. The contact is read back with
     * getParcelableExtra, so this key must carry a Parcelable.
     */
    private static Intent createOutgoingIntentCall(Context context, SipFormattedUri sipUri, Contact contact,
            boolean isVideoCall) {
        Intent callActivityIntent = new Intent(context, CallActivity.class);
        callActivityIntent.putExtra(EXTRA_SAVE_REMOTE_VIDEO_TO_FILE_WIDTH, 640);
        callActivityIntent.putExtra(EXTRA_SAVE_REMOTE_VIDEO_TO_FILE_HEIGHT, 360);
        callActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        Boolean isExternalCall = sipUri.isExternal();
        String displayName = sipUri.getDisplayName();
        String normalizedNumber = sipUri.getNormalizedNumber();
        String user = sipUri.getUser();
        callActivityIntent.putExtra(EXTRA_CALL_HOST, sipUri.getHost());
        callActivityIntent.putExtra(EXTRA_CALL_EXTERNAL, isExternalCall);
        callActivityIntent.putExtra(EXTRA_CALL_DISPLAYNAME, displayName);
        callActivityIntent.putExtra(EXTRA_CALL_NORMALIZEDNUMBER, normalizedNumber);
        callActivityIntent.putExtra(EXTRA_CALL_USER, user);
        callActivityIntent.putExtra(EXTRA_CONTACT, contact);
        callActivityIntent.putExtra(EXTRA_CALL_VIDEO, isVideoCall);
        // outgoing call type
        callActivityIntent.putExtra(EXTRA_CALL_TYPE, 1);
        return callActivityIntent;
    }

    /**
     * With a contact, only its first buddy phone's isContactBlockedYou counts; a blocked result
     * shows an OK dialog when a context is given. A contact without a buddy phone counts as not
     * blocked even if a phone is also passed. Without a contact the phone's flag is returned with
     * no dialog, and with neither the answer is false.
     */
    private static boolean checkIsContactcBlocked(Context context, Contact c, Phone p) {
        if (c != null) {
            if (c.getFirstBuddyPhone() != null) {
                boolean isBlocked = c.getFirstBuddyPhone().isContactBlockedYou();
                if (isBlocked) {
                    if (context != null) {
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.blocked_calls_title)
                                .setMessage(context.getString(R.string.blocked_calls_body))
                                .setPositiveButton(
                                        context.getString(R.string.button_ok),
                                        new DialogInterface.OnClickListener() {
                                            public final void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .show();
                    }
                    return true;
                }
            }
        } else if (p != null) {
            return p.isContactBlockedYou();
        }
        return false;
    }

    /**
     * When external storage is mounted, it creates CalltoLogs/log there, clears the logcat buffer
     * and starts a logcat process writing to logcat plus the current milliseconds plus .txt in
     * that folder, with the package name as an extra argument. The parent folder is made before
     * the child because mkdir does not create missing parents.
     */
    private void initLogcat() {
        if(isExternalStorageWritable()) {
            File directory = new File(Environment.getExternalStorageDirectory() + "/CalltoLogs");

            File logDirectory = new File(directory+"/log");
            File logFile = new File(logDirectory, "logcat" + (System.currentTimeMillis()) + ".txt");
            Log.e("TESTY", directory.getAbsoluteFile() + " " + logDirectory.getAbsolutePath());
            if(!directory.exists()){
                directory.mkdir();
            }
            if(!logDirectory.exists()){
                logDirectory.mkdir();
            }
            try {
                process = Runtime.getRuntime().exec("logcat -c");
                process = Runtime.getRuntime().exec("logcat -f "+logFile+ " "+getPackageName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else
            isExternalStorageReadable();
    }


    /**
     * Only MEDIA_MOUNTED counts as writable.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Also accepts MEDIA_MOUNTED_READ_ONLY, since reading works on a read-only mount.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    // ----- Activity Lyfecycle begin ----
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Log capture starts before the rest of set-up, so that set-up is included in the file.
        super.onCreate(savedInstanceState);
        if(SettingsManagerImpl.getInstance().isSaveToLogsEnable()) {
            initLogcat();
        }
        connected = false;
        // Paired with the false call in onDestroy and the true call in onResume, each keyed by the
        // class's simple name.
        VippieApplication.setApplicationForeground(true, getClass().getSimpleName());

        final String[] perms;
        // Camera permission is requested only for non-external video calls; external calls and
        // audio calls need the microphone alone.
        boolean externalCall = getIntent().getBooleanExtra(EXTRA_CALL_EXTERNAL, false);
        boolean isVideoCall = getIntent().getBooleanExtra(EXTRA_CALL_VIDEO, false);
        if (externalCall == false && isVideoCall == true) {
            perms = new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA };
        } else {
            perms = new String[] { Manifest.permission.RECORD_AUDIO };
        }

        // setupActivity runs here when permission is already held. Otherwise it runs from
        // onPermissionsGranted after the request made with code 20, and a denial ends in
        // onPermissionsDenied, which finishes the activity.
        if (EasyPermissions.hasPermissions(this, perms)) {
            // Already have permission
            setupActivity();
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "We require Microphone Permission.",
                    20, perms);
        }

    }

    /**
     * Everything that needs the granted permissions happens here, in an order the later steps rely
     * on. The layout comes before findViewById, the peer connection client before the fullscreen
     * renderer's init, and both clients plus roomConnectionParameters before startCall, which runs
     * last. The window flags keep the screen on and let the call show over the lock screen and
     * turn the screen on.
     */
    private void setupActivity() {
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));
        setupClassInstance();
        setContentView(getLayoutId());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(getSystemUiVisibility());
        // The proximity callback created next dims or restores the screen through
        // onProximitySensorChangedState; sensing begins only when start() is called later.
        initToolbar();

        // Create UI controls.

        // Create proximity sensor to turn off screen when user
        // holds the phone to his ear.
        proximitySensor = AppRTCProximitySensor.create(this, new Runnable() {
                    @Override
                    public void run() {
                        onProximitySensorChangedState();
                    }
                });

        pipRenderer = findViewById(R.id.pip_video_view);
        fullscreenRenderer = findViewById(R.id.fullscreen_video_view);
        // Tapping the fullscreen renderer, where this listener is attached further down, toggles
        // the call controls; tapping the pip renderer swaps the two feeds.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleCallControlFragmentVisibility();
            }
        };
        // Swap feeds on pip view click.
        pipRenderer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSwappedFeeds(!isSwappedFeeds);
            }
        });

        // Get Intent parameters.
        final Intent intent = getIntent();
        final boolean loopback = intent.getBooleanExtra(EXTRA_LOOPBACK, false);
        final boolean tracing = intent.getBooleanExtra(EXTRA_TRACING, false);

        // When neither size extra is set, the real display size is used. Example: no extras on a
        // 1080 x 2340 screen give 1080 x 2340. If only one extra is set, both values are kept as
        // given.
        int videoWidth = intent.getIntExtra(EXTRA_VIDEO_WIDTH, 0);
        int videoHeight = intent.getIntExtra(EXTRA_VIDEO_HEIGHT, 0);

        if (videoWidth == 0 && videoHeight == 0) {
            DisplayMetrics displayMetrics = getDisplayMetrics();
            videoWidth = displayMetrics.widthPixels;
            videoHeight = displayMetrics.heightPixels;
        }

        final PeerConnectionClient.DataChannelParameters dataChannelParameters;
        // A data channel is configured only when enabled. Its unset numeric fields default to -1,
        // and ordered delivery defaults to true.
        if (intent.getBooleanExtra(EXTRA_DATA_CHANNEL_ENABLED, false)) {
            dataChannelParameters = new PeerConnectionClient.DataChannelParameters(intent.getBooleanExtra(EXTRA_ORDERED, true),
                    intent.getIntExtra(EXTRA_MAX_RETRANSMITS_MS, -1),
                    intent.getIntExtra(EXTRA_MAX_RETRANSMITS, -1), intent.getStringExtra(EXTRA_PROTOCOL),
                    intent.getBooleanExtra(EXTRA_NEGOTIATED, false), intent.getIntExtra(EXTRA_ID, -1));
        } else {
            dataChannelParameters = null;
        }

        // Video is requested from EXTRA_CALL_VIDEO. The defaults are 60 fps, bitrates of 0, the
        // hardware codec on, and the audio processing switches off.
        final PeerConnectionClient.PeerConnectionParameters peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(
                intent.getBooleanExtra(EXTRA_CALL_VIDEO, false), loopback, tracing, videoWidth, videoHeight,
                intent.getIntExtra(EXTRA_VIDEO_FPS, 60), intent.getIntExtra(EXTRA_VIDEO_BITRATE, 0),
                intent.getStringExtra(EXTRA_VIDEOCODEC), intent.getBooleanExtra(EXTRA_HWCODEC_ENABLED, true),
                intent.getBooleanExtra(EXTRA_FLEXFEC_ENABLED, false), intent.getIntExtra(EXTRA_AUDIO_BITRATE, 0),
                intent.getStringExtra(EXTRA_AUDIOCODEC), intent.getBooleanExtra(EXTRA_NOAUDIOPROCESSING_ENABLED, false),
                intent.getBooleanExtra(EXTRA_AECDUMP_ENABLED, false),
                false, intent.getBooleanExtra(EXTRA_OPENSLES_ENABLED, false),
                intent.getBooleanExtra(EXTRA_DISABLE_BUILT_IN_AEC, false),
                intent.getBooleanExtra(EXTRA_DISABLE_BUILT_IN_AGC, false),
                intent.getBooleanExtra(EXTRA_DISABLE_BUILT_IN_NS, false),
                intent.getBooleanExtra(EXTRA_ENABLE_LEVEL_CONTROL, false),
                intent.getBooleanExtra(EXTRA_DISABLE_WEBRTC_AGC_AND_HPF, false), false, dataChannelParameters);

        // pip draws with this EGL context, while the fullscreen renderer uses the peer connection
        // client's render context.
        final EglBase eglBase = EglBase.create();
        peerConnectionClient = new PeerConnectionClient(getApplicationContext(), eglBase,
                peerConnectionParameters, this);

        fullscreenRenderer.setOnClickListener(listener);
        // The remote proxy joins the list before createPeerConnection receives it, so remote
        // frames have a sink from the start.
        remoteSinks.add(remoteProxyRenderer);

        // Create video renderers.
        pipRenderer.init(eglBase.getEglBaseContext(), new OnRendererEvents(true));
        // pip keeps its aspect ratio inside its box, while fullscreen fills the screen and crops.
        // setZOrderMediaOverlay draws the pip surface above the fullscreen one.
        pipRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        fullscreenRenderer.init(peerConnectionClient.getRenderContext(), new OnRendererEvents(false));
        fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        pipRenderer.setZOrderMediaOverlay(true);
        pipRenderer.setEnableHardwareScaler(true /* enabled */);
        fullscreenRenderer.setEnableHardwareScaler(false /* enabled */);
        // Until the call connects, local video fills the screen; callConnected switches back to
        // the unswapped layout.
        setSwappedFeeds(true /* isSwappedFeeds */);
        iceConnected = false;
        signalingParameters = null;

        Uri roomUri = Uri.parse("https://rtc.example");
        if (roomUri == null) {
            logAndToast(getString(R.string.missing_url));
            Log.e(TAG, "Didn't get any URL in intent!");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        String roomId = "203.0.113.10:5060";
        if (roomId.length() == 0) {
            logAndToast(getString(R.string.missing_url));
            Log.e(TAG, "Incorrect room ID in intent!");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        commandLineRun = intent.getBooleanExtra(EXTRA_CMDLINE, false);
        int runTimeMs = intent.getIntExtra(EXTRA_RUNTIME, 0);

        mBluetoothManager = new AppRTCBluetoothManager(getContext(), audioManager);
        mBluetoothManager.start();
        Log.i(TAG, "Using DirectRTCClient because room name looks like an IP.");

        // The null checks keep each observer and receiver registered only once if setupActivity
        // runs again.
        if (mOnJoinToGcConference == null) {
            mOnJoinToGcConference = new OnJoinToGCConferenceReceiver(new Handler());
            getContentResolver().registerContentObserver(EventsContract.GroupChatNotification.CONTENT_URI, true,
                    mOnJoinToGcConference);
        }
        if (mOnIncomingNativeCall == null) {
            mOnIncomingNativeCall = new OnIncomingNativeCallReceiver();
            registerReceiver(mOnIncomingNativeCall, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }

        // Create connection client and connection parameters.
        appRtcClient = new SipRTCClient(this, this);
        roomConnectionParameters = new AppRTCClient.RoomConnectionParameters(roomUri.toString(), roomId, loopback,
                intent.getStringExtra(EXTRA_URLPARAMETERS));

        // For command line execution run connection for <runTimeMs> and exit.
        if (commandLineRun && runTimeMs > 0) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnect();
                }
            }, runTimeMs);
        }

        final PeerConnectionFactory.Options options =  new PeerConnectionFactory.Options();
        options.disableEncryption = intent.getBooleanExtra(EXTRA_CALL_EXTERNAL, false);
        options.disableNetworkMonitor = false;
        options.enableAes128Sha1_32CryptoCipher = false;
        options.networkIgnoreMask = 32;

        // Create and audio manager that will take care of audio routing,
        // audio modes, audio device enumeration etc.
        peerConnectionClient.createPeerConnectionFactory( peerConnectionParameters);

        // Speaker changes reported by the audio manager reach the call fragment only while it is
        // attached.
        audioManager = AppRTCAudioManager.create(this,  new AppRTCAudioManager.OnAudioDeviceStateChanged() {
            @Override
            public void onSpeakerChanged(boolean speakerOn) {
                if (callFragment != null && callFragment.isAdded()) {
                    callFragment.onSpeakerChanged(speakerOn);
                }
            }
        });
        boolean isVideoCall = getIntent().getBooleanExtra(EXTRA_CALL_VIDEO, false);
        boolean startSpeaker = getIntent().getBooleanExtra(EXTRA_CALL_SPEAKER, false);
        // audio is initialized up front only for outgoing calls
        int callType = getIntent().getIntExtra(EXTRA_CALL_TYPE, 1);
        // Only outgoing calls, the default type, set up audio here, with the speaker on for video
        // or when EXTRA_CALL_SPEAKER is set. Incoming and push calls get their audio set up in
        // callConnected.
        if (callType == 1) {
            audioManager.init(this,isVideoCall || startSpeaker);
        }


        // While a picker fragment is on the back stack, the proximity sensor is stopped and the
        // toolbar shown, so the screen is not dimmed while the user chooses; when the stack
        // empties, both are reversed. startCall registers a second listener that does the same
        // through getActionBar.
        getSupportFragmentManager().addOnBackStackChangedListener( new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                runOnUiThread( new Runnable() {
                    public void run() {
                        if( getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            proximitySensor.stop();
                            getSupportActionBar().show();
                        } else {
                            proximitySensor.start();
                            getSupportActionBar().hide();
                        }
                    }
                });
            }
        });

        // A restored network connection posts MSG_NETWORK_CHANGED with a 3000 ms delay; the
        // monitor is released in onDestroy.
        mNetworkConnectionMonitor = new NetworkConnectionMonitor( this);
        mNetworkConnectionMonitor.init();

        mNetworkConnectionMonitor.addListener(mNetworkConnectionMonitorListener);

        startCall();
    }

    /**
     * getClass() yields the subclass when a subclass runs, so getClassInstance returns the screen
     * actually showing.
     */
    protected void setupClassInstance() {
        sClassInstance = getClass();

    }

    private INetworkConnectionMonitorListener mNetworkConnectionMonitorListener = new INetworkConnectionMonitorListener() {

		@Override
		public void onNetworkConnectionStateChanged(INetworkConnectionMonitor caller, boolean isNetworkConnected, Context context) {
            if (isNetworkConnected) {
                 mHandler.sendEmptyMessageDelayed(MSG_NETWORK_CHANGED, 3000);
            }
        }
    };

    /**
     * EasyPermissions turns the result into a call to onPermissionsGranted or onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);


    }

    /**
     * Request code 99 is ignored. Any other code, such as the 20 used by onCreate, continues with
     * setupActivity.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        if (requestCode == 99) {

        } else {
            setupActivity();
        }
    }

    // On Permissions Denied - Related to asking for permissions
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // For codes other than 99, a permanent denial first opens the app settings dialog, and the
        // activity then finishes either way.
        if (requestCode == 99) {
           ;

        } else {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                new AppSettingsDialog.Builder(this).build().show();
            }

            finish();
        }
    }

    /**
     * A push-cancel intent ends the active call when that call's display name contains the given
     * one, so a partial name also matches. Any other intent with extras becomes an extra call
     * through createSipCallFromIntent with checkIsBusy false, so no no-answer timer is armed.
     * Notification action intents carry no extras and reach only the action checks below.
     */
    @Override
    public void onNewIntent( Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            boolean endPushCall = intent.getBooleanExtra(EXTRA_END_PUSH_CALL, false);
            if (endPushCall) {
                String displayName = intent.getStringExtra(EXTRA_CALL_DISPLAYNAME);
                // Assumes both clients are still alive and the active call id is present in the
                // call holder.
                String activeCallDisplayName = appRtcClient.getmCallHolder().get(peerConnectionClient.getActiveCallId()).getUri().getDisplayName();
                if (activeCallDisplayName.contains(displayName)) {
                    disconnect(peerConnectionClient.getActiveCallId());
                }
            } else if (callFragment != null) {
                ISipCall sipCall = createSipCallFromIntent(intent,false);
                callFragment.onCallAdded(sipCall);
            }

        }
        // The action is checked even after the extras were handled. Only a CallFragment can accept
        // or end a call here, and acceptance is audio only.
        String action = intent.getAction();
        if (ACCEPT_CALL_ACTION.equals(action)) {
            if (callFragment instanceof CallFragment) {
                ((CallFragment) callFragment).acceptCall(callFragment.getActiveCall(), false);
            }

        } else if (DECLINE_CALL_ACTION.equals(action)) {
            if (callFragment instanceof CallFragment) {
                ((CallFragment)callFragment).endCall(callFragment.getActiveCall());
            }
        }


    }

    /**
     * Stops log capture and hides the call notification. On Lollipop and later it also removes the
     * task, so the call screen leaves the recents list. The post-finish action then starts its
     * activity after this one is already finishing.
     */
    @Override
    public void finish() {
        if(process!=null){
            process.destroy();
        }
        new CallNotificationBuilder().hide(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }
        if (mPostFinishAction != null) {
            mPostFinishAction.execute();
        }
    }


    /**
     * The toolbar stays hidden during the call and is shown only while a picker fragment is on the
     * back stack.
     */
    protected void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().hide();
        mToolbarHeader = findViewById(R.id.toolbar_header_view);
    }
    /**
     * Called when the proximity sensor reports a change in the distance
     * between the sensor and an object.
     */
    protected void onProximitySensorChangedState() {
        // Relies on proximityHider, which startCall looks up, so the sensor must not report before
        // startCall has run.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Brightness is saved only while nothing is saved yet. The window's default
        // screenBrightness is BRIGHTNESS_OVERRIDE_NONE (-1), so the value usually saved is -1, and
        // restoring it hands brightness back to the system setting.
        if (lastSeenBrightness == 0) {
            lastSeenBrightness = params.screenBrightness;
        }

        // Near: brightness 0.1, navigation hidden, the fullscreen flag set and the proximityHider
        // cover shown. Far: the saved brightness comes back and the cover is removed.
        if (proximitySensor.sensorReportsNearState()) {
            // Close of proximity sensor
            // Hide navigation, go fullscreen and set brightness to 0.1
            params.screenBrightness = 0.1f;
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            proximityHider.setVisibility(View.VISIBLE);
        } else {
            // Open of proximity sensor
            // Restore last recorded screen brightness
            params.screenBrightness = lastSeenBrightness;
            proximityHider.setVisibility(View.GONE);
        }
        // Changes to the attributes take effect only once they are written back with
        // setAttributes.
        getWindow().setAttributes(params);
    }

    /**
     * Get a value of DisplayMetrics element.
     */
    @TargetApi(17)
    private DisplayMetrics getDisplayMetrics() {
        // getRealMetrics includes the system bar areas, so the size matches the whole physical
        // display; it needs API 17.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager =
                (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Hides the navigation and status bars. From KitKat, IMMERSIVE_STICKY hides them again after a
     * swipe shows them briefly.
     */
    @TargetApi(19)
    private static int getSystemUiVisibility() {
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        return flags;
    }

    @TargetApi(21)
    private void startScreenCapture() {
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) getApplication().getSystemService(
                        Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(
                mediaProjectionManager.createScreenCaptureIntent(), CAPTURE_PERMISSION_REQUEST_CODE);
    }

    /**
     * The consent result goes into the static fields, and startCall runs again, which builds and
     * adds a new call fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != CAPTURE_PERMISSION_REQUEST_CODE) {
            return;
        }
        mediaProjectionPermissionResultCode = resultCode;
        mediaProjectionPermissionResultData = data;
        startCall();
    }

    @TargetApi(21)
    private VideoCapturer createScreenCapturer() {
        if (mediaProjectionPermissionResultCode != Activity.RESULT_OK) {
            reportError("User didn't give permission to capture the screen.");
            return null;
        }

            return new ScreenCapturerAndroid(
                    mediaProjectionPermissionResultData, new MediaProjection.Callback() {
                        @Override
                        public void onStop() {
                            reportError("User revoked permission to capture the screen.");
                        }
                    });

    }

    // Activity interfaces
    @Override
    public void onStop() {
        // Stops the local video source while the screen is not visible and pauses CPU sampling;
        // onStart resumes only the CPU monitor.
        super.onStop();
        activityRunning = false;
        if (peerConnectionClient != null) {
            peerConnectionClient.stopVideoSource();
        }
        if (cpuMonitor != null) {
            cpuMonitor.pause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        activityRunning = true;
        if (cpuMonitor != null) {
            cpuMonitor.resume();
        }
    }

    @Override
    public void onDestroy() {

        Thread.setDefaultUncaughtExceptionHandler(null);
        Log.e("TESTY","onDestroy w callactivity");
        Thread.setDefaultUncaughtExceptionHandler(null);
        // disconnect() runs first, so calls, audio and receivers are released while the views
        // still exist. The steps after it release renderers, observers and the notification, each
        // resource behind a null check, so an activity whose set-up never ran can also be
        // destroyed.
        disconnect();
       	if(mBluetoothManager != null) {
        	mBluetoothManager.stop();
        }
        if (audioManager != null) {
            audioManager.close(this);
            audioManager = null;
        }
        if (pipRenderer != null) {
            pipRenderer.release();
            pipRenderer = null;
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
            fullscreenRenderer = null;
        }
        sClassInstance = null;
        activityRunning = false;

        if (mNetworkConnectionMonitor != null) {
            mNetworkConnectionMonitor.release();
            mNetworkConnectionMonitor = null;
        }
        if (mOnPushCallCanceled != null) {
            unregisterReceiver(mOnPushCallCanceled);
        }
        if (mOnJoinToGcConference != null) {
            getContentResolver().unregisterContentObserver(mOnJoinToGcConference);
        }
        // Paired with the foreground calls in onCreate and onResume.
        VippieApplication.setApplicationForeground(false, getClass().getSimpleName());
        if (mNotificationManager != null) {
            mNotificationManager.cancel(5);
        }
        super.onDestroy();


    }

    // ICallControllingEvents implementation.
    @Override
    public void onCallHangUp(int callId) {
        // Hanging up one call ends the whole screen unless several calls are active; see
        // disconnect(int).
        disconnect(callId);
    }

    /**
     * Hangs up, then posts switchCall under the "CALL_DISCONNECT" key. If the hang-up ended the
     * last call, peerConnectionClient is already null and nothing is posted.
     */
    @Override
    public void onCallHangUpAndChangeActive(int callId) {
        disconnect(callId);
        if (peerConnectionClient != null) {
            peerConnectionClient.postExecutor("CALL_DISCONNECT", new Runnable() {
                @Override
                public void run() {
                    switchCall();

                }
            });
        }
    }

    @Override
    public void onCameraSwitch() {
        if (peerConnectionClient != null) {
            peerConnectionClient.switchCamera();
        }
    }

    /**
     * Only the fullscreen renderer's scaling changes.
     */
    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
        fullscreenRenderer.setScalingType(scalingType);
    }

    @Override
    public void onCallAccept(int callId, boolean initVideo) {
        peerConnectionClient.onCallAccept(callId, initVideo);
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        if (audioManager != null) {
            audioManager.setMicrophoneMute(mute);
        }
    }

    @Override
    public boolean isSpeakerOn() {
        if (audioManager != null) {
            return audioManager.isSpeakerOn();
        }
        return false;
    }

    /**
     * Reports muted when no audio manager exists, while isSpeakerOn reports the speaker as off in
     * that case.
     */
    @Override
    public boolean isMicrophoneMute() {
        if (audioManager != null) {
            return audioManager.isMicrophoneMute();
        }
        return true;
    }

    /**
     * Toggles hold on the active call and returns the state it asked for. It returns true when a
     * hold was requested, and false when a release was requested or there is no peer connection
     * client.
     */
    @Override
    public boolean onCallInitHold() {
        if (peerConnectionClient != null) {
            if (appRtcClient.isOnHold(peerConnectionClient.getActiveCallId())) {
                peerConnectionClient.initCallHold(false);
                return false;
            } else {
                peerConnectionClient.initCallHold(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public void addCall() {
        showPickPhoneFragment(PICK_PHONE_FOR_ADD);
    }
    @Override
    public void openChat() {
        showPickPhoneFragment(PICK_PHONE_FOR_CHAT);
    }

    /**
     * The contact list is added over the page container and pushed on the back stack, which
     * triggers the back stack listeners that stop the proximity sensor and show the toolbar.
     */
    private void showPickPhoneFragment(String mode) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ContactsListFragment contactsListFragment = ContactsListFragment.newInstance(ContactPickMode.PICK_PHONE_NUMBER);
        ft.add(R.id.page_fragment_container, contactsListFragment, EXTRA_CONTENT_FRAGMENT);
        ft.addToBackStack(null);
        ft.commit();

        mPickPhoneMode = mode;
    }

	/**
	 * Pops the picker before acting. A transfer uses the call id that initTransferring stored in
	 * the activity's intent and does nothing when it is missing (-1). A chat opens the messages
	 * screen without ending the call.
	 */
	@Override
	public void onPhoneChosen(SipUri sipUri, boolean isVideoCall, Contact contact) {
        getSupportFragmentManager().popBackStack();
        getSupportActionBar().hide();
        if (mPickPhoneMode.equals(PICK_PHONE_FOR_ADD)) {
			addCall(sipUri, isVideoCall);
        } else if (mPickPhoneMode.equals(PICK_PHONE_FOR_TRANSFER)) {
            int callId = getIntent().getIntExtra("callIdForTransfer", -1);
            if(callId >= 0) {
            	transferCall(callId,sipUri, true);
            }
        } else if (mPickPhoneMode.equals(PICK_PHONE_FOR_CHAT)) {
        	startActivity(MessagesFragmentActivity.newInstance(CallActivity.this, sipUri, null));
        }
    }

    /**
     * A transfer is sent only while the call is on hold. If it is not, hold is requested first and
     * the transfer runs in the task posted under LOCAL_HOLD. With finishCall, the transferred call
     * is closed after 2000 ms; without a peer connection client, nothing happens.
     */
    protected void transferCall(final Integer callId, final SipUri transferTo, final boolean finishCall) {
        if (peerConnectionClient != null) {
            if (appRtcClient.isOnHold(callId)) {
                appRtcClient.transferCallTo(callId, transferTo);
                if (finishCall) {
                    disconnect(callId, 2000);
                }
            } else {
                peerConnectionClient.initCallHold(true);
                peerConnectionClient.postExecutor(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {

                    @Override
                    public void run() {
                            appRtcClient.transferCallTo(callId, transferTo);
                        if (finishCall) {
                            disconnect(callId, 2000);
                        }
                    }
                });
            }

        }
    }

    /**
     * Closes one call after delayMs. Unlike disconnect(int), there is no full tear-down when
     * peerConnectionClient is null.
     */
    protected void disconnect(int callId, long delayMs) {
        if (peerConnectionClient != null) {
            peerConnectionClient.close(callId, delayMs);
        }
    }

    /**
     * Places a new outgoing call with id -1 and type 1. When the active call is already on hold,
     * the call is placed at once.
     */
    private void addCall(final SipUri sipUri, final boolean isVideoCall) {
        if (peerConnectionClient != null) {
            if (appRtcClient.isOnHold(peerConnectionClient.getActiveCallId())) {
                createCall(-1, sipUri, null, 1, isVideoCall);
            } else {
                peerConnectionClient.initCallHold(true);
                //add call once the active one is on hold
                peerConnectionClient.postExecutor(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
                    @Override
                    public void run() {
                        if (appRtcClient != null) {//there should be no way to add other call if client is null, but check anyway
                            createCall(-1, sipUri, null, 1, isVideoCall);
                        }
                    }
                });
            }
        }
    }

    /**
     * The call id is stored in the activity's own intent and read back in onPhoneChosen after the
     * user picks a number.
     */
    @Override
    public void initTransferring(int callId) {
        showPickPhoneFragment(PICK_PHONE_FOR_TRANSFER);
        getIntent().putExtra("callIdForTransfer", callId);

    }

    @Override
    public void switchCall() {
        if (peerConnectionClient != null) {
            peerConnectionClient.switchCall(false);
        }
    }

    /**
     * Needs both clients. When the active call is already on hold, the conference is created at
     * once; otherwise it is created by the task posted under LOCAL_HOLD.
     */
    @Override
    public void mergeCalls() {
        if (appRtcClient.isOnHold(peerConnectionClient.getActiveCallId())) {
            performTransferingOnConference();
            return;

        } else {
            peerConnectionClient.initCallHold(true);
            peerConnectionClient.postExecutor(PeerConnection.CallState.LOCAL_HOLD.name(), new Runnable() {
                @Override
                public void run() {
                    performTransferingOnConference();
                }
            });

        }
    }

    /**
     * Creates a group chat from the current calls and moves them into it. Members are the
     * non-external call peers plus the local user. On success the chat is saved, the post-finish
     * action is set to join it, and each external call is transferred to the group chat call URI.
     * Example: one SIP call and one external call give two members, the peer and self, and one
     * transfer.
     */
    private void performTransferingOnConference() {
        if (appRtcClient == null) {//client may already be released when the posted task runs
            Log.w(TAG, "PerformTransferingOnConference after disconnected call");
            return;
        }
        // The local name follows the same rule as in OnJoinToGCConferenceReceiver.
        IUserProfile profile = UserProfileProvider.getMyProfile();
        String myName = null;
        if (TextUtils.isEmpty(profile.getFirstName()) && TextUtils.isEmpty(profile.getLastName())) {
            String displayName = VippieApplication.getSettings().getDisplayName();
            Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(displayName, false);
            myName  = (contact != null) ? contact.getDisplayName() : VippieApplication.getSettings().getUserName();

        } else {
            myName = profile.getFirstName() + " " + profile.getLastName();
        }
        // getSipToSipMembers returns a new ArrayList, so the local user can be appended. The local
        // entry uses the account user name as its id.
        Collection<GroupChatMemberData> members = getSipToSipMembers(appRtcClient.getCallsUri());
        members.add(GroupChatMemberData.newInstance(
                VippieApplication.getSettings().getUserName(), myName, ""));
        // Holds myName under a name the anonymous task captures.
        String owner = myName;
        GcCreateAction gcCreateAction = new GcCreateAction(
                getString(R.string.conference_title, myName),
                GroupChatNotificationEventData.buildJSonMembers(members).toString());


        // The request runs asynchronously, and the callback checks isFinishing, so a result
        // arriving after the screen closed is dropped.
        new HttpRequestAsyncTask(this) {
            @Override
            public void onResponseResult(HttpActionResponse result) {
                if (CallActivity.this.isFinishing()) {
                    return;
                }
                // results[1] is taken as the group chat id and results[0] as the conference id.
                // The chat is saved with state 3 before the join action is stored.
                if (HttpActionResponse.Status.OK == result.getStatus()) {
                    String gcId = result.getResults()[1];
                    GroupChatNotificationEventData gcData = GroupChatNotificationEventData.newCreateGroupChat(gcId, getString(R.string.conference_title, owner), members, owner);
                    gcData.setConfId(result.getResults()[0]);
                    gcData.setState(3);
                    gcData.saveAndFinishProcessing(CallActivity.this);
                    mPostFinishAction = new JoinToGroupChatAction(gcId);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread. Each external call is transferred to the
                            // group chat prefix plus the new id with finishCall false, so none is
                            // closed here.
                            for (Map.Entry<SipUri, Integer> entry : appRtcClient.getCallsMapUri().entrySet()) {
                                if (entry.getKey().isExternal()) {
                                    SipUri sipUri = new SipUri(VersionManager.PREFIX_GROUP_CHAT_CALL + gcId);
                                    transferCall(entry.getValue(), sipUri, false);
                                }
                            }
                        }
                    });

                }
            }
        }.execute(gcCreateAction);


    }

    /**
     * Contacts found locally with a buddy phone use its login and their name; other users use the
     * SIP user and display name. External calls are skipped, so the list can be empty.
     */
    private Collection<GroupChatMemberData> getSipToSipMembers(List<SipUri> callsUri) {
        List<GroupChatMemberData> members = new ArrayList<GroupChatMemberData>(callsUri.size());
        for (SipUri sipUri : callsUri) {
            if (!sipUri.isExternal()) {
                Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(sipUri.getUser(), false);
                if (contact != null && contact.getFirstBuddyPhone() != null) {
                    members.add(GroupChatMemberData.newInstance(
                            contact.getFirstBuddyPhone().getLogin(),
                            contact.getDisplayName(),  ""));
                } else {
                    members.add(GroupChatMemberData.newInstance(
                               sipUri.getUser(), sipUri.getDisplayName(), ""));
                }
            }
        }
        return members;
    }

    /**
     * DTMF goes through the client on the UI thread, like the other peer connection calls made
     * from callbacks.
     */
    @Override
    public void sendDTMF(final String digits) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                peerConnectionClient.sendDtmf(digits);
            }
        });

    }

    /**
     * The manual flag is set only when an audio manager exists, so a toggle with no manager leaves
     * automatic routing on.
     */
    @Override
    public void changeSpeaker() {
        if (audioManager != null) {
        	mSpeakerManuallyChanged = true;
            audioManager.changeSpeaker();
        }
    }

    /**
     * The client reports which call the change applies to, and signaling receives that id.
     */
    @Override
    public void initEnableVideo(boolean enable) {
        int callId = peerConnectionClient.initEnableVideo(enable);
        appRtcClient.onVideoLocalChange(callId, enable);
    }

    /**
     * Example: remote video turned on while local stays off gives (false, true). That pair is
     * stored and shown, and audio moves to speakerphone unless the user chose a device; with no
     * video at all, audio returns to the earpiece.
     */
    @Override
    public void onCallMediaStateChanged(final ISipCall call) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean videoLocalEnable = call.isVideoLocalEnable();
                boolean videoRomoteEnable = call.isVideoRemoteEnable();
                updateVideoViewsToMediaDirections(
                        videoLocalEnable,
                        videoRomoteEnable,
                        true);
                if (!mSpeakerManuallyChanged && audioManager != null) {
                    if (videoLocalEnable || videoRomoteEnable) {
                        audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                    } else {
                        audioManager.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
                    }
                }
            }
        });

    }
    @Override
    public void onCallRelocated(final int oldCallId, final int newCallId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callFragment != null && callFragment.isAdded()) {
                    callFragment.onCallRelocated(oldCallId, newCallId);
                }
            }
        });


    }

    /**
     * Any video shows the controls with the 15 s hide timer, clears the white backgrounds and
     * stops the proximity sensor. No video shows the controls with the timer cancelled, restores
     * white backgrounds and starts the sensor, creating it again if disconnect or noAllowedCalls
     * removed it. storeStates false lets hold handling show a temporary no-video view without
     * replacing the remembered directions.
     */
    private void updateVideoViewsToMediaDirections(boolean videoLocalEnable, boolean videoRemoteEnable,
            boolean storeStates) {
        if (videoLocalEnable || videoRemoteEnable) {
            showControlFragments(true);
            pipRenderer.setBackgroundResource(0); {
                fullscreenRenderer.setBackgroundResource(0);
            }
            if (null == proximitySensor) {
                proximitySensor = AppRTCProximitySensor.create(CallActivity.this,  new Runnable() {
                            @Override
                            public void run() {
                                onProximitySensorChangedState();
                            }
                        });

            }
            proximitySensor.stop();
        } else {

            if (pipRenderer != null) {
                pipRenderer.setBackgroundResource(R.color.white);
                fullscreenRenderer.setBackgroundResource(R.color.white);
            }
            showControlFragments(true, false);
            if (null == proximitySensor) {
                proximitySensor = AppRTCProximitySensor.create(CallActivity.this,  new Runnable() {
                            @Override
                            public void run() {
                                onProximitySensorChangedState();
                            }
                        });

            }
            proximitySensor.start();

        }
        if (callFragment != null && callFragment.isAdded()) {
            callFragment.onVideoSessionChanged(videoLocalEnable, videoRemoteEnable);
        }
        if (storeStates) {
            mVideoLocalEnable = videoLocalEnable;
            mVideoRemoteEnable = videoRemoteEnable;
        }
    }

    @Override
    public void onChatEnter(SipUri uri, Contact contact) {
        startActivity(MessagesFragmentActivity.newInstance(CallActivity.this, uri, contact));
    }

    // Helper functions.
    private void toggleCallControlFragmentVisibility() {
        // Ignored before ICE connects or while the fragment is detached.
        if (!iceConnected || !callFragment.isAdded()) {
            return;
        }
        if (!(callFragment.getActiveCall().isVideoLocalEnable() || callFragment.getActiveCall().isVideoRemoteEnable() || callFragment.getActiveCall().isVideoRequested())) {//no need to show controll fragments if no video
            return;
        }
        // Show/hide call control fragment
        callControlFragmentVisible = !callControlFragmentVisible;
        // Both branches hide the HUD, so a tap only ever shows or hides the call controls.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (callControlFragmentVisible) {
            ft.show(callFragment);
            ft.hide(hudFragment);
        } else {
            ft.hide(callFragment);
            ft.hide(hudFragment);
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    /**
     * Needs appRtcClient from setupActivity. It routes local video to pip and remote video to
     * fullscreen, replacing the routing set by setSwappedFeeds(true) while isSwappedFeeds stays
     * true, so the first pip tap calls setSwappedFeeds(false) and keeps this same routing. It then
     * builds the fragments, adds the call fragment and makes sure a proximity sensor exists.
     */
    private void startCall() {

        if (appRtcClient == null) {
            Log.e(TAG, "AppRTC client is not allocated for a call.");
            return;
        }
        callStartedTimeMs = System.currentTimeMillis();
        // Start room connection.
        logAndToast(getString(R.string.connecting_to,
                roomConnectionParameters.roomUrl));

        pipRenderer.setBackgroundResource(R.color.white);
        fullscreenRenderer.setBackgroundResource(R.color.white);
        proximityHider = (FrameLayout) findViewById(R.id.proximity_hider);

       localProxyVideoSink.setTarget(pipRenderer);
       remoteProxyRenderer.setTarget(fullscreenRenderer);

        // hudFragment exists before initFragments, and it receives a CPU monitor only on devices
        // where CpuMonitor is supported.
        hudFragment = new HudFragment2();
        initFragments(null);

        if (CpuMonitor.isSupported()) {
            cpuMonitor = new CpuMonitor(this);
            hudFragment.setCpuMonitor(cpuMonitor);
        }
        Bundle extras = getIntent().getExtras();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        fragmentId = R.id.call_fragment_container;

        // commitAllowingStateLoss lets the add go through even after state was saved, as when
        // startCall runs again from onActivityResult.
        ft
                .add(R.id.call_fragment_container, callFragment,
                        MAIN_FRAGMENT);
        ft.commitAllowingStateLoss();
        // The intent extras are merged into both fragments' arguments. putAll keeps existing keys
        // and overwrites those the intent also carries.
        if (extras != null) {
            //set extras where needed
            if (callFragment.getArguments() == null) {
                callFragment.setArguments(extras);
            } else {
                callFragment.getArguments().putAll(extras);
            }
            if (hudFragment.getArguments() == null) {
                hudFragment.setArguments(extras);
            } else {
                hudFragment.getArguments().putAll(extras);
            }
        }
        getSupportFragmentManager().addOnBackStackChangedListener( new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                runOnUiThread( new Runnable() {
                    public void run() {
                        if( getSupportFragmentManager().getBackStackEntryCount() > 0)  {
                            proximitySensor.stop();
                            if (getActionBar() != null) {
                                getActionBar().show();
                            }
                        } else {
                            proximitySensor.start();
                            if (getActionBar() != null) {
                                getActionBar().hide();
                            }
                        }

                    }
                });
            }
        });

        // An existing sensor is started. A new one is only created here, and is started later by
        // the back stack listeners or by updateVideoViewsToMediaDirections.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (proximitySensor != null) {
                    proximitySensor.start();
                } else {
                    proximitySensor = AppRTCProximitySensor.create(CallActivity.this.getContext(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    onProximitySensorChangedState();
                                }
                            });
                }
            }
        });


    }

    /**
     * Subclasses override this. Here the call comes from the activity's intent with checkIsBusy
     * true, so incoming and push calls arm the no-answer timer.
     */
    protected void initFragments(ISipCall sipCall) {
        callFragment = CallFragment.newInstance(createSipCallFromIntent(getIntent(), true));

    }

    /**
     * Builds and registers the call described by an intent, either from a contacts data row (the
     * three MIME types below) or from the EXTRA_CALL_* extras. It returns null when no contact row
     * is found or when an incoming or push call is rejected. Otherwise it posts the ongoing call
     * notification and returns a push call or an ordinary call.
     */
    protected ISipCall createSipCallFromIntent(Intent intent, boolean checkIsBusy) {
        // A switch on a null String throws NullPointerException, so a missing type is replaced by
        // an empty one, which falls to the default branch.
        if (intent.getType() == null) {
            intent.setType("");
        }
        int callId = -1;
        boolean isExternalCall = false;
        String displayName;
        SipUri sipUri = null;
        Contact contact = null;
        boolean isVideo = false;
        String host = null;
        String user = null;
        // call types: 0 incoming, 1 outgoing, 2 push
        int callType = 1;
        switch( intent.getType() ) {
            // Only the first row of the data URI is used. Column 0 holds the contact id, and the
            // Phone is built from columns 2, 1, 4 and 5, with the external flag taken from the
            // MIME type.
            case "vnd.android.cursor.item/vnd.ne.jp.otech.sip.phone":
            case "vnd.android.cursor.item/vnd.ne.jp.otech.sip.phone.out":
            case "vnd.android.cursor.item/vnd.ne.jp.otech.sip.video":
                // check type of intent - external or video call
                isExternalCall = "vnd.android.cursor.item/vnd.ne.jp.otech.sip.phone.out".equals(intent.getType());
                isVideo = "vnd.android.cursor.item/vnd.ne.jp.otech.sip.video".equals(intent.getType());

                // retrieve buddies contact, display name and uri list, based on the uri of the caller
                Cursor cursor = getContentResolver().query(intent.getData(), ContactOperations.BUDDY_CONTACT_PROJECTION, null, null, null);

                if (null != cursor) {
                    if (cursor.moveToFirst()) {

                        final long sipContactId = cursor.getLong(0);
                        contact = ContactsDAOProvider.getProvider().fetchByContactId(sipContactId);

                        Phone phone = new Phone(cursor.getString(2), cursor.getString(1), cursor.getInt(4), cursor.getString(5),isExternalCall);
                        sipUri = phone.buildFormattedUri();

                    }
                    cursor.close();
                }
                // Without the contacts row there is nothing to call.
                if (sipUri == null) {
                    noAllowedCalls();
                    return null;
                }
                break;
            // The port is fixed at 5060, and a missing call id stays -1.
            default:
                isExternalCall = intent.getBooleanExtra(EXTRA_CALL_EXTERNAL, false);
                displayName = intent.getStringExtra(EXTRA_CALL_DISPLAYNAME);
                host = intent.getStringExtra(EXTRA_CALL_HOST);
                user = intent.getStringExtra(EXTRA_CALL_USER);
                sipUri = new SipUri(user, host, 5060, displayName, isExternalCall);
                callType = intent.getIntExtra(EXTRA_CALL_TYPE, 1);
                callId = intent.getIntExtra("EXTRA_CALL_ID", -1);
                contact = intent.getParcelableExtra(EXTRA_CONTACT);
                isVideo = intent.getBooleanExtra(EXTRA_CALL_VIDEO, false);
                // A rejected incoming call (type 0) is ended by id before null is returned; a
                // rejected push call (type 2) returns null without ending anything. Calls that are
                // not rejected arm the no-answer timer only with checkIsBusy, which onNewIntent
                // and reConnectPeerConnection leave false.
                if (callType == 0) {
                    boolean hasRejectIncomingCall = hasRejectIncomingCall(sipUri);
                    if (hasRejectIncomingCall) {
                        endCall(callId);
                        return null;
                    } else if (checkIsBusy) {
                        mHandler.sendEmptyMessageDelayed(MSG_INCOMING_CALL_NO_RESPONSE, NO_PICK_UP_PHONE_DELAY);
                    }
                }
                if (callType == 2) {
                    boolean hasRejectIncomingCall = hasRejectIncomingCall(sipUri);
                    if (hasRejectIncomingCall) {

                        return null;
                    } else if (checkIsBusy) {
                        mHandler.sendEmptyMessageDelayed(MSG_INCOMING_CALL_NO_RESPONSE, NO_PICK_UP_PHONE_DELAY);
                    }
                }
                break;
        }
        // From Android O, the channel is created on each call with its sound cleared; creating a
        // channel that already exists does not add a second one.
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel mChannel = new NotificationChannel("CallChannel", "Call Channel", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setSound(null, null);

            mNotificationManager.createNotificationChannel(mChannel);


        }

        // Posted under id 5 for every call that reaches this point, outgoing ones included. The
        // Answer and Decline actions relaunch this activity with their action set, and the
        // distinct request codes 12345 and 12346 keep the two PendingIntents apart under
        // FLAG_UPDATE_CURRENT.
        NotificationCompat.Builder mBuilder
                = new NotificationCompat.Builder(this,"CallChannel")
                .setSmallIcon(R.drawable.contact_info_free_call)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setContentTitle("Current Call");
        if ( contact == null) {
            mBuilder.setContentText(sipUri.getDisplayName());
        } else {
            mBuilder.setContentText(contact.getDisplayName());
        }
        Intent acceptCallIntent = new Intent(this, CallActivity.class);
        acceptCallIntent.setAction(ACCEPT_CALL_ACTION);
        mBuilder.addAction(R.drawable.ic_btn_accept_call,"Answer", PendingIntent.getActivity(this, 12345, acceptCallIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        Intent rejectCallIntent = new Intent(this, CallActivity.class);
        rejectCallIntent.setAction(DECLINE_CALL_ACTION);
        mBuilder.addAction(R.drawable.ic_calling_active_call_end, "Decline", PendingIntent.getActivity(this, 12346, rejectCallIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        mNotificationManager.notify(5, mBuilder.build());


        // Push calls register the cancel receiver once and become ParkingSipCall objects that
        // carry the push header.
        if (callType == 2) {
            if (mOnPushCallCanceled == null) {
                mOnPushCallCanceled = new OnPushCallCancelReceiver();
                registerReceiver(mOnPushCallCanceled, new IntentFilter(ON_PUSH_CALL_CANCEL_FILTER));
            }
            String extraHeader = intent.getStringExtra(EXTRA_PUSH_EXTRA_HEADER);
            return createPushCall(callId, sipUri, isVideo,  extraHeader);
        }
        return createCall(callId, sipUri, contact, callType, isVideo);
    }

    /**
     * The contact is looked up by display name, or by SIP user when the name is empty. The call is
     * registered with the signaling client before it is returned.
     */
    private ISipCall createPushCall(int callId,SipUri sipUri, boolean videoCall, String extraHeader) {
        Log.e("CallActivity", "createpushcall");
        String displayName = sipUri.getDisplayName();
        if (TextUtils.isEmpty(displayName)) {
            displayName = sipUri.getUser();
        }
        Contact contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(displayName, false);

        ParkingSipCall pSipCall = new ParkingSipCall(sipUri, contact, 2, extraHeader, videoCall);
        appRtcClient.createCall(pSipCall);
        return pSipCall;
    }

    /**
     * Returns false when no signaling client exists.
     */
    private boolean hasRejectIncomingCall(SipUri sipUri) {
        if (appRtcClient != null) {
            return appRtcClient.hasRejectIncomingCall(sipUri);
        }
        return false;
    }

    /**
     * Asks the signaling client whether the call may start. If not, noAllowedCalls shows a message
     * and finishes the activity, and null is returned. A missing contact is looked up by display
     * name or SIP user. A user starting with VersionManager.PREFIX_GROUP_CHAT_CALL yields a
     * ConferenceCall, as with the prefix-plus-id URIs built in performTransferingOnConference.
     */
    public ISipCall createCall(int callId, SipUri sipUri, Contact contact, int callType, boolean isVideoCall) {
        Log.e("CallActivity", "createcall przed if");
        if (appRtcClient.isCallAllowed(callId, callType)) {
            Log.e("CallActivity", "createcall po if");

            if (contact == null) {
                String displayName = sipUri.getDisplayName();
                if (TextUtils.isEmpty(displayName)) {
                    displayName = sipUri.getUser();
                }
                contact = ContactsDAOProvider.getProvider().fetchByPhoneNumber(displayName, false);
            }

            SipCall sipCall;
            if (sipUri.getUser().startsWith(VersionManager.PREFIX_GROUP_CHAT_CALL) ) {
                sipCall = new ConferenceCall(callId, sipUri, contact, callType, isVideoCall);
            } else {
                sipCall = new SipCall(callId, sipUri, contact, callType, isVideoCall);
            }

            appRtcClient.createCall(sipCall);
            return sipCall;
            } else {
                Log.e("CallActivity", "createcall not allowed");

                 noAllowedCalls();
                 return null;
            }
    }

    /**
     * Builds and registers the call from the activity's intent again without arming the no-answer
     * timer; the returned call is not passed to the fragment.
     */
    protected void reConnectPeerConnection() {
        if (peerConnectionClient != null) {
            createSipCallFromIntent(getIntent(), false);


        }
    }


    /**
     * Closes audio at once and, on the UI thread, removes the proximity sensor and finishes. The
     * clients are released afterwards, when onDestroy calls disconnect().
     */
    @Override
    public void noAllowedCalls() {
        Toast.makeText(this, R.string.call_no_active_call, Toast.LENGTH_LONG).show();
        if (audioManager != null) {
         	audioManager.close(this);
        	audioManager = null;
        }
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (proximitySensor != null) {
                            proximitySensor.stop();
                            proximitySensor = null;
                        }
                        if (!isFinishing()) {
                            finish();
                        }
                    }
                }
        );

    }

    private void setPlayMusicOnHold(boolean playMusicOnHold) {
        if (audioManager != null) {
            audioManager.setPlayMusicOnHold(playMusicOnHold);
        }
    }

    /**
     * Ignored once the peer connection client is gone or an error was reported. Otherwise it sets
     * up audio for video or voice in ACTIVE mode, hides the controls for video, starts stats every
     * STAT_CALLBACK_PERIOD ms and moves local video to pip. It also cancels the no-answer timer
     * and replaces notification 5 with a high-priority one offering only Decline. It needs the
     * audio manager and the fragment's active call.
     */
    private void callConnected(boolean initVideo) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        Log.i(TAG, "Call connected: delay=" + delta + "ms");
        if (peerConnectionClient == null || isError) {
            Log.w(TAG, "Call is connected in closed or error state");
            return;
        }
        if (initVideo) {
            audioManager.init(this, true);
            setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE, true, null);
            showControlFragments(false);
        } else {

            audioManager.init(this, false);
            setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE, true, null);
        }

        peerConnectionClient.enableStatsEvents( true, STAT_CALLBACK_PERIOD);
        setSwappedFeeds(false /* isSwappedFeeds */);
        mHandler.removeMessages(MSG_INCOMING_CALL_NO_RESPONSE);
        mNotificationManager.cancel(5);
        NotificationCompat.Builder mBuilder
        = new NotificationCompat.Builder(this,"CallChannel")
        .setSmallIcon(R.drawable.contact_info_free_call)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setAutoCancel(false)
        .setOngoing(true);
        if ( callFragment.getActiveCall().getContact() == null) {
        	mBuilder.setContentText(callFragment.getActiveCall().getUri().getDisplayName());
        }else {
        	mBuilder.setContentText(callFragment.getActiveCall().getContact().getDisplayName());
        }
        mBuilder.setContentTitle("Current Call");
        Intent rejectCallIntent = new Intent(this, CallActivity.class);
        rejectCallIntent.setAction(DECLINE_CALL_ACTION);
        mBuilder.addAction(R.drawable.ic_calling_active_call_end, "Decline", PendingIntent.getActivity(this, 12346, rejectCallIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        mNotificationManager.notify(5, mBuilder.build());
    }
    private void setAudioMode(AppRTCAudioManager.AudioMode audioMode, boolean multiCall, SipUri sipUri) {
        if (audioManager != null) {
            audioManager.setAudioMode(audioMode, multiCall, sipUri);
        }
    }

    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
    }

    // Disconnect a single call, or everything when it is the only active one.
    protected void disconnect(int callId) {

        // In a multi-call, only the given call is closed. With one call, the whole screen ends
        // when the id is the active one or no call is active (-1), and any other id is ignored.
        // With no client left, everything is torn down.
        if (peerConnectionClient != null) {
            if (peerConnectionClient.isInMultiCall()) {
                peerConnectionClient.close(callId);
            } else {
                if (peerConnectionClient.getActiveCallId() == callId || -1 == peerConnectionClient.getActiveCallId()) {
                    disconnect();
                } else {
                     ;
                }
            }
        } else {
            disconnect();
        }


    }

    /**
     * The client reports that no connections remain, which ends the screen on the UI thread.
     */
    @Override
    public void noActivePeerConnections() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disconnect();
            }
        });

    }


    @Override
    public void onConferenceStatusChanged(JSONObject notificationObject) {
    }

	@Override
    public void onVideoStateChanged(int callId, boolean isVideoEnabled) {
		appRtcClient.onVideoLocalChange(callId, isVideoEnabled);
    }

    @Override
    public void endCall(final int callId) {
        if (appRtcClient != null) {
            appRtcClient.endCall(callId);
        }
    }

    /**
     * Needs an earlier onConnectedToRoom, since the new parameters copy ICE servers, call type and
     * external flag from the current ones, with initiator false. After a new connection is built
     * with a fresh capturer, the remote SDP is applied through onRemoteDescription, so an offer
     * passes the UPDATE state check there.
     */
    @Override
    public void delegateToNewPeerConnection(final int callId, final SessionDescriptionParser parser) {
        runOnUiThread(() -> {
            VideoCapturer videoCapturer = createVideoCapturer();
            signalingParameters = new AppRTCClient.SignalingParameters(
                    signalingParameters.iceServers, false, signalingParameters.callType,callId, false,parser, signalingParameters.isExternal);
            peerConnectionClient.createPeerConnection(localProxyVideoSink, remoteSinks, signalingParameters,signalingParameters.callType,signalingParameters.iceServers, false, videoCapturer, signalingParameters.isExternal);
            onRemoteDescription(callId, parser);
        });
    }

    /**
     * Only the parameters are replaced here; the client builds the new connection itself. The last
     * argument is true when callId is not the active call.
     */
    @Override
    public void delegateToNewPeerConnectionBecauseFingerrpintChaned(final int callId, final SessionDescriptionParser parser) {
        runOnUiThread(() -> {
            signalingParameters = new AppRTCClient.SignalingParameters(
                    signalingParameters.iceServers, false, signalingParameters.callType,callId, false,parser, signalingParameters.isExternal);
            peerConnectionClient.createNewPeerConnection(callId, parser, !(peerConnectionClient.getActiveCallId() == callId));
        });
    }

    /**
     * The result does not depend on front: createVideoCapturer() prefers a front-facing camera in
     * any case.
     */
    @Override
    public VideoCapturer createVideoCapturer(boolean front) {
        return createVideoCapturer();
    }
    // Disconnect from remote resources, dispose of local resources, and exit.
    private void disconnect() {
        // Each resource is checked and then set to null, so the repeated calls that come from
        // callbacks, timers and onDestroy release nothing twice. The proxy sinks are detached
        // first so no frame reaches a renderer during tear-down. The result is RESULT_OK only when
        // ICE connected and no error was reported.
        activityRunning = false;
        remoteProxyRenderer.setTarget(null);
        localProxyVideoSink.setTarget(null);
        mHandler.removeMessages(MSG_NETWORK_CHANGED);
        if (appRtcClient != null) {
            appRtcClient.closeCalls();
            appRtcClient = null;
        }
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
        if (audioManager != null) {
         	audioManager.close(this);
        	audioManager = null;
        }
        if (mOnIncomingNativeCall != null) {
            unregisterReceiver(mOnIncomingNativeCall);
            mOnIncomingNativeCall = null;
        }
        if (proximitySensor != null) {
            proximitySensor.stop();
            proximitySensor = null;
        }
        if (iceConnected && !isError) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * A dialog needs a running activity that was not started from the command line; otherwise the
     * error is logged and everything is torn down at once. The dialog cannot be cancelled, and its
     * OK button disconnects.
     */
    private void disconnectWithErrorMessage(final String errorMessage) {
        if (commandLineRun || !activityRunning) {
            Log.e(TAG, "Critical error: " + errorMessage);
            disconnect();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(getText(R.string.channel_error_title))
                    .setMessage(errorMessage)
                    .setCancelable(false)
                    .setNeutralButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    disconnect();
                                }
                            })
                    .create()
                    .show();
        }
    }

    private void logAndToast(final String msg) {
    }

    /**
     * Only the first error is handled: isError is latched on the UI thread before the dialog or
     * the disconnect.
     */
    private void reportError(final String description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    /**
     * Swapped: local video on fullscreen, remote on pip, and the fullscreen view mirrored.
     * Unswapped: local on pip, remote on fullscreen, and pip mirrored. The mirror follows
     * whichever renderer shows local video.
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        Logging.d(TAG, "setSwappedFeeds: " + isSwappedFeeds);
        this.isSwappedFeeds = isSwappedFeeds;
        localProxyVideoSink.setTarget(isSwappedFeeds ? fullscreenRenderer : pipRenderer);
        remoteProxyRenderer.setTarget(isSwappedFeeds ? pipRenderer : fullscreenRenderer);
        fullscreenRenderer.setMirror(isSwappedFeeds);
        pipRenderer.setMirror(!isSwappedFeeds);
    }

    /**
     * Creates the peer connection with a new capturer, then either starts an offer as initiator or
     * applies the offer SDP that came with the parameters. A non-initiator without an offer waits
     * for onRemoteDescription.
     */
    private void onConnectedToRoomInternal(final AppRTCClient.SignalingParameters params) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        signalingParameters = params;
        logAndToast("Creating peer connection, delay=" + delta + "ms");
        VideoCapturer videoCapturer = createVideoCapturer();
        peerConnectionClient.createPeerConnection(localProxyVideoSink, remoteSinks, signalingParameters,
                params.callType, params.iceServers, params.videoRequested, videoCapturer,
                signalingParameters.isExternal);
        if (params.initiator) {
            peerConnectionClient.createOffer(true);
        } else if (params.offerSdp != null) {
            peerConnectionClient.setRemoteDescription(params.callId, params.offerSdp, false);
        }
    }

    @Override
    public void acceptPushCall(int callId, boolean isVideo) {
        if (appRtcClient != null) {
            appRtcClient.acceptPushCall(callId, isVideo);
        }
    }

    /**
     * Tells the fragment that the session for callId is active, with its hold flag passed as true.
     */
    @Override
    public void switchCallId(final int callId) {
        runOnUiThread(() -> {
            if (callFragment != null && callFragment.isAdded()) {
                callFragment.onCallsSessionChanged(true, callId, true);
            }
        });
    }

    /**
     * An EXTRA_VIDEO_FILE_AS_CAMERA path wins over any camera. Otherwise Camera2 is used when the
     * device supports it and EXTRA_CAMERA2 is not false, and Camera1 with the intent's
     * capture-to-texture flag in all other cases. Any failure goes to reportError, which ends the
     * call, and null is returned.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer = null;
        String videoFileAsCamera = getIntent().getStringExtra(EXTRA_VIDEO_FILE_AS_CAMERA);
        if (videoFileAsCamera != null) {
            try {
                videoCapturer = new FileVideoCapturer(videoFileAsCamera);
            } catch (IOException e) {
                reportError("Failed to open video file for emulated camera");
                return null;
            }
        } else if (useCamera2()) {
            Logging.d(TAG, "Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(this));
        } else {
            Logging.d(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()));
        }
        if (videoCapturer == null) {
            reportError("Failed to open camera");
            return null;
        }

        return videoCapturer;
    }

    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(this)
                && getIntent().getBooleanExtra(EXTRA_CAMERA2, true);
    }

    private boolean captureToTexture() {
        return getIntent().getBooleanExtra(EXTRA_CAPTURETOTEXTURE_ENABLED, false);
    }

    /**
     * Front-facing devices are tried first, then the rest, each in enumerator order, and the first
     * capturer created wins. Example: devices [back 0, front 1] give front 1. Returns null when no
     * capturer can be created.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    // Forwards frames to a target that can be switched at runtime.
    private static class ProxyVideoSink implements VideoSink {
        /**
         * Both methods are synchronized because frames arrive on a WebRTC thread while setTarget
         * runs on the UI thread; frames are dropped while the target is null.
         */
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                Logging.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    /**
     * Waits 200 ms on a UI-thread Handler before re-inviting, and checks the client again because
     * disconnect may run in between.
     */
    @Override
    public void callAgainReinvite(final int callId) {
    	runOnUiThread(new Runnable() {

			@Override
			public void run() {
                new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
                        if (appRtcClient != null) {   //client may be released by disconnect before this runs
                            appRtcClient.reInvite(callId);
                        }
					}
				}, 200);
			}
		});
    }

    /**
     * Same 200 ms delay and null check as callAgainReinvite, then accepts the call with the given
     * video mode.
     */
    @Override
    public void callAgainAcceptCall(final int callId, final boolean isVideoMode) {
    	runOnUiThread(new Runnable() {

			@Override
			public void run() {
                new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
                        if (appRtcClient != null) {//client may be released by disconnect before this runs
                            appRtcClient.acceptCall(callId, isVideoMode);
                        }
					}
				}, 200);
			}
		});
    }

    /**
     * Initialised with the other field initialisers before the constructor body runs, so
     * setupActivity can add it to remoteSinks.
     */
    private final ProxyVideoSink remoteProxyRenderer = new ProxyVideoSink();
    // ----- Signaling interface events begin ----
    @Override
    public void onConnectedToRoom(final AppRTCClient.SignalingParameters params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onConnectedToRoomInternal(params);
            }
        });
    }

    /**
     * Acts only while the signaling client reports state 5 for the call. A yes turns remote video
     * on for it, and a no turns local video off.
     */
    @Override
    public void onRemoteVideoAnswer(final int callId, boolean answer) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient.getCallState(callId) != 5) {
                    return;
                }
                if (answer) {
                    appRtcClient.onVideoRemoteChange(callId, true);
                } else {
                	appRtcClient.onVideoLocalChange(callId, false);
                }

            }
        });
    }

    /**
     * Runs on the caller's thread. It returns false when no peer connection client exists or when
     * setCallState(UPDATE) refuses an offer; otherwise it applies the SDP and returns true.
     */
    @Override
    public boolean onRemoteDescription(final int callId, SessionDescriptionParser paraser) {
        if (peerConnectionClient == null) {
            Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
            return false;
        }
        if (SessionDescription.Type.OFFER == paraser.getType()) {
            if (!peerConnectionClient.setCallState(callId, PeerConnection.CallState.UPDATE)) {
                //also incoming offer call
                return false;
            }
        }
        peerConnectionClient.setRemoteDescription(callId, paraser, true);
        return true;
    }

    /**
     * Remote candidates are applied on the UI thread and dropped after disconnect.
     */
    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }
    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    /**
     * A hang-up of the signaling channel by the remote end ends the whole screen.
     */
    @Override
    public void onChannelClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("Remote end hung up; dropping PeerConnection");
                disconnect();
            }
        });
    }

    @Override
    public void onChannelError(final String description) {
        reportError(description);
    }

    // ----- Peer connection interface events begin ----
    @Override
    public void onLocalDescription(int callId, final PeerConnection.CallState callState, final SessionDescription sdp) {
        // The local SDP reaches signaling before any state-specific step. For an answer, video is
        // accepted only when the SDP has an m=video line whose port is not 0, since port 0 marks a
        // rejected stream. Example: "m=video 0 ..." accepts audio only, "m=video 9 ..." accepts
        // with video, and SDP with no m=video line accepts audio only.
        runOnUiThread( () -> {
                if (appRtcClient != null) {
                    appRtcClient.onLocalSdpReady(callId, callState, sdp);
                    switch (callState) {
                        case SENDING_OFFER:
                            appRtcClient.makeCall(callId);
                            break;
                        case SENDING_ANSWER:
                            appRtcClient.answerCallReady( callId);
                            if (sdp.description.contains("m=video")) {
                                if (sdp.description.contains("m=video 0")) {
                                    appRtcClient.acceptCall(callId, false);
                                } else {
                                    appRtcClient.acceptCall(callId, true);
                                }
                            } else {
                                appRtcClient.acceptCall(callId, false);
                            }

                            break;
                        case SENDING_REINVITE:
                            appRtcClient.reInvite(callId);
                            break;
                        case LOCAL_HOLD:
                            appRtcClient.holdCall(callId);
                            break;
                        case NOTIHNG:
                            peerConnectionClient.initIOSCall();
                            break;
                        default:
                            break;
                    }
                }

        });
    }

    /**
     * Local candidates are sent on the UI thread while the signaling client exists.
     */
    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidateRemovals(candidates);
                }
            }
        });
    }

    /**
     * iceConnected is set before callConnected because showControlFragments returns early while it
     * is false. A subclass returning false from isEnabledStatistics turns stats off again right
     * after callConnected enabled them.
     */
    @Override
    public void onIceConnected(final boolean hasVideo) {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("ICE connected, delay=" + delta + "ms");
                iceConnected = true;
                callConnected(hasVideo);
                if (peerConnectionClient != null && !isEnabledStatistics()) {
                    peerConnectionClient.enableStatsEvents( false);
                }
            }
        });
    }

    /**
     * Override point for subclasses; true keeps the stats that callConnected starts.
     */
    protected boolean isEnabledStatistics() {
        return true;
    }

    /**
     * Losing ICE ends every call and the screen; no reconnect is attempted here.
     */
    @Override
    public void onIceDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("ICE disconnected");
                iceConnected = false;
                disconnect();
            }
        });
    }

    @Override
    public void onConnected() {
        final long delta = System.currentTimeMillis() - callStartedTimeMs;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("DTLS connected, delay=" + delta + "ms");
                connected = true;
            }
        });
    }

    @Override
    public void onDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logAndToast("DTLS disconnected");
                connected = false;
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {}

    /**
     * The HUD receives stats only while ICE is connected and no error has been reported.
     */
    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isError && iceConnected) {
                    hudFragment.updateEncoderStatistics(reports);
                }
            }
        });
    }

    /**
     * For an active session, audio goes to ACTIVE with the multi-call flag set to !remoteHold. A
     * held call shows the no-video view without overwriting the stored directions, and a released
     * call shows the stored directions again. The attached fragment is told in every case.
     */
    @Override
    public void onSessionStateChanged(final boolean sessionActive, final int callId, final boolean localHold,
            final boolean remoteHold) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean callHold = (localHold || remoteHold);
                if (sessionActive) {
                    setAudioMode(AppRTCAudioManager.AudioMode.ACTIVE, !remoteHold, null);

                    if (callHold) {//call holded
                        updateVideoViewsToMediaDirections(false, false, false);
                    } else {
                        updateVideoViewsToMediaDirections(mVideoLocalEnable, mVideoRemoteEnable, false);

                    }
                }
                if (callFragment != null && callFragment.isAdded()) {
                    callFragment.onCallsSessionChanged(sessionActive, callId, callHold);
                }
            }
        });

    }

    @Override
    public void onCallAdded(final ISipCall call) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callFragment != null && callFragment.isAdded()) {
                    callFragment.onCallAdded(call);
                }
            }
        });
    }

    @Override
    public void onCallRemoved(final ISipCall call) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callFragment != null && callFragment.isAdded()) {
                    callFragment.onCallRemoved(call);
                }
            }
        });
    }

    /**
     * State 3 selects ringing for incoming calls and dialing for the rest. State 6 stops call
     * audio and disconnects that call unless its last error is 402, and state 5 stops call audio.
     * The fragment receives every new state while it is attached.
     */
    @Override
    public void onCallStateChanged(final ISipCall call, final int oldState, final int newState, final boolean isMultiCall) {
        runOnUiThread( new Runnable() {

            @Override
            public void run() {
                switch (newState) {
                    case 3:
                        if (call.isIncomingCall()) {
                            setAudioMode(AppRTCAudioManager.AudioMode.RINGING, isMultiCall, call.getUri());
                        } else {
                            setAudioMode(AppRTCAudioManager.AudioMode.DIALING, isMultiCall, call.getUri());
                        }
                        break;
                    case 6:
                        setAudioMode(AppRTCAudioManager.AudioMode.STOP, isMultiCall, call.getUri());
                        logAndToast("Remote end hung up for callId:" + call.getId());
                        if (call.getLastError() != 402) {
                           disconnect(call.getId());
                        }
                        break;

                    case 5:
                        setAudioMode(AppRTCAudioManager.AudioMode.STOP, isMultiCall, call.getUri());
                        if (call.isIncomingCall()) {
                            if (call instanceof ParkingSipCall) {

                           }
                        }
                        break;
                    }
                    if (callFragment != null && callFragment.isAdded()) {
                        callFragment.onCallStateChanged(call.getId(),  newState);
                    }
            }
        });


    }

    /**
     * The error is not shown to the user; the client is asked to reconnect instead.
     */
    @Override
    public void onPeerConnectionError(String errorMessage) {
        peerConnectionClient.initCallReConnect(true);
    }


    /**
     * The class of the live call screen, or CallActivity when none is running.
     */
    public static  Class<?> getClassInstance() {
        if (sClassInstance == null) {
            return CallActivity.class;
        }
        return sClassInstance;
    }
    /**
     * Like getClassInstance, but with no live call screen it asks CallGroupChatActivity instead.
     */
    public static  Class<?> getClassInstance2() {
        if (sClassInstance == null) {
            return CallGroupChatActivity.getClassInstance2();
        }
        return sClassInstance;
    }
    /**
     * Toggles the fragment's active call: a confirmed call is ended, and any other is accepted as
     * audio only.
     */
    public  void acceptCurrentCall() {
        if (callFragment instanceof CallFragment) {
            if (callFragment.getActiveCall().isConfirmed()) {
                ((CallFragment) callFragment).endCall(callFragment.getActiveCall());
            } else {
                ((CallFragment) callFragment).acceptCall(callFragment.getActiveCall(), false);
            }
        }
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
        if (peerConnectionClient != null) {
            peerConnectionClient.changeCaptureFormat(width, height, framerate);
        }
    }



    /**
     * Controls shown or hidden through this overload hide again after the 15 s timeout.
     */
    private void showControlFragments(boolean visible) {
        showControlFragments(visible,true);
    }

    /**
     * Does nothing until ICE is connected, the call fragment is added and the peer connection
     * exists. With a timeout, a hide is scheduled in 15 000 ms (15 * 1000); without one, any
     * pending hide is cancelled. A transaction is committed only when visible == isHidden(), that
     * is, when the visibility must actually change.
     */
    private void showControlFragments(boolean visible, boolean timeout) {
        if (!iceConnected || callFragment == null || !callFragment.isAdded() || peerConnectionClient == null) {
            return;
        }
        if (timeout) {
            mHandler.scheduleHideViewsVisibility(15 *1000);
        } else {
            mHandler.removeHideViewsVisibility();
        }
        if (visible == callFragment.isHidden()) {
            callControlFragmentVisible = visible;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (visible) {
                ft.show( callFragment);
                if (hudFragment.isHidden()) {
                    ft.hide(hudFragment);
                }
            } else {
                ft.hide(callFragment);
            }
            ft.commitAllowingStateLoss();
        }
    }

    public static boolean isRunning() {
        return activityRunning;
    }

    /**
     * Requests a hold change only when the wanted state differs from the active call's current
     * hold state, so a repeated native call broadcast cannot flip it back.
     */
    private void callInitHold(boolean holded) {
        if (peerConnectionClient != null && holded != appRtcClient.isOnHold(peerConnectionClient.getActiveCallId())) {
            peerConnectionClient.initCallHold(holded);
        }
    }
	@Override
	public void onPause() {
		super.onPause();

			}

	/**
	 * Marks the application as in the foreground on each resume, before the superclass runs.
	 */
	@Override
	public void onResume() {
		VippieApplication.setApplicationForeground(true, getClass().getSimpleName());
		super.onResume();

	}

    /**
     * Subclasses can supply another layout, which must provide each view id looked up here, such
     * as pip_video_view, fullscreen_video_view, proximity_hider and call_fragment_container.
     */
    protected int getLayoutId() {
        return R.layout.activity_call2;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public boolean isActivityInScopeOfRegisteredUser() {
        return false;
    }

}
