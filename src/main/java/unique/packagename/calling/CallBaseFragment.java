package unique.packagename.calling;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.voipswitch.sip.ISipCall;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unique.packagename.R;

/**
 * The call screen's part that keeps the calls (by call id) and which of them is the active one,
 * and draws a call's name, avatar and call time. Every change of the calls, or of the active
 * call, ends in onCallsMapChanged.
 */
public abstract class CallBaseFragment extends Fragment {

    private final Map<Integer, ISipCall> mCalls = new LinkedHashMap<>();
    /** When each call was first seen confirmed (elapsed realtime), the base of its call time. */
    private final Map<ISipCall, Long> mConfirmedAt = new IdentityHashMap<>();
    private int mActiveCallId = -1;

    public abstract void onCallsMapChanged();

    public abstract void onCallStateChanged(int callId, int state);

    public abstract void onVideoSessionChanged(boolean videoLocal, boolean videoRemote);

    public abstract void onSpeakerChanged(boolean isOn);

    public Map<Integer, ISipCall> getCallsMap() {
        return mCalls;
    }

    /** The active call, or null when there is none. */
    public ISipCall getActiveCall() {
        return mCalls.get(mActiveCallId);
    }

    public int getActiveCallId() {
        return mActiveCallId;
    }

    /**
     * Adds (or replaces) the call. It becomes the active call unless it is an incoming call that
     * rings beside a call already active. A null call (one that was refused) changes nothing.
     */
    public void onCallAdded(ISipCall call) {
        if (call == null) {
            return;
        }
        ISipCall active = getActiveCall();
        mCalls.put(call.getId(), call);
        if (active == null || active.getId() == call.getId() || !call.isIncomingCall()) {
            mActiveCallId = call.getId();
        }
        onCallsMapChanged();
    }

    /** Drops the call; when it was the active one, the first call left becomes active. */
    public void onCallRemoved(ISipCall call) {
        for (Iterator<ISipCall> kept = mCalls.values().iterator(); kept.hasNext(); ) {
            ISipCall next = kept.next();
            if (next == call || next.getId() == call.getId()) {
                kept.remove();
            }
        }
        mConfirmedAt.remove(call);
        if (!mCalls.containsKey(mActiveCallId)) {
            mActiveCallId = mCalls.isEmpty() ? -1 : mCalls.keySet().iterator().next();
        }
        onCallsMapChanged();
    }

    /** The stack gave the call a new id (an outgoing call gets its id once it is placed). */
    public void onCallRelocated(int oldCallId, int newCallId) {
        ISipCall call = mCalls.remove(oldCallId);
        if (call != null) {
            mCalls.put(newCallId, call);
        }
        if (mActiveCallId == oldCallId) {
            mActiveCallId = newCallId;
        }
        onCallsMapChanged();
    }

    /** A call whose session became active is the active call (on hold or not), drawn anew. */
    public void onCallsSessionChanged(boolean accepted, int callId, boolean hold) {
        if (accepted && mCalls.containsKey(callId)) {
            mActiveCallId = callId;
            onCallsMapChanged();
        }
    }

    /** The contact's name, else the address' display name, else its user. */
    public static String getDisplayName(ISipCall call) {
        String name = call.getContact() != null ? call.getContact().getDisplayName() : null;
        if (TextUtils.isEmpty(name)) {
            name = call.getUri().getDisplayName();
        }
        return TextUtils.isEmpty(name) ? call.getUri().getUser() : name;
    }

    /** The text of the call's state: ended, in call, incoming or calling. */
    public static int getCallStatusText(ISipCall call) {
        return call.isEnded() ? R.string.call_status_ended : call.isConfirmed() ? R.string.call_status_active
                : call.isIncomingCall() ? R.string.call_status_incoming : R.string.call_status_calling;
    }

    /** The active call's name scrolls when it does not fit. */
    public void updateDisplayName(ISipCall call, TextView view, boolean isActiveCall) {
        view.setText(getDisplayName(call));
        view.setSelected(isActiveCall);
    }

    /** A phone (external) number and an app user have avatars of their own. */
    public void updateAvatar(ISipCall call, ImageView view) {
        view.setImageResource(call.getUri().isExternal() ? R.drawable.avatar_phone : R.drawable.avatar_user);
    }

    /** A confirmed call counts its time from when it was confirmed; any other shows its state. */
    public void updateCallStatus(ISipCall call, Chronometer view) {
        if (call.isConfirmed() && !call.isEnded()) {
            Long since = mConfirmedAt.get(call);
            if (since == null) {
                since = SystemClock.elapsedRealtime();
                mConfirmedAt.put(call, since);
            }
            view.setBase(since);
            view.start();
        } else {
            view.stop();
            view.setText(getCallStatusText(call));
        }
    }
}
