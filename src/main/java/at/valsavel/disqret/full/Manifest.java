package at.valsavel.disqret.full;

/**
 * Wrapper for the permissions defined in the manifest.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Must match the permission name declared in the manifest exactly.
         */
        public static final String C2D_MESSAGE = "at.valsavel.disqret.full.permission.C2D_MESSAGE";
    }

}
