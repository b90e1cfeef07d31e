/*
 * Runs phone-number sign-up and login against the registration web service in two steps, reporting
 * every outcome to an ISignUpByNumberStateProvider. Step one posts the number and gets back either
 * a short numeric status or a JSON body with login and password. Status codes are saved per
 * prepared number in private SharedPreferences, and the next registerStepOne reads them to decide
 * whether to send again, show an error or resume SMS polling. SMS polling and the step-two request
 * are queued as messages on mHandler, and each network call runs on its own new thread. open()
 * must be called first, because it sets the preferences, editor and device id that most other
 * methods use.
 */
package unique.packagename.registration.signup.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.voipswitch.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.http.FastPostHttpUserAuth;
import unique.packagename.registration.RegistrationUtils;
import unique.packagename.registration.signup.data.RegistrationNumber;
import unique.packagename.util.StringUtils;

/**
 * This class handle registration task and notifies an
 * ISignUpByNumberStateProvider, in order to do actions on several states.
 */
public class SignUpByNumberHandler {

	private static final String REGISTRATION_CURRENT_NUMBER = "registration_current_number";

	/**
	 * Upper bound, in milliseconds, on the summed delays of queued SMS checks;
	 * isSmsCheckHandlerStillAlive compares mHandlerAliveTime with it before each new check is
	 * queued.
	 */
	private static final int SMS_STATE_CHECKER_ALIVE_TIME = 120 * 1000;
	/**
	 * Values sent as the "code" parameter of step one; registerStepOne treats the callback value
	 * specially when a state is already saved, and sendLoginRequest always sends
	 * REGISTRATION_LOGIN_NUMBER.
	 */
	public static final String REGISTRATION_CREATE_CODE_SMS = "-1";
	public static final String REGISTRATION_CREATE_CODE_CALLBACK = "-2";
	public static final String REGISTRATION_CREATE_EMAIL = "-3";
	public static final String REGISTRATION_LOGIN_CODE = "0";
	public static final String REGISTRATION_LOGIN_NUMBER = "-4";
	/**
	 * Endpoint paths passed to createUri; update-phone requests go to WS_UPDATE_PHONE_LINK through
	 * the user-auth HTTP client.
	 */
	private static final String WS_UPDATE_PHONE_LINK = "/spn.ashx";
	private static final String WS_CREATE_LINK = "/register.ashx";
	private static final String WS_NEVER_GOT_LINK = "/nc.ashx";

	private static final String REGISTRATION_SHARED_PREFERENCES = "registration_prefs_vippie";
	/**
	 * Server status codes; step-one codes are stored as strings per number and read back by
	 * registerStepOne, while ACTIVE is only written locally after an account is found or
	 * activated.
	 */
	private static final int REGISTRATION_NUMBER_STATE_ACTIVE = 1100;
	private static final int REGISTRATION_NUMBER_STATE_CALLBACK = 202;
	private static final int REGISTRATION_NUMBER_STATE_SENT = 201;
	private static final int REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER = 422;
	private static final int REGISTRATION_NUMBER_STATE_WRONG_NUMBER = 421;
	private static final int REGISTRATION_NUMBER_STATE_SERVER_ERROR = 414;
	private static final int REGISTRATION_NUMBER_STATE_TOO_MANY_SMS = 403;
	private static final int REGISTRATION_NUMBER_STATE_TOO_MANY_AUTHORISATIONS = 412;
	private static final int REGISTRATION_NUMBER_STATE_WRONG_AUTHORISATION_CODE = 405;
	private static final int UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED = 441;
	private static final int UPDATE_PHONE_NUMBER_ALREADY_EXIST = 436;

	/**
	 * Default that getNumberState returns for a number with nothing saved; it still parses as an
	 * int, so wasSmsSent gets -1 rather than an exception.
	 */
	private static final String REGISTRATION_NUMBER_STATE_NONE = "-1";
	private static final int REGISTRATION_NO_ACCOUNT = 427;

	private static final String JSON_RESPONSE_LOGIN = "l";
	private static final String JSON_RESPONSE_PASSWORD = "p";

	private static final int REGISTRATION_HANDLER_MSG_CHECK_SMS = 1;

	/**
	 * Last delay handed out by getProperSmsDelay; it starts at 1000 ms and climbs to 10000 ms.
	 */
	private int mHandlerLastDelay = 1 * 1000;
	/**
	 * Sum of all delays queued since the last resetHandler; checkSmsState adds to it.
	 */
	private int mHandlerAliveTime = 0;

