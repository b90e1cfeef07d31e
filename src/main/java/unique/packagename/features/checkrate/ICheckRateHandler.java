package unique.packagename.features.checkrate;

/**
 * Checks the rates of calls and messages to a number's prefix.
 */
public interface ICheckRateHandler {

    /** The rates found for a prefix. */
    class RateInfo {
    }
}
