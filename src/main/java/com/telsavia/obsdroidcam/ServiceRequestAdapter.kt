/*
 * Hands callback and request straight to BaseRequestAdapter and adds no behavior.
 */
package com.telsavia.obsdroidcam

internal class ServiceRequestAdapter(callback: AdCallback, request: PlacementRequest) :
    BaseRequestAdapter(callback, request) {
}
