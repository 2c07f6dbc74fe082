package com.welralor.link

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * If a failed resolve is a `wrong_app` error naming another app, open that OWNING app with the
 * ORIGINAL token, or send the user to its store listing with `referrer=zlink=<token>`.
 * Returns true iff handled.
 */
fun LinkClient.handOffToOwningApp(context: Context, token: String, error: LinkException): Boolean {
    if (error.code != "wrong_app") return false
    // An absent or empty app id leaves no owner to hand off to.
    val owner = error.appId?.takeIf { it.isNotEmpty() } ?: return false
    if (owner == appId) return false // our own app: nothing to hand off
    val link = Uri.parse(baseUrl).buildUpon()
        .appendPath("l")
        .appendPath(token)
        .build()
    // Pinning the package restricts the link to the owner; if it can't open it, fall back to the
    // store.
    val opened = start(context, Intent(Intent.ACTION_VIEW, link).setPackage(owner))
    if (opened) return true
    val store = Uri.Builder()
        .scheme("https").authority("play.google.com").path("/store/apps/details")
        .appendQueryParameter("id", owner)
        .appendQueryParameter("referrer", "$REFERRER_KEY=$token")
        .build()
    return start(context, Intent(Intent.ACTION_VIEW, store))
}

/**
 * A missing activity gives false instead of throwing; NEW_TASK lets a non-activity context start
 * it.
 */
private fun start(context: Context, intent: Intent): Boolean = try {
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    true
} catch (e: ActivityNotFoundException) {
    false
}
