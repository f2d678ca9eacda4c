/*
 * Exposes a custom permission name as a compile-time string constant.
 */
package br.com.brilabex.qualitor;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="br.com.brilabex.qualitor.permission.MAPS_RECEIVE";
    }
}
