/*
 * Screen for inviting friends by SMS, email, Facebook or Twitter that also shows a server-provided
 * text and the user's recommender. An optional Contact passed through newInstance decides the SMS
 * and email paths: with it, the contact's phone entries are used directly; without it, a picker is
 * started with a request code, and onActivityResult routes the result by that code. onCreate finds
 * the views, then starts two server lookups, a string resource through ResourceGeter and
 * recommender data through RecomendationProvider. Both answer through callbacks that post their
 * view changes to mHandler. Tapping the "who invites" row picks a number that becomes the
 * recommender, and that reply triggers a fresh recommender lookup.
 */
package unique.packagename.features.tellfriend;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.voipswitch.contacts.Contact;
import com.voipswitch.contacts.Phone;
import com.voipswitch.sip.SipUri;
import com.voipswitch.util.Log;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;
import unique.packagename.VippieApplication;
import unique.packagename.contacts.ContactMode;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.features.recomend.IRecomendationProvider;
import unique.packagename.features.recomend.RecomendationProvider;
import unique.packagename.features.resources.IResourceProvider;
import unique.packagename.features.resources.ResourceGeter;
import unique.packagename.features.transfer.ContactPickerActivity;
import unique.packagename.sip.PhoneNumberVippie;
import unique.packagename.util.VersionManager;

/**
 * Activity for tell vippie to your friends using social networks, email, sms
 * etc, get dollar urls and check who are your recomender.
 */
public class TellFriendActivity extends VippieActionBarActivity
{

    /**
     * Key for the Contact read in onCreate; when absent, mContact is null and the SMS and email
     * buttons start pickers instead.
     */
    private static String EXTRA_CONTACT = "extra_contact";

    private LinearLayout mWhoInvites;

    private Contact mContact;

    private TextView mUrlDolars;
    private ViewSwitcher mUrlDolarsSwitcher;

    /**
     * Request codes that onActivityResult switches on to pick the handler.
     */
    private static final int PICK_RECOMMENDER_NUMBER = 1;
    protected static final int PICK_INVITE_SMS_NUMBER = 2;
    protected static final int PICK_CONTACT_WITH_EMAIL = 3;

    private TellFriendUtils mTFUtils;

    /**
     * Shared by getRecomenderData, which installs the callback, and onRecomenderNumberPicked, so
     * the reply to setting a recommender reaches that callback.
     */
    private RecomendationProvider mRecomendationProvider = new RecomendationProvider();

    private ImageButton mInviteSms;
    private ImageButton mInviteEmail;
    private ImageButton mInviteFacebook;
    private ImageButton mInviteTwitter;
    private TextView mInvitedBy;

    private TextView mInviteAndCall;
    private ImageView mWhoInvitesIcon;
    private TextView mWhoInvitesText;
    /**
     * Callbacks from the server lookups post their view work to this handler instead of touching
     * views directly.
     */
    Handler mHandler = new Handler();

    /**
     * Get new intent for activity.
     * 
     * @param context Context to create intent in.
     * @param contact Contact to tell vippie.
     * @return Intent for tell about vippie activity.
     */
    public static Intent newInstance(Context context, Contact contact) {
        Intent intent = new Intent(context, TellFriendActivity.class);
        intent.putExtra(EXTRA_CONTACT, contact);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tell_friend);

        // Null when started without a contact.
        mContact = getIntent().getParcelableExtra(EXTRA_CONTACT);

        mTFUtils = new TellFriendUtils(this);

        setupInviteButtons();

        mUrlDolars = (TextView) findViewById(R.id.tell_url_get_dolars);
        mUrlDolarsSwitcher = (ViewSwitcher) findViewById(R.id.tell_get_dolars_switcher);
        mInvitedBy = (TextView) findViewById(R.id.tell_invite_by_vippie);
        mInviteAndCall = (TextView) findViewById(R.id.tell_invite_and_call);

        mWhoInvites = ((LinearLayout) findViewById(R.id.tell_who_invites));
        mWhoInvitesIcon = ((ImageView) findViewById(R.id.tell_who_invites_icon));
        mWhoInvitesText = ((TextView) findViewById(R.id.tell_who_invites_text));

