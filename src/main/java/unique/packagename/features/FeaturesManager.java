package unique.packagename.features;

import unique.packagename.features.checkrate.CheckRateHandler;
import unique.packagename.features.checkrate.ICheckRateHandler;
import unique.packagename.util.VersionManager;

/**
 * The optional features of this build, each present when VersionManager supports it.
 */
public class FeaturesManager {

    private final ICheckRateHandler mCheckRateHandler =
            VersionManager.isCheckRateSupported() ? new CheckRateHandler() : null;

    /** The rate checks, or null when this build has none. */
    public ICheckRateHandler getCheckRateHandler() {
        return mCheckRateHandler;
    }
}
