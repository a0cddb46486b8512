/*
 * When invoked, tells the session's listener, if any, that the ad started.
 */
package com.vungle.ads

class PlayStartNotifier(private val session: AdSession) : () -> Unit {

    override fun invoke() {
        notifyStart()
    }

    private fun notifyStart() {
        session.getAdListener()?.onAdStart(session)
    }
}
