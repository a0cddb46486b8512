/*
 * When invoked, reports an impression to the session's ad listener, if one is set.
 */
package com.vungle.ads

class ImpressionNotifier(private val session: AdSession) : () -> Unit {

    override fun invoke() {
        notifyImpression()
    }

    private fun notifyImpression() {
        session.getAdListener()?.onAdImpression(session)
    }
}
