package unique.packagename.features.checkrate;

import android.content.Context;

/**
 * Checks the rates of calls and messages to a number's prefix.
 */
public interface ICheckRateHandler {

    /** The listener gets the reply of each check made after it was registered. */
    void registerListener(ICheckRateListener listener);

    /** Drops the listener if it is the one registered last. */
    void unregisterListener(ICheckRateListener listener);

    /** Asks the web API for the rates of the prefix (a number, or its start). */
    void check(Context context, String userName, String password, String prefix);

    /** The rates found for a prefix. */
    class RateInfo {
        /** The prefix the rates are for, as the web API names it ("int" marks an international one). */
        public String mPrefix;
        /** The call rate per minute with its currency, e.g. "0.0215 USD"; "" when none was found. */
        public String mRate;
        /** The rate of one SMS, in the same form. */
        public String mSmsRate;
    }

    interface ICheckRateListener {
        /** The reply to a check of the prefix. */
        void onCheckRate(RateInfo rateInfo, String prefix);
    }
}
