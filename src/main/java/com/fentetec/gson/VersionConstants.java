package com.fentetec.gson;

/**
 * Version constants; IGNORE_VERSIONS marks that no version limit is applied.
 */
final class VersionConstants {
    private VersionConstants() {}
    /**
     * -1.0 lies below any non-negative version, so it serves as the marker for no limit.
     */
    static final double IGNORE_VERSIONS = -1.0;
}
