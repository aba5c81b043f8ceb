/*
 * Fixed settings for a DexKit-based lookup: module id, schema number, profile hash, and host and
 * target package sets that both name only SystemUI, with no feature prefixes.
 */
package net.renvezo.homepodbridge.compat

import net.renvezo.homepodbridge.BuildConfig

internal object DexKitConfig {
    const val MODULE_ID = "net.renvezo.homepodbridge"
    /**
     * A getter, so the build's version code is read on each access.
     */
    val MODULE_VERSION: Int get() = BuildConfig.VERSION_CODE
    const val SCHEMA = 2
    const val PROFILE_HASH = "cae4ad6001675f5ebc246b5e9433d2448cbc713b9b89b123eb3338b2c8028639"
    val HOSTS = setOf("com.android.systemui")
    val TARGETS = setOf("com.android.systemui")
    val FEATURE_PREFIXES = emptySet<String>()
    /**
     * SystemUI is keyed on versions 36 and 37, here as Long values and in PROFILE_PACKAGES as Int
     * keys.
     */
    val KNOWN_VERSIONS = mapOf("com.android.systemui" to setOf(36L, 37L))
    val PROFILE_PACKAGES = mapOf(36 to setOf("com.android.systemui"), 37 to setOf("com.android.systemui"))
    /**
     * Fully qualified class names expected in SystemUI; ${'$'} writes a literal dollar sign, the
     * separator of nested class binary names, without starting a string template.
     */
    val CLASSES_BY_TARGET = mapOf(
        "com.android.systemui" to
            listOf(
                "com.android.settingslib.volume.MediaSessions",
                "com.android.settingslib.volume.MediaSessions${'$'}SessionId",
                "com.android.settingslib.volume.MediaSessions${'$'}SessionId${'$'}Media",
                "com.android.settingslib.volume.MediaSessions${'$'}VolumeInfo",
                "com.android.systemui.volume.VolumeDialogControllerImpl",
                "com.android.systemui.volume.VolumeDialogControllerImpl${'$'}MediaSessionsCallbacks",
                "com.android.systemui.volume.reducer.VolumePanelReducer",
                "com.samsung.systemui.splugins.volume.VolumePanelAction",
                "com.samsung.systemui.splugins.volume.VolumePanelAction${'$'}ActionType",
                "com.samsung.systemui.splugins.volume.VolumePanelState",
            ),
    )
}
