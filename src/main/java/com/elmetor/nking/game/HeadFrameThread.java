package com.elmetor.nking.game;

import com.elmetor.nking.net.GameSession;

/**
 * Thread that supplies the opponent's move for a round, either from the
 * connected session or at random.
 */
public final class HeadFrameThread extends Thread {
    private rpsHeadFrame frame;

    protected HeadFrameThread(rpsHeadFrame frame) {
        this.frame = frame;
    }

    /**
     * Runs off the UI thread because both branches poll or sleep until a move arrives or the round
     * ends.
     */
    public final void run() {
        if (GameSession.connected) {
            frame.waitForOpponent();
        } else {
            frame.chooseRandomMove();
        }
    }
}
