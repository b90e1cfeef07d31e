/*
 * Drives the in-call screen: it inflates one layout, caches its views in four small holder
 * classes, and redraws them when the call list, a call's state, the media session or the speaker
 * changes. Each button forwards its action to the hosting activity through the
 * ICallControllingEvents reference captured in onAttach, so that reference must be set before
 * onCreateView runs. The active call fills the main panel and buttons, while any other call in
 * getCallsMap() is drawn in the single second panel with either accept and reject buttons or a
 * switch action. Listeners are rebound on each call-list change so they hold the current call. A
 * digits-only dialpad can be toggled over the screen, and when it reports action 0 the last typed
 * digit is sent as DTMF.
 */
package unique.packagename.calling;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.voipswitch.settings.Settings;
import com.voipswitch.sip.ISipCall;
import com.voipswitch.sip.SipUri;

import java.util.Iterator;

import org.webrtc.RendererCommon;

import pub.devrel.easypermissions.EasyPermissions;

import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.dialer.widget.Dialpad;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.notification.CallNotificationBuilder;
import unique.packagename.util.VersionManager;

public class CallFragment extends CallBaseFragment {
	private static final String TAG = "CallFragment";

	/**
	 * Holder fields are filled once in onCreateView, and every update method writes through them,
	 * so no update may run before the view exists.
	 */
	private ViewCallPanel viewActivePanel = new ViewCallPanel();
	/**
	 * One panel serves all non-active calls, so when several exist, the last one drawn in
	 * onCallsMapChanged is the one left showing.
	 */
	private ViewCallPanel viewSecondPanel = new ViewCallPanel();
	private ViewMainButtons viewMainButtons = new ViewMainButtons();
	private ViewOperationsButtons viewOperationsButtons = new ViewOperationsButtons();
	private ViewBottomButtons viewBottomButtons = new ViewBottomButtons();
	private ICallControllingEvents mCallEvents;
	private Dialpad mDialpad;
	private DialpadListener mDialpadListener = new DialpadListener();

	/**
	 * Null until the full-screen button is first tapped; null is not SCALE_ASPECT_FILL, so the
	 * first tap switches to SCALE_ASPECT_FILL.
	 */
	private RendererCommon.ScalingType scalingType;

	/**
	 * Only viewSecondPanel fills switchBtn and the three accept/reject buttons; on viewActivePanel
	 * those fields stay null.
	 */
	class ViewCallPanel {
		private View panel;
		private TextView displayName;
		private ImageView avatar;
		private Chronometer callTime;
		private ImageView switchBtn;
		private ImageView acceptAudioBtn;
		private ImageView acceptVideoBtn;
		private ImageView rejectBtn;
	}

	class ViewMainButtons {
		public View panel;
		public ImageView acceptCall;
		public ImageView acceptVideo; // will be hidden for audio calls
		public ImageView endCall;
	}

	class ViewBottomButtons {
		public View panel;
		public ImageView chat;
		public ImageView dialpad;
		public ImageView addOrMergeCall;
		public ImageView transfer;
	}

	class ViewOperationsButtons {
		public View panel;
		public ImageView speaker;
		public ImageView mic;
		public ImageView hold;
		public ImageView video;
		public ImageView videoFullScreenChange;
		public ImageView videoChangeCamera;

		private SeekBar captureFormatSlider;
		private TextView captureFormatText;
	}

