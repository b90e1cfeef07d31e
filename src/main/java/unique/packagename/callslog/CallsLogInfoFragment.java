/*
 * Shows the details of one call-log event, passed in as a parcelable argument: a name header, a
 * collapsing toolbar, a save-contact panel, call and SMS rates, and a list of matching call
 * events. onCreate registers for rate results and reads the event. onCreateView binds the views
 * and starts a rate request. onViewCreated picks the free or paid button set and starts a
 * CursorLoader whose rows reach the EventsAdapter through the loader callbacks. Rate results come
 * back asynchronously through onCheckRate and are cached in mRatesMap. The listener registered in
 * onCreate is removed in onDestroy.
 */
package unique.packagename.callslog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import unique.packagename.InnerActivity;
import unique.packagename.R;
import unique.packagename.VippieApplication;
import unique.packagename.VippieFragment;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.add.PhoneBookActionsHandler;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.entry.CallEventEntry;
import unique.packagename.events.entry.EventEntry;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.view.EventsAdapter;
import unique.packagename.features.balance.Money;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.features.tellfriend.TellFriendUtils;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.settings.AndroidSettings;
import unique.packagename.widget.LinearListView;

public class CallsLogInfoFragment extends VippieFragment implements LoaderManager.LoaderCallbacks<Cursor>, ICheckRateHandler.ICheckRateListener {

    public static final int REQUEST_VIEW = 1;
    public static final int REQUEST_INSERT = 0;
    public static final int REQUEST_EDIT = 3;
    private static final int REQUEST_PICK_CONTACT_FOR_PHONE_BOOK_ADD = 4;
    /**
     * Argument key under which newInstance stores the EventData and onCreate reads it back.
     */
    protected static final String KEY_EVENT_DATA = "event_data";

    private static final String TAG = "CallsLogInfoFragment";

    private static final int CALLS_LOADER = 1;
    /**
     * Two placeholders filled by onCreateLoader in this order: the event's number, then its
     * timestamp, so only rows with that exact number and exact date match.
     */
    private static final String CALLS_SELECTIONS = CallLog.Calls.NUMBER + "=? AND " + CallLog.Calls.DATE + "= ?";

    private LinearLayout mCallSection;
    protected EventData eventData;
    protected LinearLayout mAddUserSection;
    private LinearLayout mAddUserCreateNew;
    private LinearLayout mAddUserAddExisting;
    private LinearListView mCallsLogView;
    private EventsAdapter mCallsLogAdapter;
    private AppBarLayout mAppBarLAyout;
    /**
     * True while the app bar is not fully collapsed; the offset listener uses it so the title is
     * set once per collapse rather than on every offset callback.
     */
    private boolean mIsAppBarDisplayed = false;
    private ICheckRateHandler mCheckRateHandler;
    /**
     * Rate cache keyed by the result's prefix with "int" removed; readers look it up by the
     * event's number, so the two must match for a cached rate to be shown.
     */
    public HashMap<String, ICheckRateHandler.RateInfo> mRatesMap = new HashMap<>();
    /**
     * Set when a rate request is started and cleared by resetRatesCheck; cached rates are
     * displayed only while it is set and the map holds the number.
     */
    private boolean mIsCheckingRates = false;
    protected TextView mName;

    protected Buttons mButtons = new Buttons();
    private PhoneBookActionsHandler mPhoneBookActionsHandler;

    /**
     * Holds both the free and the paid button sets plus the rate labels; the fields stay null
     * until onCreateView binds them.
     */
    protected class Buttons {

        LinearLayout free_sms;
        LinearLayout free_call;
        LinearLayout free_vid;

        LinearLayout int_call;
        LinearLayout int_sms;

        TextView callRate;
        TextView smsRate;

        TextView free_options_text;
    }

    /**
     * EventData must not be null: onCreate reads it back and onCreateView calls getNumber on it
     * right away.
     */
    public static CallsLogInfoFragment newInstance(@NonNull EventData data) {
        CallsLogInfoFragment fragment = new CallsLogInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_EVENT_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler can be null, and the null checks here and in onDestroy allow for that;
        // registering is what routes results to onCheckRate.
        mCheckRateHandler = VippieApplication.getFeaturesManager().getCheckRateHandler();
        if (mCheckRateHandler != null)
            mCheckRateHandler.registerListener(this);

        // Read here so eventData is ready before onCreateView, which uses it for the name and the
        // rate requests.
        eventData = getArguments().getParcelable(KEY_EVENT_DATA);
    }

