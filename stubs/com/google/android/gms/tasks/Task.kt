// Stand-in for Google Play services' Task (not served by any reachable registry): the work runs
// at once, and each listener added later hears its result or its failure.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(e: Exception) }

class Task<T>(work: () -> T) {
    private val outcome = runCatching(work)

    fun addOnSuccessListener(l: OnSuccessListener<in T>): Task<T> =
        apply { outcome.onSuccess { l.onSuccess(it) } }

    fun addOnFailureListener(l: OnFailureListener): Task<T> =
        apply { outcome.onFailure { l.onFailure(it as? Exception ?: RuntimeException(it)) } }
}
