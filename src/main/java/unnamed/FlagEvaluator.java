/*
 * Decides whether a named flag is on: debug builds enable every flag, while release builds enable
 * only names present as keys in FlagsHolder.FLAGS.
 */
package unnamed;

import com.google.common.base.Preconditions;

public final class FlagEvaluator {
    private final boolean isRelease;

    public FlagEvaluator(BuildInfo buildInfo) {
        Preconditions.checkNotNull(buildInfo, "BuildInfo must be non-null");
        this.isRelease = !buildInfo.isDebug();
    }

    public final boolean shouldEnableFlag(String flagName) {
        Preconditions.checkNotNull(flagName, "flagName must not be null");
        if (!this.isRelease) {
            return true;
        }
        return FlagsHolder.FLAGS.get().containsKey(flagName);
    }
}
