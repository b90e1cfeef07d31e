package unique.packagename.features.recomend;

/**
 * Hears the web API's answers about who recommended the app to the user.
 */
public interface IRecomendationProvider {

    /** type "pn" (value: a phone number), "un" (value: a user name) or "" (nobody). */
    void onWhoRecomendsResponse(String type, String value);

    /** The recommender was set; s is the number set. */
    void onRecomenderSetResponse(String s);

    /** The user already has this recommender, which can't be changed. */
    void onRecomenderAlreadySet(String recomender);
}
