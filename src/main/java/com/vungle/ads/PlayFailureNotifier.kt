/*
 * When invoked, reports the error given at construction to the session's listener as a play
 * failure.
 */
package com.vungle.ads

import com.telsavia.obsdroidcam.AdError;

class PlayFailureNotifier(private val session: AdSession, private val error: AdError) : () -> Unit {

    override fun invoke() {
        notifyFailure()
    }

    private fun notifyFailure() {
        session.getAdListener()?.onAdFailedToPlay(session, error)
    }
}
