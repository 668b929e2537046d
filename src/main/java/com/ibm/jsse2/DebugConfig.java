/*
 * Interface fields are implicitly public static final, so the flag is a compile-time constant.
 */
package com.ibm.jsse2;

/*
 * Record layer switch shared by the records, the socket and the engine:
 * when enabled, the first application data record is split off as a
 * 1-byte record.
 */
interface DebugConfig {
    boolean enabled = true;
}
