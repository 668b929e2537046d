/*
 * Holds a delegated task's outcome. state is volatile, so a thread polling getState sees the
 * worker thread's update.
 */
package com.ibm.jsse2;

import java.io.IOException;

// Handshake work handed out as a delegated task; subclasses implement Runnable.
abstract class PendingTask
{

    // 0 pending, 1 done, 2 failed
    volatile int state;
    IOException failure;

    int getState()
    {
        return state;
    }

    IOException getException()
    {
        return failure;
    }
}