	/**
	 * With a null call no arguments are set, so onCreateView finds nothing under "call" and skips
	 * onCallAdded.
	 */
	public static CallFragment newInstance(ISipCall call) {
		CallFragment fragment = new CallFragment();

		if (call != null) {
			Bundle args = new Bundle();
			args.putParcelable("call", call);
			fragment.setArguments(args);
		}

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Precondition: the host activity must implement ICallControllingEvents, or this cast
		// throws ClassCastException. onAttach runs before onCreateView, which passes this
		// reference to CaptureQualityController.
		mCallEvents = (ICallControllingEvents) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View receiverView = inflater.inflate(R.layout.new_calling_active_call, container, false);

		viewActivePanel.panel = receiverView.findViewById(R.id.active_call_info_panel);
		viewActivePanel.avatar = (ImageView) receiverView.findViewById(R.id.active_call_avatar);
		viewActivePanel.displayName = (TextView) receiverView.findViewById(R.id.active_call_uri);
		viewActivePanel.callTime = (Chronometer) receiverView.findViewById(R.id.active_call_time);
		// Cleared so no stale time shows before updateCallStatus sets it.
		viewActivePanel.callTime.setText("");

		viewSecondPanel.panel = receiverView.findViewById(R.id.second_call_info_panel);
		viewSecondPanel.avatar = (ImageView) receiverView.findViewById(R.id.second_call_avatar);
		viewSecondPanel.displayName = (TextView) receiverView.findViewById(R.id.second_call_uri);
		viewSecondPanel.callTime = (Chronometer) receiverView.findViewById(R.id.second_call_time);
		viewSecondPanel.switchBtn = (ImageView) receiverView.findViewById(R.id.second_switch_btn);
		viewSecondPanel.acceptAudioBtn = (ImageView) receiverView.findViewById(R.id.second_call_audio_btn);
		viewSecondPanel.acceptVideoBtn = (ImageView) receiverView.findViewById(R.id.second_call_video_btn);
		viewSecondPanel.rejectBtn = (ImageView) receiverView.findViewById(R.id.second_call_end_btn);

		viewOperationsButtons.panel = receiverView.findViewById(R.id.active_call_operations_panel);
		viewOperationsButtons.speaker = (ImageView) receiverView.findViewById(R.id.active_call_toggle_speaker);
		viewOperationsButtons.mic = (ImageView) receiverView.findViewById(R.id.active_call_toggle_mic);
		viewOperationsButtons.hold = (ImageView) receiverView.findViewById(R.id.active_call_toggle_hold);
		// Starting state: hold enabled and video disabled until onCallsSessionChanged reports an
		// accepted session, and the full-screen and camera-switch buttons hidden until
		// onVideoSessionChanged reports video.
		viewOperationsButtons.hold.setEnabled(true);
		viewOperationsButtons.video = (ImageView) receiverView.findViewById(R.id.active_call_toggle_video);
		viewOperationsButtons.video.setEnabled(false);
		viewOperationsButtons.videoFullScreenChange = (ImageView) receiverView.findViewById(R.id.video_full_screen);
		viewOperationsButtons.videoFullScreenChange.setVisibility(View.GONE);
		viewOperationsButtons.videoChangeCamera = (ImageView) receiverView.findViewById(R.id.video_change_camera);
		viewOperationsButtons.videoChangeCamera.setVisibility(View.GONE);

		viewBottomButtons.panel = receiverView.findViewById(R.id.active_call_bottom_panel);
		viewBottomButtons.chat = (ImageView) receiverView.findViewById(R.id.active_call_chat);
		viewBottomButtons.dialpad = (ImageView) receiverView.findViewById(R.id.active_call_dialpad);
		viewBottomButtons.addOrMergeCall = (ImageView) receiverView.findViewById(R.id.calling_more_add_call);
		viewBottomButtons.transfer = (ImageView) receiverView.findViewById(R.id.calling_more_transfer);
		// Transfer stays GONE in this class; its listener and enabled state are still updated, but
		// the user cannot see it.
		viewBottomButtons.transfer.setVisibility(View.GONE);

		viewMainButtons.panel = receiverView.findViewById(R.id.calling_main_buttons_panel);
		viewMainButtons.acceptCall = (ImageView) receiverView.findViewById(R.id.active_main_accept_call);
		viewMainButtons.acceptVideo = (ImageView) receiverView.findViewById(R.id.active_main_accept_video);
		viewMainButtons.endCall = (ImageView) receiverView.findViewById(R.id.active_main_call_end);

		mDialpad = (Dialpad) receiverView.findViewById(R.id.calling_dialpad);
		// The calling dialpad accepts digits only; its events arrive in mDialpadListener.
		mDialpad.setOnlyDigits(true);
		mDialpad.setListener(mDialpadListener);
		mDialpad.setUpCallingDialpad();

		viewOperationsButtons.captureFormatSlider = (SeekBar) receiverView.findViewById(R.id.capture_format_slider_call);
		viewOperationsButtons.captureFormatText = (TextView) receiverView.findViewById(R.id.capture_format_text_call);
		// This relies on mCallEvents already being set by onAttach; otherwise the controller would
		// get null.
		viewOperationsButtons.captureFormatSlider.setOnSeekBarChangeListener(new CaptureQualityController(viewOperationsButtons.captureFormatText,
				mCallEvents));

		// Kept after all view lookups, because the call update methods dereference the holder
		// fields.
		if (getArguments() != null) {
			ISipCall call = (ISipCall) getArguments().getParcelable("call");
			if (call != null) {
				onCallAdded(call);
			}
		}

		return receiverView;
	}

