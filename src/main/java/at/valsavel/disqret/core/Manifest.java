/*
 * Holds one permission name constant, the cloud-to-device message permission.
 */
package at.valsavel.disqret.core;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.example.gcm.permission.C2D_MESSAGE";
     }
}
