package com.daldarix.hearing

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File

/**
 * DeviceTier — given this phone (RAM / CPU), should models run "smooth"
 * (Fast) or is there room for ACCURATE models?
 *
 * The decision is resolved ONCE and saved (the user can also override it);
 * the saved preference is the source of truth.
 */
object DeviceTier {

    enum class Tier { FAST, ACCURATE }

    private const val PREFS = "votrix_ui"
    private const val KEY = "device_tier"

    /** Resolves the tier (saved preference → otherwise auto-detect + save). */
    fun resolve(ctx: Context): Tier {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or unrecognised stored value triggers detection and saves the result, so
        // detection runs only until a value is stored.
        val tier = when (prefs.getString(KEY, null)) {
            "accurate" -> Tier.ACCURATE
            "fast" -> Tier.FAST
            else -> {
                val t = detect(ctx)
                prefs.edit().putString(KEY, if (t == Tier.ACCURATE) "accurate" else "fast").apply()
                t
            }
        }
        // Model quality follows the tier
        ModelDownloader.maxQuality = tier == Tier.ACCURATE
        return tier
    }

    /** Write a user-forced choice. */
    fun set(ctx: Context, tier: Tier) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, if (tier == Tier.ACCURATE) "accurate" else "fast").apply()
        ModelDownloader.maxQuality = tier == Tier.ACCURATE
    }

    // ---- detection ----

    private fun detect(ctx: Context): Tier {
        val ramGb = totalRamGb(ctx)
        val bigCores = bigCoreCount()
        val freqMHz = maxCpuMHz()

        // Example: 8 GB RAM, API 31, 2800 MHz and 4 big cores gives ACCURATE. With 6 GB RAM the
        // result is FAST whatever the CPU.
        val accurate = ramGb >= 7.0 &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            (freqMHz == 0 || freqMHz >= 2400) &&                     // unreadable frequency (0) is given the benefit of the doubt
            bigCores >= 3

        val tier = if (accurate) Tier.ACCURATE else Tier.FAST
        Log.i("Hearing",
            "DeviceTier: ram=${"%.1f".format(ramGb)}GB api=${Build.VERSION.SDK_INT} " +
            "cores=$bigCores maxMHz=$freqMHz → $tier")
        return tier
    }

    private fun totalRamGb(ctx: Context): Double = try {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // totalMem is in bytes, so 8589934592 gives 8.0. On failure the value is 0.0, which always
        // yields FAST.
        mi.totalMem / (1024.0 * 1024.0 * 1024.0)
    } catch (_: Exception) { 0.0 }

    private fun bigCoreCount(): Int {
        val freqs = cpuMaxFreqs()
        // If no frequency can be read, every core counts as big.
        if (freqs.isEmpty()) return Runtime.getRuntime().availableProcessors()
        // Example: [1800×4, 2400×3, 3000] has lowest 1800, so 4 cores are big. All-equal
        // frequencies count 0, raised to 1, which fails the ≥3 test.
        val lowest = freqs.min()
        // cores faster than the slowest ones count as "big"; at least one
        return freqs.count { it > lowest }.coerceAtLeast(1)
    }

    private fun maxCpuMHz(): Int {
        val freqs = cpuMaxFreqs()
        // cpuinfo_max_freq is in kHz, so 2841600 becomes 2841 MHz.
        return if (freqs.isEmpty()) 0 else freqs.max() / 1000
    }

    private fun cpuMaxFreqs(): List<Int> {
        val out = mutableListOf<Int>()
        val n = Runtime.getRuntime().availableProcessors()
        for (i in 0 until n) {
            try {
                out += File("/sys/devices/system/cpu/cpu$i/cpufreq/cpuinfo_max_freq")
                    .readText().trim().toInt()
            } catch (_: Exception) { /* unreadable or malformed — skip this core */ }
        }
        return out
    }
}
