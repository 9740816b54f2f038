/*
 * Holds one permission name string, built by joining a fixed prefix with the package name.
 */
package com.tortenex.ehomeTEK;

public final class Manifest {
    public static final class permission {
        public static final String ehomeTEK=
            "baidu.push.permission.WRITE_PUSHINFOPROVIDER." + "com.tortenex.ehomeTEK";
    }
}
