/*
 * Passed from the number screen to the activity and, as a Parcelable, into the code screen's
 * arguments. preparedNumber is not a constructor parameter, so it is filled in after construction.
 */
package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A phone number being registered: its country and the number prepared for the web API
 * (country calling code and national number, digits only).
 */
public class RegistrationNumber implements Parcelable {

    public String countryIso;
    public String countryCode;
    /**
     * Starts empty, not null, so reading it before it is prepared gives "".
     */
    public String preparedNumber = "";

    public RegistrationNumber(String countryIso, String countryCode) {
        this.countryIso = countryIso;
        this.countryCode = countryCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(countryIso);
        dest.writeString(countryCode);
        dest.writeString(preparedNumber);
    }

    public static final Creator<RegistrationNumber> CREATOR = new Creator<RegistrationNumber>() {
        @Override
        public RegistrationNumber createFromParcel(Parcel source) {
            // Java evaluates the arguments left to right, so the first read is the ISO code and
            // the second the calling code, which matches the write order. preparedNumber is read
            // third.
            RegistrationNumber number = new RegistrationNumber(source.readString(), source.readString());
            number.preparedNumber = source.readString();
            return number;
        }

        @Override
        public RegistrationNumber[] newArray(int size) {
            return new RegistrationNumber[size];
        }
    };
}