    @Override
    public void onDestroy() {
        if (mCheckRateHandler != null)
            mCheckRateHandler.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.callslog_info, container, false);
        mCallSection = (LinearLayout) root.findViewById(R.id.actions_row);
        mCallsLogView = (LinearListView) root.findViewById(R.id.contact_callog_incoming);
        mAddUserSection  =(LinearLayout) root.findViewById(R.id.panel_found_user_save);
        mAddUserCreateNew = (LinearLayout) root.findViewById(R.id.panel_found_user_add_new);
        mAddUserAddExisting = (LinearLayout) root.findViewById(R.id.panel_found_user_add_existing);

        mButtons.free_sms = (LinearLayout) root.findViewById(R.id.freesms);
        mButtons.free_call = (LinearLayout) root.findViewById(R.id.freecall);
        mButtons.free_vid = (LinearLayout) root.findViewById(R.id.freevid);

        mButtons.int_sms = (LinearLayout) root.findViewById(R.id.int_sms);
        mButtons.int_call = (LinearLayout) root.findViewById(R.id.int_call);

        mButtons.callRate = (TextView) root.findViewById(R.id.call_rate);
        mButtons.smsRate = (TextView) root.findViewById(R.id.sms_rate);

        mName = (TextView) root.findViewById(R.id.callslog_info_name);

        mAppBarLAyout = (AppBarLayout) root.findViewById(R.id.appbar);
        mButtons.free_options_text = (TextView) root.findViewById(R.id.free_options_text);

        // INVISIBLE rather than GONE, so the presence section keeps its place in the layout.
        root.findViewById(R.id.callslog_info_presence_text_section).setVisibility(View.INVISIBLE);
        mName.setText(getName());


