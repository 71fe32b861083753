/*
 * Exposes the C2D_MESSAGE permission name as a string constant.
 */
package hk.com.quavonex.netzhome;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.smarthome.permission.C2D_MESSAGE";
    }
}
