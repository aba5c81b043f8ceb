/*
 * Maps each probe scenario to its command name, its operation name and the worker mode a worker
 * reports, plus a zero-frame count for the zero-writing scenarios. The companion lookups resolve a
 * scenario from any of the three strings. acceptsFailure decides whether a failed worker run is
 * the outcome expected for that scenario.
 */
package net.renvezo.homepodbridge.halprobe

/**
 * zeroFrames is nonzero only for the six ZERO_ entries.
 */
enum class ProbeScenario(
    val command: String,
    val operation: String,
    val workerMode: String,
    val zeroFrames: Int = 0,
) {
    CONTROL("probe-hal-streams", "streams", "none"),
    EXIT_FDS("probe-hal-exit-fds", "streams-exit-fds", "after-fds"),
    EXIT_MAP("probe-hal-exit-map", "streams-exit-map", "after-map"),
    EXIT_STATUS("probe-hal-exit-status", "streams-exit-status", "after-status"),
    HANG("probe-hal-worker-hang", "streams-worker-hang", "hang"),
    ZERO_21MS(
        "probe-hal-zero-21ms",
        "streams-zero-21ms",
        "zero-21ms",
        928,
    ),
    ZERO_2MS("probe-hal-zero-2ms", "streams-zero-2ms", "zero-2ms", 88),
    ZERO_1MS("probe-hal-zero-1ms", "streams-zero-1ms", "zero-1ms", 44),
    ZERO_HALF_MS("probe-hal-zero-half-ms", "streams-zero-half-ms", "zero-half-ms", 22),
    ZERO_INPUT_EXIT(
        "probe-hal-zero-input-exit",
        "streams-zero-input-exit",
        "zero-input-exit",
        928,
    ),
    ZERO_OUTPUT_BLOCK(
        "probe-hal-zero-output-block",
        "streams-zero-output-block",
        "zero-output-block",
        928,
    ),
    POLICY_INPUT(
        "probe-policy-capture",
        "policy-capture",
        "policy-capture",
    ),
    POLICY_FAST(
        "probe-policy-capture-fast",
        "policy-capture-fast",
        "policy-capture-fast",
    ),
    POLICY_MINIMUM(
        "probe-policy-capture-minimum",
        "policy-capture-minimum",
        "policy-capture-minimum",
    ),
    POLICY_SMALLER(
        "probe-policy-capture-smaller",
        "policy-capture-smaller",
        "policy-capture-smaller",
    ),
    POLICY_POLL("probe-policy-capture-poll", "policy-capture-poll", "policy-capture-poll"),
    POLICY_HALF(
        "probe-policy-capture-half",
        "policy-capture-half",
        "policy-capture-half",
    ),
    POLICY_FORWARD("probe-policy-forward", "policy-forward", "policy-forward"),
    LIVE("internal-live", "live", "live"),
    LIVE_ZERO("internal-live-zero", "live-zero", "live-zero"),
    ;

    fun live(): Boolean = this == LIVE || this == LIVE_ZERO

    /**
     * True for every POLICY_ entry and for both live entries.
     */
    fun policyInput(): Boolean =
        this == POLICY_INPUT ||
            this == POLICY_FAST ||
            this == POLICY_MINIMUM ||
            this == POLICY_POLL ||
            this == POLICY_HALF ||
            this == POLICY_SMALLER ||
            this == POLICY_FORWARD ||
            live()

    fun acceptsFailure(
        exitCode: Int,
        timedOut: Boolean,
        forced: Boolean,
        diagnostics: String?,
    ): Boolean {
        // Diagnostics must contain FAULT_CHECKPOINT=<workerMode> as a whole line. The prefixed
        // newline lets the first line match, and the match needs a newline after the value. Null
        // diagnostics become the text null and never match. CONTROL never accepts a failure.
        if (
            this == CONTROL ||
            "\n$diagnostics".contains("\nFAULT_CHECKPOINT=$workerMode\n").not()
        ) {
            return false
        }
        // Order matters: HANG and ZERO_INPUT_EXIT are decided before the zeroFrames test, which
        // would otherwise reject ZERO_INPUT_EXIT. 128 + 9 = 137 is the usual exit status of a
        // process killed by signal 9.
        if (this == HANG) return timedOut && forced && exitCode == 128 + 9
        if (this == ZERO_INPUT_EXIT) return !timedOut && !forced && exitCode == 75
        if (zeroFrames > 0) return false
        // The policy and live entries, and all remaining entries other than EXIT_STATUS, expect
        // 73; EXIT_STATUS expects 74. Both cases also require no timeout and no forced stop.
        val expected = if (this == EXIT_STATUS) 74 else 73
        return !timedOut && !forced && exitCode == expected
    }

    companion object {
        @JvmStatic
        fun forCommand(value: String?): ProbeScenario? =
            entries.firstOrNull {
                // POLICY_FORWARD, LIVE and LIVE_ZERO cannot be selected by command, though they
                // can still be found by operation or worker mode.
                it != POLICY_FORWARD && !it.live() && it.command == value
            }

        @JvmStatic
        fun forOperation(value: String?): ProbeScenario? =
            entries.firstOrNull { it.operation == value }

        @JvmStatic
        fun forWorker(value: String?): ProbeScenario? =
            entries.firstOrNull { it.workerMode == value }
    }
}
