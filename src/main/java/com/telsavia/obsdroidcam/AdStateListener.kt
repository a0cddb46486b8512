/*
 * Sets the player's adState for each playback event before passing the event to the base listener,
 * so the state is already updated when base handling runs.
 */
package com.telsavia.obsdroidcam

// Updates the player's ad state as playback callbacks arrive.
internal class AdStateListener(callback: AdCallback, private val player: AdPlayer) :
    BaseAdListener(callback) {

    override fun onAdEnd(placementId: String?) {
        player.adState = AdPlayer.AdState.FINISHED
        super.onAdEnd(placementId)
    }

    override fun onAdStart(placementId: String?) {
        player.adState = AdPlayer.AdState.PLAYING
        // Marked before logging so the logged metric ends at ad start.
        player.validationToPresentMetric.markEnd()
        MetricLogger.logMetric(player.validationToPresentMetric, player.logEntry)
        super.onAdStart(placementId)
    }

    override fun onFailure(error: Sa) {
        player.adState = AdPlayer.AdState.ERROR
        super.onFailure(error)
    }
}
