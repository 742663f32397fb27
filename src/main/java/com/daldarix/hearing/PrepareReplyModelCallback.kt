/*
 * A Boolean callback that discards the flag it receives.
 */
package com.daldarix.hearing

internal object PrepareReplyModelCallback : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {}
}
