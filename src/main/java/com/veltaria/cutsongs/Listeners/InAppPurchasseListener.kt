/*
 * Base listener whose ad callbacks do nothing, for subclasses to override.
 */
package com.veltaria.cutsongs.Listeners

import io.github.tslamic.prem.PremiumerListener

open class InAppPurchasseListener : PremiumerListener {
    override fun onShowAds() {}
    override fun onHideAds() {}
}
