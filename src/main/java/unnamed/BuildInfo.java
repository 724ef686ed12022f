package unnamed;

/**
 * Build facts handed to {@link FlagEvaluator} by its caller.
 */
public interface BuildInfo {
    /**
     * Tells debug from release. FlagsHolder's map is read for release builds.
     */
    boolean isDebug();
}
