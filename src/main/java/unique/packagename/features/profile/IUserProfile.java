package unique.packagename.features.profile;

/**
 * The signed-up user's profile.
 */
public interface IUserProfile {

    String getPhone();

    String getFirstName();

    String getLastName();

    Editor edit();

    /** Changes to the profile, stored on commit. */
    interface Editor {

        Editor setLogin(String login);

        void commit();
    }
}