	private Context mContext;
	private SharedPreferences mPreferences;
	private SharedPreferences.Editor mEditor;

	/**
	 * Set by open() and read by the background threads that build request parameters.
	 */
	String mDeviceId;

	private ISignUpByNumberStateProvider stateProvider;
	/**
	 * Number and code of the latest registerStepOne call; handleCheckSmsState builds every SMS
	 * check callback from these, including checks started by a sendLoginRequest response.
	 */
	private String mCode;
	RegistrationNumber mRegistrationNumber;

	public SignUpByNumberHandler(Context context) {
		mContext = context;
		// A no-op provider, so callbacks can be fired without null checks until setStateProvider
		// is called.
		stateProvider = getEmptyStateProvider();
	}

	public SignUpByNumberHandler(Context context,
			ISignUpByNumberStateProvider stateProvider) {
		mContext = context;
		this.stateProvider = stateProvider;
	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates this
	 * object, so messages are handled on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case REGISTRATION_HANDLER_MSG_CHECK_SMS:
				final IRegistrationSmsStateChecker callback = (IRegistrationSmsStateChecker) msg.obj;
				final RegistrationSmsStateChecker checker = new RegistrationSmsStateChecker(
						callback);
				// The check runs on a new thread so the looper thread is not blocked; its result
				// comes back through the callback built by prepareSmsCheckerProvider.
				new Thread(() ->  checker.check(mDeviceId)).start();
				break;

			// Step-two request, queued by sendRegisterStepTwoRequest with the number, code and
			// update flag in the message Bundle.
			case 2:
				final Bundle data = msg.getData();
				final RegistrationNumber registrationNumber = data
						.getParcelable("registerNumber");
				final String activationCode = data.getString("code");
				final boolean isUpdatePhone = data.getBoolean("isUpdatePhone");

				new Thread(new Runnable() {

					@Override
					public void run() {

						// The password is made here, sent as "p", and passed to the provider as
						// the account password if the reply is a login.
						String password = RegistrationUtils.generatePass();
						List<NameValuePair> parameters = createRegistrationStepTwoParameters(
								password, mDeviceId, registrationNumber,
								activationCode);

						Log.d("SignUpByNumberHandler step 2");

						String url;
						String response;
						FastPostHttp fastPostHttp;

						if (isUpdatePhone) {
							fastPostHttp = new FastPostHttpUserAuth();
							url = VippieApplication.getWAServersProvider()
									.createUri(WS_UPDATE_PHONE_LINK);
						} else {
							fastPostHttp = new FastPostHttp();
							url = VippieApplication.getWAServersProvider()
									.createUri(WS_CREATE_LINK);
						}
						try {
							response = fastPostHttp.request(parameters, url);
							Log.d("response: " + response);
							if (StringUtils.isNullOrEmpty(response)) {
								// An empty or failed reply becomes "001", which is three
								// characters and not "200", so it reaches
								// handleFinalizeResponseAsCode, parses to 1 and gives
								// onAccountActivationError followed by onConnectionError.
								response = handleResponseAsError();
							}
						} catch (Exception e) {
							Log.e("Error sending registration set one request ", e); //$NON-NLS-1$
							response = handleResponseAsError();
						}

						// Seven or more characters are treated as the new login; "200" after
						// trimming (for example " 200 ") means success with stored credentials;
						// anything else, such as "405", is a status code.
						if (response.length() >= 7) {
							handleFinalizeResponseAsSucces(password, response,
									registrationNumber);
						} else if ("200".equals(response.trim())) {
							handleRegisterNewNumberAsSuccess(registrationNumber);

						} else {
							handleFinalizeResponseAsCode(response);
						}

					}

				}).start();

				break;

			}

		};

	};

	/**
	 * Checked before time is added, so the last check queued may push the total past the limit; no
	 * check is queued after that.
	 */
	private boolean isSmsCheckHandlerStillAlive() {
		return mHandlerAliveTime <= SMS_STATE_CHECKER_ALIVE_TIME;
	}

	/**
	 * Removes only pending SMS checks; a queued step-two message (what 2) stays.
	 */
	private void resetHandler() {
		mHandler.removeMessages(REGISTRATION_HANDLER_MSG_CHECK_SMS);
		mHandlerAliveTime = 0;
		mHandlerLastDelay = 1 * 1000;
	}

	private void resetSmsDelay() {
		mHandlerLastDelay = 1 * 1000;
	}

	/**
	 * Steps the delay 1000→2000→5000→10000 and then stays at 10000, so the first call after a
	 * reset returns 2000. Queued delays add up to 2000, 7000, 17000, 27000 … 127000, which gives
	 * at most 14 checks before the 120000 limit stops them.
	 */
	private int getProperSmsDelay() {

		switch (mHandlerLastDelay) {
		case 1000:
			mHandlerLastDelay = 2000;
			break;

		case 2000:
			mHandlerLastDelay = 5000;
			break;

		case 5000:
			mHandlerLastDelay = 10000;
			break;

		default:
			return 10000;
		}

		return mHandlerLastDelay;

	}

	/**
	 * Must run before any method that reads or writes saved states, because it sets mPreferences
	 * and mEditor.
	 */
	public void open(String deviceId) {

		mPreferences = mContext.getSharedPreferences(
				REGISTRATION_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
		mDeviceId = deviceId;

	}

	/**
	 * Commits pending edits if open() ran, then cancels SMS polling and resets the backoff.
	 */
	public void close() {

		if (mEditor != null) {
			mEditor.commit();
		}
		resetHandler();

	}

	/**
	 * 
	 * Sets state provider witch will be notify when change state method is
	 * called
	 */
	public void setStateProvider(ISignUpByNumberStateProvider stateProvider) {
		this.stateProvider = stateProvider;
	}

	/**
	 * 
	 * Clear handler memory
	 * 
	 * @return true if saving memory is sucess, false otherwise
	 */
	public Boolean clearSavedStates() {
		// Wipes the saved state of every number in these preferences; open() must have run first.
		mEditor.clear();
		return mEditor.commit();
	}

	private String getNumberState(String number) {
		return mPreferences.getString(number, REGISTRATION_NUMBER_STATE_NONE);
	}

	/**
	 * For example, after a step-one reply of "201" was saved for this number, this returns true;
	 * with nothing saved it compares against -1 and returns false.
	 */
	public boolean wasSmsSent(String preparedNumber) {
		return REGISTRATION_NUMBER_STATE_SENT == Integer
				.parseInt(getNumberState(preparedNumber));
	}

	/**
	 * 
	 * Send a request to server with given parameters
	 */
	public void registerStepOne(RegistrationNumber number, String code,
			boolean isUpdatePhone, AlertDialog progressDialog) {

		// Kept for handleCheckSmsState, which builds SMS check callbacks from these fields.
		mRegistrationNumber = number;
		mCode = code;

		// Any earlier polling is dropped and its time budget restored before this number's state
		// is examined.
		resetHandler(); // reset sms check handler
		String savedState = getNumberState(number.preparedNumber);

		Boolean isRequestElligible = false;

		// With no saved state the request is always sent and the SMS delay starts again from 1000
		// ms.
		if (REGISTRATION_NUMBER_STATE_NONE.equals(savedState)) {

			isRequestElligible = true;
			resetSmsDelay();

		} else if (code.equals(REGISTRATION_CREATE_CODE_CALLBACK)) {
			// A saved state plus a callback code: resend unless a callback was already used or the
			// number was marked wrong.
			isRequestElligible = hadleCallbackRequest(savedState, number);
		} else {
			// For other saved states, handleSavedNumberState notifies the provider, may start
			// polling, and tells whether a new step-one request is sent.
			isRequestElligible = handleSavedNumberState(savedState, number);
		}

		// When no request is sent the dialog is dismissed here; otherwise the request thread
		// dismisses it after handling the reply.
		if (isRequestElligible) {

			sendRegisterStepOneRequest(mRegistrationNumber, code, isUpdatePhone,
					progressDialog);
		} else if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Decides whether a callback request should be sent for a number that already has a saved
	 * state. Saved 202 reports onCallbackUsed and sends nothing; saved 421 sends nothing with no
	 * callback; any other state, such as 201, sends the request.
	 */
	private Boolean hadleCallbackRequest(String savedState,
			RegistrationNumber registrationNumber) {
		Boolean withRequest = true;
		int intSavedState = 0;
		try {
			// If parsing fails the value stays 0, which falls to the default case and still sends
			// the request.
			intSavedState = Integer.valueOf(savedState);
		} catch (Exception e) {
			Log.e("SignUpByNumberHandler: error parsing saved state (int convertison error): "
					+ savedState);
		}

		switch (intSavedState) {
		case REGISTRATION_NUMBER_STATE_CALLBACK:
			withRequest = false;
			stateProvider.onCallbackUsed(registrationNumber);
			break;

		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			withRequest = false;
			break;

		default:
			Log.e("SignUpByNumberHandler: starting callback, last state was: "
					+ savedState);
			break;
		}

		return withRequest;
	}

	/**
	 * Maps a saved step-one state to provider notifications and a resend decision. Saved 202, 403,
	 * 1100 and any unknown or unparsable value lead to a new request; saved 201 and 414 resume SMS
	 * polling with no new request; saved 422 and 421 show an error and send nothing.
	 */
	private boolean handleSavedNumberState(String state,
			RegistrationNumber registrationNumber) {
		Boolean withRequest = true;

		int intState = 0;

		try {
			intState = Integer.parseInt(state);
			Log.d("SignUpActivity: on saved state " + intState);
		} catch (Exception e) {
			e.printStackTrace();

		}

		switch (intState) {

		case REGISTRATION_NUMBER_STATE_CALLBACK:
			withRequest = true;
			break;

		// handleCheckSmsState always returns false, so a pending SMS is polled rather than
		// requested again.
		case REGISTRATION_NUMBER_STATE_SENT:

			stateProvider.onSmsPending(registrationNumber);
			withRequest = handleCheckSmsState();

			break;

		case REGISTRATION_NUMBER_STATE_TOO_MANY_SMS:
			withRequest = true;
			break;

		case REGISTRATION_NUMBER_STATE_SERVER_ERROR:

			showTryAgainDialog();
			stateProvider.onSmsPending(registrationNumber);
			withRequest = handleCheckSmsState();

			break;

		case REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER:
			showCallbackLanguageDialog(registrationNumber);
			withRequest = false;
			break;

		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			showWrongNumberDialog();
			withRequest = false;
			break;

		case REGISTRATION_NUMBER_STATE_ACTIVE:
			withRequest = true;
			break;

		// Unknown codes and parse failures (which leave 0) keep withRequest true.
		default:
			break;
		}

		return withRequest;

	}

	/**
	 * Queues the next SMS check with the next backoff delay while the time budget lasts, and
	 * always returns false so callers do not resend step one.
	 */
	private boolean handleCheckSmsState() {

		if (isSmsCheckHandlerStillAlive()) {
			checkSmsState(prepareSmsCheckerProvider(mRegistrationNumber, mCode),
					getProperSmsDelay());
		}

		return false;

	}

	/**
	 * Wraps the number and code in a callback so the checker's result is routed to
	 * doHandleSmsState.
	 */
	private IRegistrationSmsStateChecker prepareSmsCheckerProvider(
			final RegistrationNumber registrationNumber, final String code) {

		return new IRegistrationSmsStateChecker() {

			@Override
			public void onSmsState(String source,
					RegistrationSmsStateChecker.RegistrationSmsState state) {

				doHandleSmsState(source, state, registrationNumber, code);

			}
		};

	}

	/**
	 * Turns a checker result into provider calls. Code 0 reports the SMS as sent, 4 and 6 report
	 * it as not sent, and 9, 11 and 15 show the wrong-number error; none of these queue another
	 * check.
	 */
	private void doHandleSmsState(String source,
			RegistrationSmsStateChecker.RegistrationSmsState state,
			RegistrationNumber registrationNumber, String code) {

		Log.e("Registration test: " + source + " " + state.toString());

		switch (state.code) {
		case 0:

			stateProvider.onSmsState(true, registrationNumber);

			break;

		case 4:
		case 6:

			stateProvider.onSmsState(false, registrationNumber);
			break;

		case 9:
		case 11:
		case 15:

			showWrongNumberDialog();
			break;

		// Any other code queues another check, so polling continues until a listed code arrives or
		// the time budget runs out; when the budget runs out the provider is not notified.
		default:

			handleCheckSmsState();
			break;

		}

	}

	private void showTooManySmsDialog(
			final RegistrationNumber registrationNumber) {
		stateProvider.onTooManySmsRequests(registrationNumber);
	}

	private void showCallbackLanguageDialog(
			final RegistrationNumber registrationNumber) {
		stateProvider.onBlacklistedNumberSmsSentError(registrationNumber);
	}

	@SuppressWarnings("unused")
	private void showCallbackStarted() {
		stateProvider.onCallbackStarted();
	}

	private void showTryAgainDialog() {
		stateProvider.onApiErrorSmsSentError();
	}

	private void showWrongNumberDialog() {
		stateProvider.onWrongNumberSmsSentError();
	}

	/**
	 * The delay is added to the running total before the message is queued, so the limit check
	 * counts checks that are still pending.
	 */
	private void checkSmsState(IRegistrationSmsStateChecker callback, int time) {

		Message msg = mHandler.obtainMessage(
				REGISTRATION_HANDLER_MSG_CHECK_SMS, callback);

		mHandlerAliveTime += time;

		mHandler.sendMessageDelayed(msg, time);

	}

	/**
	 * Posts step one on a new thread. A failed or empty reply becomes "001", and the reply is then
	 * handled on this same thread, so provider callbacks made from here do not run on the main
	 * thread.
	 */
	private void sendRegisterStepOneRequest(
			final RegistrationNumber registrationNumber,
			final String activationCode, final boolean isUpdatePhone,
			final AlertDialog progressDialog) {

		new Thread() {
			public void run() {

				List<NameValuePair> parameters = createRegistrationStepOneParameters(
						registrationNumber, mDeviceId, activationCode);
				Log.d("SignUpByNumberHandler: step 1" + parameters.toString());

				String url;
				String response;
				FastPostHttp fastPostHttp;

				if (isUpdatePhone) {
					fastPostHttp = new FastPostHttpUserAuth();
					url = VippieApplication.getWAServersProvider()
							.createUri(WS_UPDATE_PHONE_LINK);
				} else {

					fastPostHttp = new FastPostHttp();
					url = VippieApplication.getWAServersProvider()
							.createUri(WS_CREATE_LINK);
				}
				try {
					response = fastPostHttp.request(parameters, url);

					if (StringUtils.isNullOrEmpty(response)) {
						response = handleResponseAsError();
					}

				} catch (Exception e) {
					Log.e("Error sending registration set one request ", e); //$NON-NLS-1$
					response = handleResponseAsError();
				}

				handleStepOneResponse(registrationNumber, response);

				if (progressDialog != null) {
					progressDialog.dismiss();
				}

			}

		}.start();

	}

	/**
	 * Same flow as step one, but it always uses the plain client and the create endpoint, sends
	 * REGISTRATION_LOGIN_NUMBER as the code, shows no dialog and does not set mRegistrationNumber.
	 */
	public void sendLoginRequest(final RegistrationNumber registrationNumber) {
		new Thread() {
			public void run() {

				List<NameValuePair> parameters = createRegistrationStepOneParameters(
						registrationNumber, mDeviceId, REGISTRATION_LOGIN_NUMBER);

				String response;
				String url;
				FastPostHttp fastPostHttp;

				fastPostHttp = new FastPostHttp();
				url = VippieApplication.getWAServersProvider().createUri(WS_CREATE_LINK);
				
				try {
					response = fastPostHttp.request(parameters, url);

					if (StringUtils.isNullOrEmpty(response)) {
						response = handleResponseAsError();
					}

				} catch (Exception e) {
					Log.e("Error sending login set one request ", e); //$NON-NLS-1$
					response = handleResponseAsError();
				}

				handleStepOneResponse(registrationNumber, response);

			}

		}.start();

	}

	/**
	 * Replies longer than three characters are parsed as JSON; for example "201" or the error
	 * value "001" go to the code path, while "{"l":…}" goes to JSON.
	 */
	private void handleStepOneResponse(RegistrationNumber registrationNumber,
			String response) {

		if (response.length() > 3) {

			handleCreateResponseAsJson(response, registrationNumber);

		} else {
			handleCreateResponseAsCode(response, registrationNumber);
		}
	}

	private List<NameValuePair> createRegistrationStepOneParameters(
			RegistrationNumber registrationNumber, String deviceId,
			String activationCode) {

		List<NameValuePair> parameters = new ArrayList<NameValuePair>(5);

		parameters.add(new BasicNameValuePair("os", "and"));
		parameters.add(new BasicNameValuePair("udid", deviceId));
		parameters.add(new BasicNameValuePair("cc",
				registrationNumber.countryCode));
		parameters.add(new BasicNameValuePair("cn",
				registrationNumber.countryIso));
		parameters.add(new BasicNameValuePair("pn",
				registrationNumber.preparedNumber));
		parameters.add(new BasicNameValuePair("code", activationCode));

		return parameters;

	}

	/**
	 * Handles a numeric step-one reply. Codes 201, 202, 403, 414, 421 and 422 are saved for the
	 * number so the next registerStepOne can act on them; 427, 436, 441, 1 and 500 only notify the
	 * provider.
	 */
	private void handleCreateResponseAsCode(String response,
			RegistrationNumber registrationNumber) {

		int responseCode = 0;

		try {
			responseCode = Integer.parseInt(response);
			Log.d("SignUpActivity: step 1 response code " + response);
		} catch (Exception e) {
			e.printStackTrace();
		}

		switch (responseCode) {

		case REGISTRATION_NUMBER_STATE_SENT:

			stateProvider.onSmsPending(registrationNumber);
			handleCheckSmsState();
			// Saved after polling is queued; the write is committed at once, so a registerStepOne
			// made soon afterwards sees 201.
			saveSmsState(registrationNumber, response);

			break;

		case REGISTRATION_NUMBER_STATE_CALLBACK:
			stateProvider.onCallbackStarted();
			saveSmsState(registrationNumber, response);
			break;

		case REGISTRATION_NUMBER_STATE_TOO_MANY_SMS:
			showTooManySmsDialog(registrationNumber);
			saveSmsState(registrationNumber, response);
			break;

		case REGISTRATION_NUMBER_STATE_SERVER_ERROR:

			showTryAgainDialog();
			stateProvider.onSmsPending(registrationNumber);
			handleCheckSmsState();
			saveSmsState(registrationNumber, response);

			break;

		// Not saved, so the next step one for this number starts as if nothing were stored.
		case REGISTRATION_NO_ACCOUNT:
			stateProvider.onNoAccountForNumber(registrationNumber);
			break;
		case REGISTRATION_NUMBER_STATE_WRONG_NUMBER:
			showWrongNumberDialog();
			saveSmsState(registrationNumber, response);
			break;

		case UPDATE_PHONE_NUMBER_ALREADY_EXIST:
			stateProvider.onAlreadyExistNumberError();
			break;
		case UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED:
			stateProvider.onAlreadyAssignedNumberError();
			break;
		case REGISTRATION_NUMBER_STATE_BLOCKED_NUMBER:
			showCallbackLanguageDialog(registrationNumber);
			saveSmsState(registrationNumber, response);
			break;

		case 1:
			stateProvider.onConnectionError();
			break;
		case 500:
			stateProvider.seServerInternalError();
			break;

		// A reply that does not parse leaves 0 and ends up here, like any code not listed.
		case 0:

		default:
			stateProvider.onUnknownError();
			break;

		}

	}

	/**
	 * Overwrites any earlier state for the prepared number and commits right away, so the next
	 * getNumberState call reads it.
	 */
	private void saveSmsState(RegistrationNumber registrationNumber,
			String response) {

		mEditor.putString(registrationNumber.preparedNumber, response);
		mEditor.commit();

	}

	/**
	 * A missing "l" or "p" key, or a body that is not a JSON object, throws JSONException and is
	 * reported as an unknown error.
	 */
	private void handleCreateResponseAsJson(String response,
			RegistrationNumber registrationNumber) {
		try {

			JSONObject jsonResponse = new JSONObject(response);

			String login = jsonResponse.getString(JSON_RESPONSE_LOGIN);
			String password = jsonResponse.getString(JSON_RESPONSE_PASSWORD);

			handleCreateResponseAsExisting(password, login, registrationNumber);

		} catch (JSONException e) {
			Log.d("Registration Activity: error or not a JsonObject " + response); //$NON-NLS-1$
			e.printStackTrace();
			stateProvider.onUnknownError();

		}

	}

	/**
	 * Both values must be non-empty; the number is then saved as ACTIVE, which
	 * handleSavedNumberState later treats as allowed to resend.
	 */
	private void handleCreateResponseAsExisting(String password, String login,
			RegistrationNumber registrationNumber) {

		if (!StringUtils.isNullOrEmpty(password)
				&& !StringUtils.isNullOrEmpty(login)) {

			stateProvider.onAccountAlreadyExists(login, password,
					registrationNumber);
			saveSmsState(registrationNumber,
					String.valueOf(REGISTRATION_NUMBER_STATE_ACTIVE));

		} else {

			stateProvider.onBadlyDeactivatedAccount();

			Log.d("SignUpByNumberHandler: login:" + login);

		}

	}

	/**
	 * Step two is not sent at once: it is queued on mHandler and sent one second later from a new
	 * thread.
	 */
	public void registerStepTwo(RegistrationNumber registrationNumber,
			String activationCode, boolean isUpdatePhone) {
		sendRegisterStepTwoRequest(registrationNumber, activationCode,
				isUpdatePhone);

	}

	private void sendRegisterStepTwoRequest(
			RegistrationNumber registrationNumber, String activationCode,
			boolean isUpdatePhone) {

		Bundle data = new Bundle();
		data.putParcelable("registerNumber", registrationNumber);
		data.putString("code", activationCode);
		data.putBoolean("isUpdatePhone", isUpdatePhone);

		Message msg = new Message();

		msg.what = 2;
		msg.setData(data);

		// Any step-two message still waiting is dropped, so several calls within one second send
		// only the last one.
		mHandler.removeMessages(2);
		mHandler.sendMessageDelayed(msg, 1 * 1000);

	}

	/**
	 * Unlike step one, adds the OS version, the device maker and model, and the generated
	 * password.
	 */
	final List<NameValuePair> createRegistrationStepTwoParameters(
			String password, String deviceId,
			RegistrationNumber registrationNumber, String activationCode) {

		List<NameValuePair> parameters = new ArrayList<>(8);

		parameters.add(new BasicNameValuePair("os", "and"));
		parameters.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
		parameters.add(new BasicNameValuePair("udid", deviceId));
		parameters.add(new BasicNameValuePair("d", Build.MANUFACTURER + " "
				+ Build.MODEL));
		parameters.add(new BasicNameValuePair("cc",
				registrationNumber.countryCode));
		parameters.add(new BasicNameValuePair("cn",
				registrationNumber.countryIso));
		parameters.add(new BasicNameValuePair("pn",
				registrationNumber.preparedNumber));
		parameters.add(new BasicNameValuePair("p", password));
		parameters.add(new BasicNameValuePair("code", activationCode));

		return parameters;

	}

	/**
	 * onAccountActivationError always fires first, then one more specific callback, falling back
	 * to onUnknownError for 0 or unparsed replies.
	 */
	final void handleFinalizeResponseAsCode(String response) {

		int responseCode = 0;

		try {
			responseCode = Integer.parseInt(response);
			Log.d("SignUpActivity: step 2 response code " + response);
		} catch (Exception e) {
			e.printStackTrace();
		}
		stateProvider.onAccountActivationError();

		switch (responseCode) {

		case REGISTRATION_NUMBER_STATE_WRONG_AUTHORISATION_CODE:
			stateProvider.onWrongAuthorizationCode();
			break;

		case REGISTRATION_NUMBER_STATE_TOO_MANY_AUTHORISATIONS:
			stateProvider.onTooManyAuthorizationAttempts();
			break;

		case UPDATE_PHONE_NUMBER_ALREADY_EXIST:
			stateProvider.onAlreadyExistNumberError();
			break;
		case UPDATE_PHONE_NUMBER_ALREADY_ASSIGNED:
			stateProvider.onAlreadyAssignedNumberError();
			break;
		case 1:
			stateProvider.onConnectionError();
			break;

		case 500:
			stateProvider.seServerInternalError();
			break;

		default:

			stateProvider.onUnknownError();
			break;

		}

	}

	/**
	 * Called with the reply as login; an empty password or reply is reported as a badly
	 * deactivated account instead.
	 */
	final void handleFinalizeResponseAsSucces(String password, String response,
			RegistrationNumber registrationNumber) {

		if (StringUtils.isNullOrEmpty(password)
				|| StringUtils.isNullOrEmpty(response)) {
			stateProvider.onBadlyDeactivatedAccount();
		} else {

			setAccountActivated(password, response, registrationNumber);

		}

	}

	/**
	 * A "200" reply carries no credentials, so the user name and password already held in the app
	 * settings are reported.
	 */
	final void handleRegisterNewNumberAsSuccess(
			RegistrationNumber registrationNumber) {

		String login = VippieApplication.getSettings().getUserName();
		String pass = VippieApplication.getSettings().getPassword();

		setAccountActivated(pass, login, registrationNumber);

	}

	/**
	 * Besides notifying the provider, marks the number ACTIVE so later step-one calls resend
	 * instead of resuming polling.
	 */
	private void setAccountActivated(String password, String login,
			RegistrationNumber registrationNumber) {
		stateProvider.onAccountActivated(login, password, registrationNumber);
		saveSmsState(registrationNumber,
				String.valueOf(REGISTRATION_NUMBER_STATE_ACTIVE));
	}

	/**
	 * Substituted for empty or failed replies; "001" parses to 1, which both code handlers report
	 * as onConnectionError.
	 */
	final String handleResponseAsError() {
		return "001";
	}

	/**
	 * Send a feedback if user has not got activation sms
	 */
	public void doNeverGot(final String preparedNumber, final String deviceId,
			final String email) {

		// Uses the deviceId argument rather than mDeviceId, so it does not depend on open(). Only
		// an exact "200" (not trimmed) counts as sent; an exception gives no provider callback.
		new Thread() {

			@Override
			public void run() {

				List<NameValuePair> parameters = new ArrayList<>(6);
				parameters.add(new BasicNameValuePair("pn", preparedNumber));
				parameters.add(new BasicNameValuePair("os", "and"));
				parameters.add(new BasicNameValuePair("osvn",
						Build.VERSION.RELEASE));
				parameters.add(new BasicNameValuePair("d", Build.DEVICE));
				parameters.add(new BasicNameValuePair("vvn", VippieApplication
						.getAppVersion()));
				parameters.add(new BasicNameValuePair("udid", deviceId));
				parameters.add(new BasicNameValuePair("em", email));

				FastPostHttp fastPostHttp = new FastPostHttp();
				String response = null;

				try {
					String url = VippieApplication.getWAServersProvider()
							.createUri(WS_NEVER_GOT_LINK);
					response = fastPostHttp.request(parameters, url);
					Log.d("FeedbackActivity: feedback send response" + response);
					if ("200".equals(response)) {
						stateProvider.onFeedbackSent(true);
					} else {
						stateProvider.onFeedbackSent(false);
					}
				} catch (Exception e) {
					Log.e("Error setting voicemail attachmend send email ", e);
				}

			}

		}.start();

	}

	/**
	 * Every method is empty apart from a debug log in onAccountAlreadyExists, so events are
	 * dropped until a real provider is set.
	 */
	private ISignUpByNumberStateProvider getEmptyStateProvider() {

		return new ISignUpByNumberStateProvider() {

			@Override
			public void onUnknownError() {
			}

			@Override
			public void onSmsState(Boolean isSmsSent,
					RegistrationNumber registrationNumber) {
			}

			@Override
			public void onSmsPending(RegistrationNumber registrationNumber) {
			}

			@Override
			public void onNoAccountForNumber(
					RegistrationNumber registrationNumber) {
			}

			@Override
			public void onCallbackUsed(RegistrationNumber registrationNumber) {
			}

			@Override
			public void onCallbackStarted() {
			}

			@Override
			public void seServerInternalError() {
			}

			@Override
			public void onBlacklistedNumberSmsSentError(
					RegistrationNumber registrationNumber) {
			}

			@Override
			public void onConnectionError() {
			}

			@Override
			public void onApiErrorSmsSentError() {
			}

			@Override
			public void onAlreadyExistNumberError() {
			}

			@Override
			public void onAlreadyAssignedNumberError() {
			}

			@Override
			public void onTooManyAuthorizationAttempts() {
			}

			@Override
			public void onWrongAuthorizationCode() {
			}

			@Override
			public void onFeedbackSent(boolean isSent) {
			}

			@Override
			public void onWrongNumberSmsSentError() {
			}

			@Override
			public void onTooManySmsRequests(
					RegistrationNumber registrationNumber) {
			}

			@Override
			public void onRegistrationStepOneResponse() {
			}

			@Override
			public void onRedistrationStepTwoResponse() {
			}

			@Override
			public void onBadlyDeactivatedAccount() {
			}

			@Override
			public void onAccountAlreadyExists(String sipLogin, String sipPass,
											   RegistrationNumber registrationNumber) {
				Log.d("");
			}

			@Override
			public void onAccountActivationError() {
			}

			@Override
			public void onAccountActivated(String sipLogin, String sipPass,
					RegistrationNumber registrationNumber) {
			}
		};
	}

}
