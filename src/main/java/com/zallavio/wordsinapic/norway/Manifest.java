/*
 * Exposes the package-qualified C2D_MESSAGE permission name as a string constant.
 */
package com.zallavio.wordsinapic.norway;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.zallavio.wordsinapic.norway.permission.C2D_MESSAGE";
    }
}
