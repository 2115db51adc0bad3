package com.evvera.apputils.screenshot

object ScreenshotConfigParser {

	/**
	 * Parses screenshot generation configuration from a filter string.
	 * 
	 * Format: "lang1:F1[page1:page2]/lang2:F2[page3]/lang1:F3[]"
	 * - Languages are separated by "/"
	 * - Forms are prefixed with ":F"
	 * - Pages within brackets "[]" are separated by ":"
	 * - Empty brackets give an empty page list
	 * 
	 * @param screenshotgenerationFilter The filter string containing all configurations
	 * @return Map of language to list of form configurations
	 */
	internal fun parseScreenshotGenerationConfiguration(screenshotgenerationFilter: String): Map<String, List<FormScreenshotConfiguration>> {
		val languageFormMap = mutableMapOf<String, List<FormScreenshotConfiguration>>()
		// Input "en:F1[p1:p2]/de:F2[]" gives en -> F1 with [p1, p2], and de -> F2 with no pages.
		val formEntries = screenshotgenerationFilter.split("/")
		
		formEntries.forEach { form: String ->
			val language = form.split(":").first()
			// Splitting on ":F" removes the "F", and drop(1) skips the language part. A ":F" inside
			// the brackets starts a page name, not a form, and is not split at.
			val formConfigs = form.split(Regex(":F(?![^\\[]*])")).drop(1)
			val formConfigurations = mutableListOf<FormScreenshotConfiguration>()
			formConfigs.forEach { formConfig: String ->
				val formName = "F" + formConfig.substring(0, formConfig.indexOf("["))
				val selectedPages = formConfig.substring(
					formConfig.indexOf("[") + 1, 
					formConfig.indexOf("]")
				)
					.let { 
						// Brackets holding only whitespace give an empty list. Page names are not
						// trimmed.
						if (it.trim().isEmpty()) emptyList() else it.split(":") 
					}
				formConfigurations.add(
					FormScreenshotConfiguration(
						formId = formName,
						selectedPages = selectedPages
					)
				)
			}
			// When a language appears twice, its later entry replaces the earlier one.
			languageFormMap[language] = formConfigurations
		}
		return languageFormMap
	}

	/**
	 * Parses separate language and form filters; every language gets the same form configurations.
	 * 
	 * @param languageFilter Comma-separated list of languages
	 * @param formFilter Comma-separated list of form configurations, each as "formId[page1:page2]"
	 * @return Map of language to list of form configurations
	 */
	internal fun parseScreenshotGenerationConfiguration(
		languageFilter: String,
		formFilter: String
	): Map<String, List<FormScreenshotConfiguration>> {
		val languageFormMap = mutableMapOf<String, List<FormScreenshotConfiguration>>()

		val languages = languageFilter.split(",")
		val formTokens = formFilter.split(",")

		for (language in languages) {
			val formConfig: MutableList<FormScreenshotConfiguration> = ArrayList<FormScreenshotConfiguration>()
			for (formToken in formTokens) {
				// Unlike the combined format, no "F" is added here. The token is used exactly as
				// given.
				val formName = formToken.substring(0, formToken.indexOf("["))
				val selectedPages: List<String> = formToken.substring(formToken.indexOf("[") + 1, formToken.indexOf("]"))
					.let { pages -> 
						if (pages.trim().isEmpty()) emptyList() else pages.split(":") }
				formConfig.add(
					FormScreenshotConfiguration(
						formId = formName, 
						selectedPages = selectedPages)
					)
				}
				// Every language gets the same list instance.
				languageFormMap[language] = formConfig
			}
			return languageFormMap
		}
}
