package com.evvera.apputils.screenshot

/**
 * Configuration for a specific form to be captured during screenshot generation.
 * 
 * @property formId The unique identifier of the form to capture
 * @property selectedPages List of page IDs within the form that should be captured.
 */
data class FormScreenshotConfiguration(
    val formId: String,
    val selectedPages: List<String>
)