        // The call-rate setup runs first and only fills in a cached value; the SMS setup is the
        // one that sends a request, and its single RateInfo result carries both mRate and
        // mSmsRate.
        mAddUserSection.setVisibility(View.VISIBLE);
        setupSaveFoundUserListener();
        setupToolbar(root);
        setupCallCheckrate(eventData.getNumber());
        setupSmsCheckrate(eventData.getNumber());
        return root;
    }

    @Override
    public void onCheckRate(ICheckRateHandler.RateInfo rateInfo, String prefix) {
        // Results with an empty rate are ignored. Otherwise the result is cached, and both labels
        // are read back using the event's number as the key, e.g. prefix "int123" is stored as
        // "123" and found for number "123".
        if (!"".equals(rateInfo.mRate)) {
            setObtainedRate(rateInfo);
            mButtons.smsRate.setText(Money.getFormatedValueCurrency(mRatesMap.get("" + eventData.getNumber()).mSmsRate));
            mButtons.callRate.setText(Money.getFormatedValueCurrency(mRatesMap.get("" + eventData.getNumber()).mRate));
        }
    }

    /**
     * Null results are dropped without touching the cache.
     */
    public void setObtainedRate(ICheckRateHandler.RateInfo rateInfo) {
        if (rateInfo == null) {
            return;
        }

        String key = rateInfo.mPrefix;

        // replace removes every occurrence of "int", not only a leading one.
        key = key.replace("int", "");
        mRatesMap.put(key, rateInfo);
    }

    private void setupSmsCheckrate(String number) {
        // On the first call from onCreateView the flag is still false, so this always falls
        // through and sends a request; later calls reuse the cache only if the flag is still set
        // and the number is cached.
        if (mIsCheckingRates && mRatesMap.containsKey(number)) {
            mButtons.smsRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(number).mSmsRate));
        } else {
            mIsCheckingRates = true;
            checkRate(String.valueOf(number));
        }
    }

    /**
     * A null or empty prefix sends no request. Any exception from reading the settings or from the
     * check is logged and swallowed, so a failed check leaves the labels unchanged.
     */
    protected final void checkRate(String prefix) {
        if (prefix == null || prefix.length() == 0) {
            return;
        }

        try {
            final AndroidSettings settings = VippieApplication.getSettings();
            mCheckRateHandler.check(this.getActivity(), settings.getUserName(), settings.getPassword(), prefix);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * Unlike setupSmsCheckrate, this never starts a request; it only shows an already cached call
     * rate, and invalidate asks for a redraw.
     */
    private void setupCallCheckrate(String number) {
        if (mIsCheckingRates && mRatesMap.containsKey(number)) {
            mButtons.callRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(number).mRate));
            mButtons.callRate.invalidate();
        }
    }

    /**
     * After this, the next setupSmsCheckrate call sends a fresh request instead of using the
     * cache.
     */
    public void resetRatesCheck() {
        mIsCheckingRates = false;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Buttons are configured before the loader starts, so the actions are wired whether or not
        // call rows arrive.
        loadCallSections();
        loadCalls();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The handler exists only after the user picked create or update, so other results skip
        // this step.
        if (mPhoneBookActionsHandler != null) {
            mPhoneBookActionsHandler.handleActivityResult(this, requestCode, resultCode, data);
        }

        // Any RESULT_OK, whatever the request code, closes the hosting activity.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    private void setupToolbar(View root) {
        // The toolbar and the collapse listener are set up only when the host is an InnerActivity;
        // otherwise the layout's toolbar stays detached.
        if (getActivity() instanceof InnerActivity) {
            Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
            ((InnerActivity) getActivity()).setSupportActionBar(toolbar);
            final ActionBar ab = ((InnerActivity) getActivity()).getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);

            mAppBarLAyout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // verticalOffset runs from 0 (expanded) down to minus the total scroll range,
                    // so a zero sum means fully collapsed, e.g. range 300 with offset -300. The
                    // title and subtitle are shown only when the bar goes from expanded to
                    // collapsed, and hidden again as soon as it starts expanding.
                    if (appBarLayout.getTotalScrollRange() + verticalOffset == 0) {
                        if (mIsAppBarDisplayed) {
                            ab.setDisplayShowTitleEnabled(true);
                            mIsAppBarDisplayed = false;
                            ab.setTitle(getName());
                            ab.setSubtitle(getSubTitle());
                        }
                    } else {
                        ab.setDisplayShowTitleEnabled(false);
                        mIsAppBarDisplayed = true;
                    }
                }
            });
        }
    }

    /**
     * Falls back to the raw number when the event has no display name.
     */
    protected String getName() {
        if (eventData.getDisplayName() != null) {
            return eventData.getDisplayName();
        } else {
            return eventData.getNumber();
        }
    }

    private void setupSaveFoundUserListener() {
        // Creating a new contact closes the activity right after the action starts. Adding to an
        // existing contact keeps the activity open so onActivityResult can hand the result to the
        // stored handler.
        mAddUserCreateNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewContact();
                getActivity().finish();
            }
        });
        mAddUserAddExisting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateExistingContact();
            }
        });
    }

    private void updateExistingContact() {
        // The returned handler is kept so onActivityResult can pass the picker's result back to
        // it.
        mPhoneBookActionsHandler = new PhoneBookActionsHandler.UpdateContactAction()
                .setData(eventData)
                .perform(this);
    }

    private void createNewContact() {
        mPhoneBookActionsHandler = new PhoneBookActionsHandler.AddNewContactAction()
                .setData(eventData)
                .perform(this);
    }

    private static void invite(Activity activity, String invitedSipUri) {
        new TellFriendUtils(activity).tellBySms(invitedSipUri);
    }

    /**
     * Sends an SMS invite to the event's number through TellFriendUtils.
     */
    private View.OnClickListener provideInviteOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteCurrentNumber();
            }
        };
    }

    private void inviteCurrentNumber() {
        String number = eventData.getNumber();
        invite(getActivity(), number);
    }

    private void loadCalls() {
        // The adapter is created before initLoader so onLoadFinished always has an adapter to give
        // the cursor to.
        mCallsLogAdapter = new EventsAdapter(getActivity(), new CallsEntryTypeProvider());
        mCallsLogView.setAdapter(mCallsLogAdapter);

        final LoaderManager loaderManager = getLoaderManager();
        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, instead of querying again.
        loaderManager.initLoader(CALLS_LOADER, null, this);
    }

    private void loadCallSections() {
        mCallSection.setVisibility(View.VISIBLE);

        // Paid events get the int buttons, all others get the free SIP buttons; the free-options
        // text is hidden in both cases.
        if (eventData.isPay()) {
            setupIntCallsLogButtons();
        } else {
            setupFreeCallsLogButtons();
        }
        mButtons.free_options_text.setVisibility(View.GONE);
    }

    /**
     * All three free actions target the event's remote SIP URI; the boolean passed to
     * makeOutgoingCall separates voice (false) from video (true).
     */
    protected void setupFreeCallsLogButtons() {
        mButtons.free_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), null));
            }
        });
        mButtons.free_sms.setVisibility(View.VISIBLE);

        mButtons.free_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), false);
            }
        });
        mButtons.free_call.setVisibility(View.VISIBLE);

        mButtons.free_vid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.makeOutgoingCall(getActivity(), eventData.getRemoteSipUri(), true);
            }
        });
        mButtons.free_vid.setVisibility(View.VISIBLE);

    }

    /**
     * Shows the paid SMS and call buttons and hides the free ones. If a call rate is already
     * cached under the event's number, it is shown at once; otherwise it waits for onCheckRate.
     */
    protected void setupIntCallsLogButtons() {
        mButtons.int_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(MessagesFragmentActivity.newInstance(getActivity(), eventData.getRemoteSipUri(), null));
            }
        });
        mButtons.int_sms.setVisibility(View.VISIBLE);

        mButtons.int_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallActivity.makeOutgoingSipToGsmCall(getActivity(), eventData.getRemoteSipUri(), null);
            }
        });
        mButtons.int_call.setVisibility(View.VISIBLE);

        if (mRatesMap.get(eventData.getNumber()) != null) {
            mButtons.callRate.setText(Money.getFormatedValueCurrency(mRatesMap.get(eventData.getNumber()).mRate));
        }

        mButtons.free_call.setVisibility(View.GONE);
        mButtons.free_vid.setVisibility(View.GONE);
        mButtons.free_sms.setVisibility(View.GONE);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case CALLS_LOADER:
                // Queries the app's own call events, newest first, limited to the rows that match
                // CALLS_SELECTIONS.
                return new CursorLoader(
                        getActivity(),
                        EventsContract.Call.CONTENT_URI,
                        EventsContract.DataColumns.PROJECTION,
                        CALLS_SELECTIONS,
                        new String[]{eventData.getNumber(), Long.toString(eventData.getTimestampDate())},
                        "timestamp DESC"
                );
            // Ids other than CALLS_LOADER get no loader.
            default: return null;
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The id check keeps cursors from any other loader of this fragment out of the calls
        // adapter.
        if (loader.getId() == CALLS_LOADER) {
            mCallsLogAdapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == CALLS_LOADER) {
            // Removing the cursor before the loader releases it stops the adapter from reading a
            // closed cursor.
            mCallsLogAdapter.changeCursor(null);
        }
    }

    /**
     * This overload returns null; the header text comes from the no-argument getName instead.
     */
    @Override
    public String getName(Context context) {
        return null;
    }

    @Override
    public void onError() {

    }

    /**
     * Returns an empty subtitle; subclasses can override it to show one once the toolbar
     * collapses.
     */
    protected String getSubTitle() {
        return "";
    }

    /**
     * Gives EventsAdapter a single entry type, TYPE_CALL, so there is one view type. The
     * LinkedHashMap keeps insertion order, which lets sEventsList indices line up with the map.
     * getIndexOfType returns 0 for TYPE_CALL and -1 for any other type, and getEntryByType ignores
     * viewType and returns null for unknown types.
     */
    static class CallsEntryTypeProvider implements IEntryTypeProvider {
        static final LinkedHashMap<Integer, EventEntry> sEventsMap;
        static final List<Integer> sEventsList;

        static {
            sEventsMap = new LinkedHashMap<>();
            sEventsMap.put(EventData.TYPE_CALL, new CallEventEntry());
            sEventsList = new ArrayList<>(sEventsMap.keySet());
        }

        private CallsEntryTypeProvider() {
        }

        @Override
        public Collection<EventEntry> getEventTypeMap() {
            return sEventsMap.values();
        }

        @Override
        public int getViewTypeCount() {
            return sEventsMap.size();
        }

        @Override
        public ViewMode getViewMode() {
            return ViewMode.COMMON;
        }

        @Override
        public EventEntry getEntryByType(Integer type, Integer viewType) {
            return sEventsMap.get(type);
        }

        @Override
        public int getIndexOfType(Integer type, Integer viewType, Cursor cursor) {
            return sEventsList.indexOf(type);
        }
    }
}
