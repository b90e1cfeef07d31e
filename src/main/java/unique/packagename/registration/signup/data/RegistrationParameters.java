/*
 * Holds the username form's values on their way to the activity's register and login calls, and
 * can travel in a Bundle as a Parcelable. Its fields are public and mutable.
 */
package unique.packagename.registration.signup.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the user entered to register or log in by username.
 */
public class RegistrationParameters implements Parcelable {

    public String user;
    public String password;
    public String email;
    public String displayName;

    public RegistrationParameters(String user, String password, String email, String displayName) {
        this.user = user;
        this.password = password;
        this.email = email;
        this.displayName = displayName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The four strings go into the Parcel in this order with no keys, so createFromParcel must
        // read them in the same order.
        dest.writeString(user);
        dest.writeString(password);
        dest.writeString(email);
        dest.writeString(displayName);
    }

    public static final Creator<RegistrationParameters> CREATOR = new Creator<RegistrationParameters>() {
        @Override
        public RegistrationParameters createFromParcel(Parcel source) {
            // Arguments are evaluated left to right, so the four reads land in user, password,
            // email and displayName as written.
            return new RegistrationParameters(source.readString(), source.readString(), source.readString(),
                    source.readString());
        }

        @Override
        public RegistrationParameters[] newArray(int size) {
            return new RegistrationParameters[size];
        }
    };
}
