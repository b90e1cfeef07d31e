package com.voipswitch.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Small working replacement of the maker's core library contact: an address-book contact with
 * its display name and phones; a phone with an app login is a buddy phone.
 */
public class Contact implements Parcelable {

    private final String mDisplayName;
    private final List<Phone> mPhones;

    public Contact(String displayName, List<Phone> phones) {
        mDisplayName = displayName;
        mPhones = phones;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public List<Phone> getPhones() {
        return mPhones;
    }

    /** The first phone that belongs to an app user, or null. */
    public Phone getFirstBuddyPhone() {
        for (Phone phone : mPhones) {
            if (phone.getLogin() != null && !phone.getLogin().isEmpty()) {
                return phone;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDisplayName);
        dest.writeTypedList(mPhones);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            String displayName = source.readString();
            List<Phone> phones = new ArrayList<>();
            source.readTypedList(phones, Phone.CREATOR);
            return new Contact(displayName, phones);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
