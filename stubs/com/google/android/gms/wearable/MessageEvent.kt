// Stand-in for Google Play services' Wearable MessageEvent: a message the Wear host hands in.
package com.google.android.gms.wearable

class MessageEvent(val path: String, val data: ByteArray?)