	private void hideButtonsOnGreetings(ISipCall activeCall) {
		SipUri uri = activeCall.getUri();
		// For user "750" or users starting with "950msg", video is hidden and chat is disabled; for
		// any other user the video button is shown again.
		// getUser() must not return null here.
		if (uri.getUser().equals(VersionManager.PREFIX_GREETINGS) || uri.getUser().startsWith(VersionManager.PREFIX_VOICEMAIL)) {
			viewOperationsButtons.video.setVisibility(View.INVISIBLE);
			viewBottomButtons.chat.setEnabled(false);
		} else {
			viewOperationsButtons.video.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebinds every button to the given call. onCallsMapChanged calls this on each change, so the
	 * anonymous listeners hold the current active call and not an earlier one. It also syncs the
	 * speaker's selected state from the activity.
	 */
	private void updateActiveCall(final ISipCall call) {
		viewMainButtons.endCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endCall(call);
			}
		});
		viewMainButtons.acceptCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptCall(call, false);
			}
		});
		viewMainButtons.acceptVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptCall(call, true);
			}
		});

		viewOperationsButtons.speaker.setSelected(mCallEvents.isSpeakerOn());
		viewOperationsButtons.speaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallEvents.changeSpeaker();
			}
		});

		viewOperationsButtons.mic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the mute, then updateMicButton reads the state back, so the icon shows
				// what the activity reports rather than an assumed value.
				mCallEvents.setMicrophoneMute(!mCallEvents.isMicrophoneMute());
				updateMicButton(call);
			}
		});

		viewOperationsButtons.hold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected state follows the value onCallInitHold returns instead of being
				// flipped locally.
				boolean isHeld = mCallEvents.onCallInitHold();
				viewOperationsButtons.hold.setSelected(isHeld);
			}
		});

		viewOperationsButtons.video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] perms = { Manifest.permission.CAMERA };
				if (EasyPermissions.hasPermissions(getContext(), perms)) {
					// The button's selected state doubles as the video on/off flag. For example,
					// when it is unselected, enable is true, so video is requested and the button
					// becomes selected.
					boolean enable = !viewOperationsButtons.video.isSelected();

					mCallEvents.initEnableVideo(enable);
					viewOperationsButtons.video.setSelected(enable);
				} else
					EasyPermissions.requestPermissions(getActivity(), "We required Camera permission.", 99, perms);
			}
		});

		viewOperationsButtons.videoChangeCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallEvents.onCameraSwitch();
			}
		});

		viewOperationsButtons.videoFullScreenChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle between FIT and FILL. For example, in FILL a tap shows the full-screen
				// icon and sets FIT; a tap in FIT or null shows the return icon and sets FILL. The
				// new type is then passed to the activity.
				if(scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL){
					viewOperationsButtons.videoFullScreenChange.setBackgroundResource(R.drawable.ic_action_full_screen);
					scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
				} else {
					viewOperationsButtons.videoFullScreenChange.setBackgroundResource(R.drawable.ic_action_return_from_full_screen);
					scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
				}
				mCallEvents.onVideoScalingSwitch(scalingType);
			}
		});

		viewBottomButtons.addOrMergeCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button reads the map size at click time. With two calls it merges them; with
				// one it starts adding another.
				if (getCallsMap().size() > 1) {
					mCallEvents.mergeCalls();
				} else {
					mCallEvents.addCall();
				}
			}
		});

		viewBottomButtons.transfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses getActiveCallId() at click time, not the call captured when the listener
				// was bound.
				mCallEvents.initTransferring(getActiveCallId());
			}
		});

		viewBottomButtons.chat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallEvents.openChat();
			}
		});

		viewBottomButtons.dialpad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialpad(true);
			}
		});
	}

	/**
	 * Accepts the given call, optionally with video, and disables the accept
	 * buttons.
	 * 
	 * @param call
	 * @param withVideo
	 */
	public void acceptCall(ISipCall call, boolean withVideo) {
		// Both accept buttons are disabled before the activity is told, and nothing in this class
		// enables them again.
		viewMainButtons.acceptCall.setEnabled(false);
		viewMainButtons.acceptVideo.setEnabled(false);

		mCallEvents.onCallAccept(call.getId(), withVideo);
	}

	public void endCall(ISipCall call) {
		mCallEvents.onCallHangUp(call.getId());
	}

	/**
	 * A null call is shown as muted; otherwise the activity's mute state is shown.
	 */
	private void updateMicButton(ISipCall call) {
		boolean muted;
		if (call != null) {
			muted = mCallEvents.isMicrophoneMute();
		} else {
			muted = true;
		}
		viewOperationsButtons.mic.setSelected(muted);
	}

	private void updateChatButton(ISipCall call) {
		if (call.isConfirmed()) {
			viewBottomButtons.chat.setEnabled(true);
		} else {
			viewBottomButtons.chat.setEnabled(false);
		}
	}

	/**
	 * The dialpad can be opened only once the call is confirmed, which is when DTMF digits are
	 * sent.
	 */
	private void updateDialpadButton(ISipCall call) {
		viewBottomButtons.dialpad.setEnabled(call.isConfirmed());
	}

	/**
	 * End stays visible in both branches. Accept shows only for a call that is neither confirmed
	 * nor outgoing, and accept-video shows only if that call requested video. For example, an
	 * unconfirmed incoming video call shows all three buttons.
	 */
	private void updateMainActionButton(ISipCall call) {
		if (call.isConfirmed() || call.isOutgoingCall()) {
			viewMainButtons.endCall.setVisibility(View.VISIBLE);
			viewMainButtons.acceptCall.setVisibility(View.GONE);
			viewMainButtons.acceptVideo.setVisibility(View.GONE);
		} else {
			viewMainButtons.endCall.setVisibility(View.VISIBLE);
			viewMainButtons.acceptCall.setVisibility(View.VISIBLE);
			if (call.isVideoRequested()) {
				viewMainButtons.acceptVideo.setVisibility(View.VISIBLE);
			} else {
				viewMainButtons.acceptVideo.setVisibility(View.GONE);
			}

		}

	}

	/**
	 * An incoming call that is unconfirmed and not ended hides the operation and bottom panels
	 * with INVISIBLE, which keeps their layout space. Any other call hides both accept buttons and
	 * shows all three panels again.
	 */
	private void showAnswerCallButtonsIfIncomingCall(ISipCall call) {
		if (call.isIncomingCall() && !call.isConfirmed() && !call.isEnded()) {
			viewBottomButtons.panel.setVisibility(View.INVISIBLE);
			viewOperationsButtons.panel.setVisibility(View.INVISIBLE);
			updateMainActionButton(call);

		} else {
			viewMainButtons.acceptCall.setVisibility(View.GONE);
			viewMainButtons.acceptVideo.setVisibility(View.GONE);

			viewOperationsButtons.panel.setVisibility(View.VISIBLE);
			viewMainButtons.panel.setVisibility(View.VISIBLE);
			viewBottomButtons.panel.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void onCallsMapChanged() {
		// With no active call, nothing is redrawn.
		ISipCall activeCall = getActiveCall();
		if (activeCall != null) {
			updateActiveCall(activeCall);

			// The call notification is rebuilt for the active call on every call-list change.
			new CallNotificationBuilder().show(getActivity(), activeCall);
			updateDisplayName(activeCall, viewActivePanel.displayName, true);
			updateAvatar(activeCall, viewActivePanel.avatar);
			updateCallStatus(activeCall, viewActivePanel.callTime);


			// With more than one call, each non-active call is drawn into the shared second panel;
			// with only one, the panel is hidden.
			if (getCallsMap().size() > 1) {
				for (final ISipCall call : getCallsMap().values()) {
					if (call.getId() != activeCall.getId()) {
						initSecondCallViews(call);
						updateSecondCallState(call);
						updateCallStatus(call, viewSecondPanel.callTime);
					}
				}
			} else {
				viewSecondPanel.panel.setVisibility(View.GONE);
			}

			// Order matters here: hideButtonsOnGreetings runs after updateChatButton, so its chat
			// disable wins. showAnswerCallButtonsIfIncomingCall runs last, so its visibility
			// choice overrides updateMainActionButton.
			updateHoldButton(activeCall);
			updateMicButton(activeCall);
			updateChatButton(activeCall);
			updateDialpadButton(activeCall);
			hideButtonsOnGreetings(activeCall);
			updateMainActionButton(activeCall);
			updateAddCallOption(activeCall, getCallsMap().size() > 1);
			updateTransferCallOption(activeCall);
			showAnswerCallButtonsIfIncomingCall(activeCall);
		}

	}

	private void updateHoldButton(ISipCall activeCall) {
		viewOperationsButtons.hold.setSelected(activeCall.isLocalHeld());
	}

	/**
	 * An id that is not in the map is ignored. Otherwise the new state is stored on the call
	 * before any view reads it, then either the active-call controls or the second panel are
	 * redrawn.
	 */
	@Override
	public void onCallStateChanged(int id, int state) {
		ISipCall call = getCallsMap().get(id);
		if (call != null) {
			call.setState(state);
			if (id == getActiveCallId()) {

				updateMainActionButton(call);
				updateDialpadButton(call);
				updateAddCallOption(call, getCallsMap().size() > 1);
				updateTransferCallOption(call);
				updateChatButton(call);
				showAnswerCallButtonsIfIncomingCall(call);
				// Only the exact state value 5 enables hold here; other states leave hold as it
				// was.
				if (state == 5) {
					viewOperationsButtons.hold.setEnabled(true);
				}
				updateCallStatus(call, viewActivePanel.callTime);
				// The second panel can be tapped once the active call is ended or confirmed.
				viewSecondPanel.panel.setClickable(call.isEnded() || call.isConfirmed());
			} else {
				updateSecondCallState(call);
				updateCallStatus(call, viewSecondPanel.callTime);
				// A state change on the other call makes the panel tappable only while that call
				// is confirmed.
				viewSecondPanel.panel.setClickable(call.isConfirmed());
			}

		}

	}

	@Override
	public void onCallRemoved(ISipCall call) {
		super.onCallRemoved(call);
	}

	/**
	 * Cases: confirmed with several calls shows the merge icon and enables it; confirmed alone
	 * shows the add icon and enables it; unconfirmed disables it and leaves the icon unchanged.
	 */
	private void updateAddCallOption(ISipCall call, boolean hasMultipleCalls) {
		if (call.isConfirmed()) {
			if (hasMultipleCalls) {
				viewBottomButtons.addOrMergeCall.setImageResource(R.drawable.ic_calling_merge_call_active);
				viewBottomButtons.addOrMergeCall.setEnabled(true);
			} else {
				viewBottomButtons.addOrMergeCall.setImageResource(R.drawable.button_calling_add_call);
				viewBottomButtons.addOrMergeCall.setEnabled(true);
			}
		} else {
			viewBottomButtons.addOrMergeCall.setEnabled(false);
		}
	}

	private void updateTransferCallOption(ISipCall call) {
		if (call.isConfirmed()) {
			viewBottomButtons.transfer.setEnabled(true);
		} else {
			viewBottomButtons.transfer.setEnabled(false);
		}
	}

	/**
	 * Shows the panel and binds accept-audio, accept-video and reject to this call's id.
	 * updateSecondCallState decides which of these buttons are visible.
	 */
	private void initSecondCallViews(final ISipCall second) {
		viewSecondPanel.panel.setVisibility(View.VISIBLE);
		updateDisplayName(second, viewSecondPanel.displayName, false);
		updateAvatar(second, viewSecondPanel.avatar);

		viewSecondPanel.acceptAudioBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallEvents.onCallAccept(second.getId(), false);
			}
		});

		viewSecondPanel.acceptVideoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallEvents.onCallAccept(second.getId(), true);
			}
		});

		viewSecondPanel.rejectBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallEvents.onCallHangUp(second.getId());
			}
		});

	}

	/**
	 * Three cases: an incoming ringing call shows accept-audio and reject with no panel click; the
	 * state-6 case hides the panel; anything else shows only the switch button and makes the whole
	 * panel a switch action.
	 */
	private void updateSecondCallState(ISipCall second) {
		if (second.isIncomingCall() && second.isRinging()) {
			viewSecondPanel.acceptAudioBtn.setVisibility(View.VISIBLE);
			viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);
			viewSecondPanel.rejectBtn.setVisibility(View.VISIBLE);
			viewSecondPanel.switchBtn.setVisibility(View.GONE);
			viewSecondPanel.panel.setOnClickListener(null);

		} else if (second.getState() == 6 && second.getId() != getActiveCallId()) {
			// Reached only when the call is not an incoming ringing call, its state is 6 and it is
			// not the active call; the panel is hidden and its buttons are left as they were.
			viewSecondPanel.panel.setVisibility(View.GONE);
		} else {
			viewSecondPanel.acceptAudioBtn.setVisibility(View.GONE);
			viewSecondPanel.acceptVideoBtn.setVisibility(View.GONE);
			viewSecondPanel.rejectBtn.setVisibility(View.GONE);
			viewSecondPanel.switchBtn.setVisibility(View.VISIBLE);
			viewSecondPanel.panel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// drop ended calls before switching
					Iterator<ISipCall> iterator = getCallsMap().values().iterator();
					while (iterator.hasNext()) {
						ISipCall call = iterator.next();
						if (call.isEnded()) {
							iterator.remove();
						}
					}
					// Ended calls are removed from the map returned by getCallsMap() through the
					// values iterator, which avoids a ConcurrentModificationException. The
					// activity then swaps the active call.
					mCallEvents.switchCall();
				}
			});

		}
	}

	/**
	 * Visibility is the only record of whether the dialpad is open; dialpad() reads it to decide
	 * which way to toggle.
	 */
	public boolean isDialpadVisible() {
		return mDialpad.getVisibility() == View.VISIBLE;
	}

	/**
	 * Does nothing if the dialpad is already open. Vibration and key tones are read from settings
	 * on every show, so a settings change takes effect the next time it opens.
	 */
	public void showDialpad(boolean withAnimation) {
		if (!isDialpadVisible()) {
			mDialpad.setVisibility(View.VISIBLE);
			if (withAnimation) {
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.dialpad_animation2);
				mDialpad.startAnimation(anim);
			}
			Settings settings = VippieApplication.getSettings();
			mDialpad.setVibration(settings.isButtonsVibrationEnabled());
			mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The capture controls are hidden on every start; only onCallsSessionChanged or
		// onVideoSessionChanged show them again.
		viewOperationsButtons.captureFormatText.setVisibility(View.GONE);
		viewOperationsButtons.captureFormatSlider.setVisibility(View.GONE);
	}

	public void hideDialpad(boolean withAnimation) {
		if (isDialpadVisible()) {
			// Feedback is silenced first so hidden keys give no sound or vibration.
			mDialpad.setVibration(false);
			mDialpad.setSounds(false);
			if (withAnimation) {
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.dialpad_animation);
				mDialpad.startAnimation(anim);
			}

			// GONE is set right after the animation starts, in the same call.
			mDialpad.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles visibility. The dialpad button passes true for animation; the dialpad's own hide
	 * request passes false.
	 */
	private void dialpad(boolean withAnimation) {
		if (isDialpadVisible()) {
			hideDialpad(withAnimation);
		} else {
			showDialpad(withAnimation);
		}
	}

	/**
	 * Only hiding and number changes are handled; the other callbacks do nothing on the calling
	 * screen.
	 */
	class DialpadListener implements Dialpad.DialpadListener {
		@Override
		public void onHideDialpad() {
			dialpad(false);
		}

		@Override
		public void onNumberChanged(String number, int action) {
			// Only action 0 sends anything. It takes the final character of the whole number, so
			// each new entry sends one DTMF digit.
			switch (action) {
			case 0:
				// send the last entered digit as DTMF
				char c = number.charAt(number.length() - 1);

				mCallEvents.sendDTMF(String.valueOf(c));
				break;
			}
		}

		@Override
		public void onKeyPressed(int type) {
		}

		@Override
		public void onVoiceMail() {
		}

		@Override
		public void isVippieNumber(boolean isVippie) {
		}

		@Override
		public void onRateResult(ICheckRateHandler.RateInfo rateInfo) {
		}

	}

	/**
	 * The base class handles the session change first. If accepted, the video button is enabled
	 * unless the active call's URI is external, hold is enabled either way, and the capture
	 * controls follow isVideoLocalEnable.
	 */
	@Override
	public void onCallsSessionChanged(boolean accepted, int callId, boolean hold) {
		super.onCallsSessionChanged(accepted, callId, hold);

		if (accepted) {
			if (getActiveCall().getUri().isExternal()) {
				viewOperationsButtons.video.setEnabled(false);
				viewOperationsButtons.hold.setEnabled(true);
			} else {
				viewOperationsButtons.hold.setEnabled(true);
				viewOperationsButtons.video.setEnabled(true);
			}
			if (getActiveCall().isVideoLocalEnable()){
				viewOperationsButtons.captureFormatText.setVisibility(View.VISIBLE);
				viewOperationsButtons.captureFormatSlider.setVisibility(View.VISIBLE);
			} else {
				viewOperationsButtons.captureFormatText.setVisibility(View.GONE);
				viewOperationsButtons.captureFormatSlider.setVisibility(View.GONE);
			}

		} else {
			// A non-accepted change disables hold and video only when it concerns the active call.
			// The capture controls still follow the active call, and are hidden if there is none.
			if (callId == getActiveCallId()) {
				viewOperationsButtons.hold.setEnabled(false);
				viewOperationsButtons.video.setEnabled(false);
			}
			boolean videoLocalEnable = getActiveCall() != null ? getActiveCall().isVideoLocalEnable() : false;
			if (videoLocalEnable){
				viewOperationsButtons.captureFormatText.setVisibility(View.VISIBLE);
				viewOperationsButtons.captureFormatSlider.setVisibility(View.VISIBLE);
			} else {
				viewOperationsButtons.captureFormatText.setVisibility(View.GONE);
				viewOperationsButtons.captureFormatSlider.setVisibility(View.GONE);
			}
		}


	}

	@Override
	public void onVideoSessionChanged(boolean hasVideo, boolean videoRemote) {

		// With video, the button is selected and the camera switch, full-screen and capture
		// controls are all shown.
		if (hasVideo) {
			viewOperationsButtons.video.setSelected(true);
			viewOperationsButtons.videoChangeCamera.setVisibility(View.VISIBLE);
			viewOperationsButtons.videoFullScreenChange.setVisibility(View.VISIBLE);
			viewOperationsButtons.captureFormatText.setVisibility(View.VISIBLE);
			viewOperationsButtons.captureFormatSlider.setVisibility(View.VISIBLE);
		} else {
			viewOperationsButtons.video.setSelected(false);
			viewOperationsButtons.videoChangeCamera.setVisibility(View.GONE);
			// Without video, the full-screen button stays only when videoRemote is true. The
			// camera switch and capture controls are always hidden.
			if (videoRemote) {
				viewOperationsButtons.videoFullScreenChange.setVisibility(View.VISIBLE);
			} else {
				viewOperationsButtons.videoFullScreenChange.setVisibility(View.GONE);
			}
			viewOperationsButtons.captureFormatText.setVisibility(View.GONE);
			viewOperationsButtons.captureFormatSlider.setVisibility(View.GONE);
		}

	}

	@Override
	public void onSpeakerChanged(boolean isOn) {
		// The selected state tracks the speaker state that the activity reports.
		viewOperationsButtons.speaker.setSelected(isOn);
	}

}
