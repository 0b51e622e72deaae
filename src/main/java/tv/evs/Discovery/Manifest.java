/*
 * Exposes the discovery permission name as a constant for code use.
 */
package tv.evs.Discovery;

public final class Manifest {
    public static final class permission {
        public static final String RUN_DISCOVERY_SERVICE="tv.evs.permission.RUN_DISCOVERY_SERVICE";
    }
}
