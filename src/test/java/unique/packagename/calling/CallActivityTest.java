/*
 * Drives the call screen end to end under Robolectric, with the test SIP stack as the far end.
 * Calls start through makeOutgoingCall or by the stack ringing. Controls are clicked by view id,
 * and each step is followed by settle(), so events pass both ways before any assert. The stack's
 * getCallInfo string shows a call's state, hold, video and DTMF, and is empty once the call is
 * released; sentRequests logs each INVITE and REFER as method and target. The tests cover a second
 * call, transfer, merge into a group chat, push calls, a phone call cutting in and the paths that
 * refuse a call.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.voipswitch.pjsipwrapper.PJSIPWrapper;
import com.voipswitch.sip.SipFormattedUri;
import com.voipswitch.sip.SipUri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.GroupChatEndpoints;

import unique.packagename.R;
import unique.packagename.WithSipStack;
import unique.packagename.events.EventsContract;
import unique.packagename.events.EventsContract.GroupChatNotification;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.service.SipServiceCallbacks;
import unique.packagename.service.pjsip.PJSIPManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest extends WithSipStack {

    /**
     * Kept so that a test can destroy the screen it opened.
     */
    private ActivityController<CallActivity> mScreen;

    /** The call screen that a start intent opens, as Android would start it. */
    private CallActivity open(Intent intent) {
        // setup() takes the activity from create to resume and makes it visible; settle() then
        // lets the stack answer what the screen did while starting.
        mScreen = Robolectric.buildActivity(CallActivity.class, intent).setup();
        settle();
        return mScreen.get();
    }

    private CallActivity call(String user, boolean video) {
        // A plain activity starts the call, so the intent that makeOutgoingCall fires can be taken
        // from it and opened as the call screen.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CallActivity.makeOutgoingCall(from, new SipFormattedUri(new SipUri(user), false), video);
        return open(shadowOf(from).getNextStartedActivity());
    }

    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A user can only tap an enabled control, so a disabled one fails the test here.
        assertTrue(view.isEnabled());
        view.performClick();
        settle();
    }

    /** The call screen the stack opens for an incoming call. */
    private CallActivity ring(String from, boolean video) {
        // incomingCall returns the stack's call id, and the intent the app starts must carry that
        // same id as EXTRA_CALL_ID.
        int callId = PJSIPWrapper.incomingCall(from, video);
        settle();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(callId, intent.getIntExtra("EXTRA_CALL_ID", -1));
        return open(intent);
    }

    /** The SIP status of the last report that a call ended. */
    private int lastEndStatus() {
        // Later matches overwrite earlier ones, so the status comes from the last end report; 0
        // means no end report was found.
        int status = 0;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if (intent.getIntExtra(SipServiceCallbacks.EXTRA_CALLSTATE, 0) == 6) {
                status = intent.getIntExtra(SipServiceCallbacks.EXTRA_STATUS, 0);
            }
        }
        return status;
    }

    /**
     * A depth-first walk that clicks every TextView whose text matches, not just the first, so a
     * label that appears twice in the tree is clicked twice.
     */
    private static void clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void outgoingCallReachesTheStackConnectsWhenAnsweredAndIsReleasedOnHangUp() {
        CallActivity activity = call("bob", false);
        // The stack logs the target with the server address and port 5060 added to the bare user.
        assertTrue(PJSIPWrapper.sentRequests().contains("INVITE sip:bob@127.0.0.1:5060"));
        int callId = activity.callFragment.getActiveCallId();
        // An outgoing call stays unconfirmed until the far end answers.
        assertFalse(activity.callFragment.getActiveCall().isConfirmed());

        // remoteAnswer returns true only when the stack had this call to answer.
        assertTrue(PJSIPWrapper.remoteAnswer(callId));
        settle();
        assertTrue(activity.callFragment.getActiveCall().isConfirmed());
        // The hold control is enabled once the call is confirmed.
        assertTrue(activity.findViewById(R.id.active_call_toggle_hold).isEnabled());

        click(activity, R.id.active_main_call_end);
        // An empty info string means the stack has released the call.
        assertEquals("", PJSIPWrapper.getCallInfo(callId));
        assertTrue(activity.isFinishing());
        // once destroyed, the screen no longer watches the group chats
        mScreen.destroy();
        assertTrue(shadowOf(mApp.getContentResolver()).getContentObservers(GroupChatNotification.CONTENT_URI).isEmpty());
    }

    @Test
    public void incomingCallOpensTheScreenAcceptWithVideoAnswersItAndRejectAnswers486() {
        // The caller address carries a display name, and the call offers video.
        CallActivity activity = ring("\"Bob\" <sip:bob@127.0.0.1>", true);
        int callId = activity.callFragment.getActiveCallId();
        // Accepting with video must both answer the call and turn on local video.
        click(activity, R.id.active_main_accept_video);
        assertTrue(PJSIPWrapper.getCallInfo(callId).contains("state=5"));
        assertTrue(PJSIPWrapper.getCallInfo(callId).contains("video=true"));
        assertTrue(activity.callFragment.getActiveCall().isVideoLocalEnable());
        click(activity, R.id.active_main_call_end);

        // A second ringing call on the same stack; ending it before it is answered rejects it with
        // status 486.
        CallActivity second = ring("sip:carol@127.0.0.1", false);
        click(second, R.id.active_main_call_end);
        assertEquals(486, lastEndStatus());
        assertTrue(second.isFinishing());
    }

    @Test
    public void muteSpeakerHoldAndDtmfReachTheAudioAndTheStack() {
        CallActivity activity = call("bob", false);
        int callId = activity.callFragment.getActiveCallId();
        PJSIPWrapper.remoteAnswer(callId);
        settle();
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);

        // The mute and speaker controls reach the platform AudioManager directly.
        click(activity, R.id.active_call_toggle_mic);
        assertTrue(audio.isMicrophoneMute());
        click(activity, R.id.active_call_toggle_speaker);
        assertTrue(audio.isSpeakerphoneOn());

        // Each hold press flips the stack's hold flag, and the control's selected state follows
        // it.
        click(activity, R.id.active_call_toggle_hold);
        assertTrue(PJSIPWrapper.getCallInfo(callId).contains("hold=true"));
        assertTrue(activity.findViewById(R.id.active_call_toggle_hold).isSelected());
        click(activity, R.id.active_call_toggle_hold);
        assertTrue(PJSIPWrapper.getCallInfo(callId).contains("hold=false"));

        // The dialpad opens first, so its keys can be found by label.
        click(activity, R.id.active_call_dialpad);
        clickText(activity.findViewById(R.id.calling_dialpad), "5");
        clickText(activity.findViewById(R.id.calling_dialpad), "#");
        settle();
        // Both keys arrive at the stack as one DTMF string, in the order pressed.
        assertTrue(PJSIPWrapper.getCallInfo(callId).contains("dtmf=5#"));
    }

    /**
     * Searches the whole request log, for requests that are not the last one sent.
     */
    private static boolean sent(String part) {
        for (String request : PJSIPWrapper.sentRequests()) {
            if (request.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** An outgoing call the far end answered. */
    private CallActivity connectedCall(String user) {
        CallActivity activity = call(user, false);
        PJSIPWrapper.remoteAnswer(activity.callFragment.getActiveCallId());
        settle();
        return activity;
    }

    /** Adds a second call through the add-call control; the picker hands over the chosen phone. */
    private int addCall(CallActivity activity, SipUri to) {
        // The picker's result is handed straight to onPhoneChosen. No fragment may remain on the
        // back stack after the choice.
        click(activity, R.id.calling_more_add_call);
        activity.onPhoneChosen(to, false, null);
        settle();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        // The new call becomes the active one; it is answered and its id returned.
        int callId = activity.callFragment.getActiveCallId();
        PJSIPWrapper.remoteAnswer(callId);
        settle();
        return callId;
    }

    @Test
    public void secondCallHoldsTheFirstSwitchesAndEndingOneKeepsTheOther() {
        CallActivity activity = connectedCall("bob");
        int first = activity.callFragment.getActiveCallId();
        int second = addCall(activity, new SipUri("carol"));
        // Adding the second call puts the first on hold.
        assertTrue(PJSIPWrapper.getCallInfo(first).contains("hold=true"));
        assertTrue(sent("INVITE sip:carol@127.0.0.1:5060"));
        assertTrue(activity.callFragment.getActiveCall().isConfirmed());

        // Tapping the panel of the other call swaps them: the first resumes, the second is held,
        // and the hold control shows the now active call.
        click(activity, R.id.second_call_info_panel);
        assertEquals(first, activity.callFragment.getActiveCallId());
        assertTrue(PJSIPWrapper.getCallInfo(first).contains("hold=false"));
        assertTrue(PJSIPWrapper.getCallInfo(second).contains("hold=true"));
        View hold = activity.findViewById(R.id.active_call_toggle_hold);
        assertFalse(hold.isSelected());
        click(activity, R.id.active_call_toggle_hold);
        assertTrue(PJSIPWrapper.getCallInfo(first).contains("hold=true"));
        assertTrue(hold.isSelected());
        click(activity, R.id.active_call_toggle_hold);
        assertFalse(hold.isSelected());

        // Ending the active first call makes the held second call active; the hold control shows
        // it held, and the screen stays open.
        click(activity, R.id.active_main_call_end);
        assertEquals("", PJSIPWrapper.getCallInfo(first));
        assertEquals(second, activity.callFragment.getActiveCallId());
        assertTrue(hold.isSelected());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void transferHoldsTheCallRefersItAndEndsItTwoSecondsLater() {
        CallActivity activity = connectedCall("bob");
        int callId = activity.callFragment.getActiveCallId();
        // The transfer holds the call, then a REFER sends bob to the chosen dave.
        activity.initTransferring(callId);
        settle();
        activity.onPhoneChosen(new SipUri("dave"), false, null);
        settle();
        assertTrue(sent("REFER sip:bob@127.0.0.1:5060 Refer-To: sip:dave@127.0.0.1"));
        assertTrue(PJSIPWrapper.getCallInfo(callId).contains("hold=true"));

        // idleFor moves the main looper's clock on by two seconds; only then does the screen end
        // the transferred call and close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        assertEquals("", PJSIPWrapper.getCallInfo(callId));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mergeCreatesTheGroupChatTransfersThePhoneCallAndMovesToTheGroupChatCall() throws Exception {
        // the peer's number is a local contact's plain phone, with no buddy login
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Contact 7's phone has the same digits as the first call's peer, 48600500400.
        ContentValues carol = new ContentValues();
        carol.put(Data.CONTACT_ID, 7);
        carol.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        carol.put(Data.DATA1, "+48 600 500 400");
        mApp.getContentResolver().insert(Data.CONTENT_URI, carol);
        CallActivity activity = connectedCall("48600500400");
        // The second call goes to the phone number 442071234567.
        int phoneCall = addCall(activity, new SipUri("442071234567", null, 0, null, true));
        // With two calls, pressing add-call again starts the merge. The loop waits up to 100 × 50
        // ms = 5 s, settling each time, because the server's replies come on other threads.
        click(activity, R.id.calling_more_add_call);
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            settle();
        }
        // The server gives the first group chat the id "1"; its members must include the first
        // peer's login.
        GroupChatEndpoints.GroupChat groupChat = GroupChatEndpoints.of(sServer).getGroupChat("1");
        assertEquals("alice", groupChat.owner);
        assertTrue(groupChat.members.toString().contains("\"login\":\"48600500400\""));
        // The phone call is referred to 888811, the same user the group chat call screen is opened
        // with below.
        assertTrue(sent("REFER sip:442071234567@127.0.0.1:5060 Refer-To: sip:888811@127.0.0.1"));
        // Exactly one stored event row of type 3 must have the group chat id as its number and the
        // chat's confId.
        Cursor stored = mApp.getContentResolver().query(EventsContract.DataColumns.CONTENT_URI, null,
                "type=3 AND number=? AND conf_id=?", new String[] {"1", groupChat.confId}, null);
        assertEquals(1, stored.getCount());
        stored.close();
        Intent next = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CallGroupChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("888811", next.getStringExtra(CallActivity.EXTRA_CALL_USER));
        // The phone call is released once it has been referred.
        assertEquals("", PJSIPWrapper.getCallInfo(phoneCall));
    }

    @Test
    public void chatFromACallOpensTheChatWithTheChosenAddress() {
        CallActivity activity = connectedCall("bob");
        // The chat control opens the picker; the chosen address opens the messages screen, and the
        // call screen stays open.
        click(activity, R.id.active_call_chat);
        activity.onPhoneChosen(new SipUri("bob"), false, null);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagesFragmentActivity.class.getName(), chat.getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPhoneCallHoldsTheSipCallUntilItEnds() {
        CallActivity activity = connectedCall("bob");
        int callId = activity.callFragment.getActiveCallId();
        TelephonyManager telephony = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone going off hook, announced by the phone state broadcast, puts the SIP call on
        // hold.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        settle();
        assertTrue(PJSIPWrapper.getCallInfo(callId).contains("hold=true"));

        // The phone going idle again resumes the SIP call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        settle();
        assertTrue(PJSIPWrapper.getCallInfo(callId).contains("hold=false"));
    }

    @Test
    public void pushCallIsTakenFromTheNotificationACancelEndsItAndDeclineAnswers486() {
        // A push call has call type 2, the caller and the header from the push, and no stack call
        // yet.
        Intent push = new Intent(mApp, CallActivity.class).putExtra(CallActivity.EXTRA_CALL_TYPE, 2)
                .putExtra(CallActivity.EXTRA_CALL_USER, "erin").putExtra(CallActivity.EXTRA_PUSH_EXTRA_HEADER, "parked-7");
        CallActivity activity = open(push);
        // The notification's accept action calls in with a Replaces header that carries the push's
        // header.
        activity.onNewIntent(new Intent(mApp, CallActivity.class).setAction("acceptCall"));
        settle();
        assertTrue(sent("INVITE sip:erin@127.0.0.1 Replaces: parked-7"));
        // The push-cancel broadcast ends the call and closes the screen.
        mApp.sendBroadcast(new Intent(CallActivity.ON_PUSH_CALL_CANCEL_FILTER));
        settle();
        assertTrue(activity.isFinishing());

        CallActivity incoming = ring("sip:frank@127.0.0.1", false);
        // The notification's decline action on a ringing call rejects it with 486.
        incoming.onNewIntent(new Intent(mApp, CallActivity.class).setAction("declineCall"));
        settle();
        assertEquals(486, lastEndStatus());
    }

    @Test
    public void videoTurnedOnAndOffMidCallReInvitesTheCall() {
        CallActivity activity = connectedCall("bob");
        // The request count before the toggles; each toggle must add exactly one request, two in
        // all.
        int sent = PJSIPWrapper.sentRequests().size();
        click(activity, R.id.active_call_toggle_video);
        assertTrue(activity.callFragment.getActiveCall().isVideoLocalEnable());
        click(activity, R.id.active_call_toggle_video);
        assertFalse(activity.callFragment.getActiveCall().isVideoLocalEnable());
        assertEquals(sent + 2, PJSIPWrapper.sentRequests().size());
    }

    @Test
    public void theFarEndEndingOneOfTwoCallsKeepsTheOtherAndEndingTheLastClosesTheScreen() {
        CallActivity activity = connectedCall("bob");
        int first = activity.callFragment.getActiveCallId();
        int second = addCall(activity, new SipUri("carol"));
        // The far end ending the first of two calls makes the second active and leaves the screen
        // open; ending the last one closes it.
        PJSIPWrapper.remoteHangUp(first);
        settle();
        assertFalse(activity.isFinishing());
        assertEquals(second, activity.callFragment.getActiveCallId());
        PJSIPWrapper.remoteHangUp(second);
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondIncomingCallFromTheSameAddressIsDeclinedAndACallWithoutTheStackIsRefused() throws Exception {
        CallActivity activity = ring("sip:bob@127.0.0.1", false);
        int first = activity.callFragment.getActiveCallId();
        // A second ring from the same address opens no new screen: its intent is handed to the
        // open screen, which rejects it with 486 and leaves the first call's state as it was.
        PJSIPWrapper.incomingCall("sip:bob@127.0.0.1", false);
        settle();
        activity.onNewIntent(shadowOf(mApp).getNextStartedActivity());
        settle();
        assertEquals(486, lastEndStatus());
        assertTrue(PJSIPWrapper.getCallInfo(first).contains("state=3"));

        // a call from a contacts row that is gone is refused
        CallActivity gone = open(new Intent(mApp, CallActivity.class).setDataAndType(
                ContentUris.withAppendedId(Data.CONTENT_URI, 99), "vnd.android.cursor.item/vnd.ne.jp.otech.sip.phone"));
        assertTrue(gone.isFinishing());

        // With the stack released there is no SIP stack to place the call, so the screen shows the
        // no-active-call toast and finishes.
        PJSIPManager.release();
        CallActivity refused = call("carol", false);
        assertEquals(mApp.getString(R.string.call_no_active_call), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
    }
}