        // Set before setupButtonsListeners, because the picker intents built in click handlers use
        // mContext.
        mContext = this;

        setupCustomTexts();
        setupButtonsListeners();
        // Runs last, after every view its callbacks update has been found.
        getServerProvidedContent();
    }

    private Context mContext;

    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        // Cancelled results are ignored, but super is called for every result.
        if (resultCode == RESULT_OK) {
            switch (requestCode)
            {
                case PICK_RECOMMENDER_NUMBER:
                    onRecomenderNumberPicked(data);
                    break;
                case PICK_INVITE_SMS_NUMBER:
                    onInviteSmsPicked(data);
                    break;
                case PICK_CONTACT_WITH_EMAIL:
                {
                    // This picker returns a SipUri under "extra_phone"; only its normalized number
                    // is used, and the email address is left empty for tellByEmail.
                    SipUri contact = data.getParcelableExtra("extra_phone");

                    if (contact != null)
                    {
                        String number = contact.getNormalizedNumber();
                        mTFUtils.tellByEmail("", number);
                    }
                    break;
                }
                default:
                    break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void onRecomenderNumberPicked(Intent data) {
        // The picker returns the choice under "uri"; its user part is normalized and sent as the
        // recommender's phone number.
        SipUri contact = data.getParcelableExtra("uri");
        if (contact != null) {
            String number = PhoneNumberVippie.normalizeNumber(contact.getUser());
            Log.d("Tell friend activity: number picked and prepared: " + number);
            mRecomendationProvider.setRecomenderFromPhonenumber(number);
        } else {
            Log.w("No contact in activity result!");
        }
    }

    private void onInviteSmsPicked(Intent data) {
        SipUri contact = data.getParcelableExtra("uri");
        if (contact != null) {
            // The full URI string is passed on, not just the user part.
            String number = contact.getUriString();
            mTFUtils.tellBySms(number);
        }
    }

    private void getServerProvidedContent() {
        getUrlDolarsText();
        getRecomenderData();

    }

    /**
     * Posted, so it can be called from callbacks off the main thread; afterwards the row can't be
     * tapped, and the icon is hidden but still takes its space.
     */
    private void disableWhoInvitesOnCLick() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWhoInvites.setOnClickListener(null);
                mWhoInvites.setClickable(false);
                mWhoInvitesIcon.setVisibility(View.INVISIBLE);
            }
        });

    }

    private void getRecomenderData() {
        IRecomendationProvider recomendationProvider = new IRecomendationProvider() {

            @Override
            public void onWhoRecomendsResponse(String type,
                                               String value)
            {

                // An empty type or value means no recommender is known, so the row stays tappable
                // and the text is unchanged.
                if ("".equals(type)) return;
                if ("".equals(value)) return;

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // With "pn" the value is a phone number shown through its display name;
                        // with "un" or any other type the text is unchanged, but the row is
                        // disabled in every case.
                        if ("pn".equals(type)) {
                            String displayName = VippieApplication.getDisplayName(value);
                            String text = getString(R.string.tell_you_were_invited) + " " + displayName;
                            mWhoInvitesText.setText(text);

                        } else if ("un".equals(type)) {
                            // recommender given by user name: nothing is shown
                        }
                        disableWhoInvitesOnCLick();
                    }
                });

            }

            @Override
            public void onRecomenderSetResponse(String s) {
                Log.d("TellFriendActivity: onRecomenderSetResponse: " + s);
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        getRecomenderData();
                    }
                });
            }

            @Override
            public void onRecomenderAlreadySet(String recomender) {
                // Called directly; disableWhoInvitesOnCLick posts its own view work.
                disableWhoInvitesOnCLick();
            }

        };
        mRecomendationProvider.setRecomendationProvider(recomendationProvider);
        mRecomendationProvider.getRecomender();
    }

    private void getUrlDolarsText() {

        IResourceProvider callback = new IResourceProvider() {

            @Override
            public void onResource(final String s) {
                // Sets the received text, then flips the switcher to its next child to show it.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mUrlDolars.setText(s);
                        mUrlDolarsSwitcher.showNext();
                    }
                });

            }
        };

        Context context = getApplicationContext();
        ResourceGeter geter = new ResourceGeter();
        geter.setResourceProvider(callback);
        // Asks for the "tf" resource in the device locale, with the locale rewritten by
        // prepareLocaleString.
        geter.provideStringResource("tf", prepareLocaleString(context.getResources().getConfiguration().locale.toString()));
    }

    /**
     * Replaces every underscore with a hyphen, for example "en_US" becomes "en-US"; a locale
     * without underscores, such as "fr", comes back unchanged.
     */
    public static String prepareLocaleString(String localeString) {
        return localeString.replace("_", "-");
    }

    private void setupInviteButtons() {

        mInviteSms = (ImageButton) findViewById(R.id.tell_sms);
        mInviteEmail = (ImageButton) findViewById(R.id.tell_mail);
        mInviteFacebook = (ImageButton) findViewById(R.id.tell_facebook);
        mInviteTwitter = (ImageButton) findViewById(R.id.tell_twitter);

        // Each listed option makes its container visible; the switch has no Facebook case.
        int[] tellFriendOptions = VersionManager.INVITE_FRIENDS_OPTIONS;

        for (int type : tellFriendOptions) {
            switch (type)
            {
                case VersionManager.INVITE_EMAIL:
                    findViewById(R.id.tell_mail_container).setVisibility(View.VISIBLE);
                    break;
                case VersionManager.INVITE_TWITTER:
                    findViewById(R.id.tell_twitter_container).setVisibility(View.VISIBLE);
                    break;
                case VersionManager.INVITE_SMS:
                    findViewById(R.id.tell_sms_container).setVisibility(View.VISIBLE);
                    break;
            }
        }

        // The Facebook and Twitter containers are shown whenever their URL strings are non-empty,
        // apart from the options list.
        String facebookUrl = "http://www.voip-provider.example/";
        if (!TextUtils.isEmpty(facebookUrl)) {
            findViewById(R.id.tell_facebook_container).setVisibility(View.VISIBLE);
        }

        String twitterUrl = "https://twitter.com/ExamplePhone";
        if (!TextUtils.isEmpty(twitterUrl)) {
            findViewById(R.id.tell_twitter_container).setVisibility(View.VISIBLE);
        }
    }

    private void setupCustomTexts() {
        // Puts the app name into both formatted strings.
        mInvitedBy.setText(String.format(getString(R.string.tell_invite_to_vippie), getString(R.string.app_name)));
        mInviteAndCall.setText(String.format(getString(R.string.tell_invite_and_call), getString(R.string.app_name)));
    }

    private void setupButtonsListeners() {

        mInviteSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a contact, a picker is started and its result comes back as
                // PICK_INVITE_SMS_NUMBER.
                if (mContact == null) {
                    Intent pickerIntent = new Intent(mContext, ContactsFragmentActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ContactMode.setTypeFilter(pickerIntent, 2);
                    ContactMode.setMode(ContactMode.PICK_PHONE_NUMBER_FOR_TELL_SMS, pickerIntent);
                    startActivityForResult(pickerIntent, PICK_INVITE_SMS_NUMBER);
                } else {

                    ArrayList<String> numbers = new ArrayList<String>();

                    for (Phone phone : mContact.getPhones()) {

                        if (!phone.getNumber().contains("@") && !phone.getNumber().contains("_")) numbers.add(phone.getNumber());
                    }

                    // With several numbers the user picks one in a dialog, one number is used
                    // directly, and none shows a toast.
                    if (numbers.size() > 1) {
                        VippieApplication.showContactNumbersDialog(getContext(), mContact.getDisplayName(), numbers.toArray(new String[numbers.size()]), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mTFUtils.tellBySms(numbers.get(which));
                                dialog.dismiss();
                            }
                        });
                    } else if (numbers.size() == 1) {

                        mTFUtils.tellBySms(numbers.get(0));
                    } else
                    {
                        Toast.makeText(getContext(), getContext().getString(R.string.on_empty_phone_chosen), Toast.LENGTH_SHORT).show();
                    }

                }

            }

        });

        mInviteEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mContact == null) {
                    // without a configured host launch without picking a contact
                    if (TextUtils.isEmpty("https://www.account.voip-provider.example/VUP")) {
                        mTFUtils.tellByEmail();
                        return;
                    }
                    Intent pickerIntent = ContactPickerActivity.newInstance(getContext(), ContactsFilter.ALL, ContactPickMode.PICK_ONLY_PHONE_NUMBER, false);
                    startActivityForResult(pickerIntent, PICK_CONTACT_WITH_EMAIL);
                } else {

                    ArrayList<String> numbers = new ArrayList<String>();
                    final ArrayList<String> emails = new ArrayList<String>();

                    // Unlike the SMS path, entries with "@" or "_" are kept here as email
                    // addresses instead of being dropped.
                    for (Phone phone : mContact.getPhones()) {
                        if (!phone.getNumber().contains("@") && !phone.getNumber().contains("_")) {
                            numbers.add(phone.getNumber());
                        } else {
                            emails.add(phone.getNumber());
                        }
                    }

                    // The number is chosen first; then several emails open a second dialog, one
                    // email is used directly, and none sends an empty address.
                    if (numbers.size() > 1) {
                        VippieApplication.showContactNumbersDialog(getContext(), mContact.getDisplayName(), numbers.toArray(new String[numbers.size()]), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                if (emails.size() > 1) {
                                    VippieApplication.showContactNumbersDialog(getContext(), mContact.getDisplayName(), emails.toArray(new String[emails.size()]), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface emailDialog, int emailWhich) {
                                            // The outer index which is still captured, so the
                                            // chosen number and email are paired.
                                            mTFUtils.tellByEmail(emails.get(emailWhich), numbers.get(which));
                                            emailDialog.dismiss();
                                        }
                                    });

                                } else if (emails.size() == 1) {

                                    mTFUtils.tellByEmail(emails.get(0), numbers.get(which));
                                } else
                                {
                                    mTFUtils.tellByEmail("", numbers.get(which));
                                }

                            }
                        });

                    } else if (numbers.size() == 1) {

                        // For a single number the same email choice applies; each return skips the
                        // empty-address call below.
                        if (emails.size() > 1) {
                            VippieApplication.showContactNumbersDialog(getContext(), mContact.getDisplayName(), emails.toArray(new String[emails.size()]), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mTFUtils.tellByEmail(emails.get(which), numbers.get(0));
                                    dialog.dismiss();
                                }
                            });
                            return;
                        } else if (emails.size() == 1) {

                            mTFUtils.tellByEmail(emails.get(0), numbers.get(0));

                            return;
                        }
                        // Reached only when the contact has no email entries.
                        mTFUtils.tellByEmail("", numbers.get(0));
                    } else
                    {
                        Toast.makeText(getContext(), getContext().getString(R.string.on_empty_phone_chosen), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        mInviteFacebook.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 3: facebook invitation
                mTFUtils.processInvitation(getContext(), 3, null);

            }
        });

        mInviteTwitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 4: twitter invitation
                mTFUtils.processInvitation(getContext(), 4, null);

            }
        });

        // Opens a picker with type filter 1; the result goes to onRecomenderNumberPicked, until
        // disableWhoInvitesOnCLick removes this listener.
        mWhoInvites.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent pickerIntent = new Intent(mContext, ContactsFragmentActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                ContactMode.setTypeFilter(pickerIntent, 1);
                ContactMode.setMode(ContactMode.PICK_PHONE_NUMBER_FOR_TELL, pickerIntent);
                startActivityForResult(pickerIntent, PICK_RECOMMENDER_NUMBER);
            }
        });

        mUrlDolars.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

    }

    @Override
    public String getName() {
        // The name shown for this screen comes from a string resource.
        return getString(R.string.more_tell_friends);
    }
}
