/*
 * Reads screenshot-generation extras from an Intent and turns them into a ParseResult holding a
 * language-to-forms map built by ScreenshotConfigParser. A single combined filter string is tried
 * first; the separate language and form filters are used only when it yields nothing, and both
 * must be present.
 */
package com.evvera.apputils.screenshot

import android.content.Intent
import kotlin.jvm.JvmStatic

object ScreenshotIntentParser {
    private const val MODE_KEY = "screenshotgeneration"
    private const val CONFIG_KEY = "screenshotgenerationFilter"
    private const val LANGUAGE_FILTER_KEY = "languageFilter"
    private const val FORM_FILTER_KEY = "formFilter"

    /**
     * Parses the intent for screenshot generation data and returns processed data.
     */
    @JvmStatic
    fun parseIntent(intent: Intent): ParseResult {
        val modeKeyExists = intent.extras?.containsKey(MODE_KEY) ?: false
        val configKeyExists = intent.extras?.containsKey(CONFIG_KEY) ?: false

        // When getString returns a combined filter it is parsed and the separate filters are
        // ignored.
        val parsedConfigs = intent.extras?.getString(CONFIG_KEY)?.let { configString ->
            ScreenshotConfigParser.parseScreenshotGenerationConfiguration(configString)
        } ?: run {
            val languageConfig = intent.extras?.getString(LANGUAGE_FILTER_KEY)
            // The form filter is read only once a language filter exists.
            val formConfig = languageConfig?.let { intent.extras?.getString(FORM_FILTER_KEY) }
            if (languageConfig != null && formConfig != null) {
                ScreenshotConfigParser.parseScreenshotGenerationConfiguration(languageConfig, formConfig)
            } else {
                null
            }
        }

        // With nothing parsed, both flags come back false even if the mode extra is set, for
        // example a mode extra with no filters gives ParseResult(false, false, null).
        return parsedConfigs?.let {
            // isOneByOneMode holds whether the combined filter key exists.
            ParseResult(modeKeyExists, configKeyExists, it)
        } ?: ParseResult(false, false, null)
    }

    data class ParseResult(
        val isScreenshotGenerationMode: Boolean = false,
        val isOneByOneMode: Boolean = false,
        val parsedConfigs: Map<String, List<FormScreenshotConfiguration>>? = null
    )
}
