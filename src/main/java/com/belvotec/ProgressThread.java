package com.belvotec;

import android.os.Handler;

/**
 * Thread that busy-waits while running is 1; any other value set through setRunning lets it log
 * and finish.
 */
class ProgressThread extends Thread {
    volatile int running;
    Handler handler;
    final BelvoTec montage;

    ProgressThread(BelvoTec montage, Handler h) {
        this.montage = montage;
        this.handler = h;
        // Set here and not in run, so that a stop request made before run starts is kept.
        this.running = 1;
    }

    public void run() {
        // spins until another thread changes the state
        while (this.running == 1) {
        }
        BelvoTec.log("Progress thread not running anymore....");
    }

    final void setRunning(int state) {
        this.running = state;
    }
}
