package com.zalnofen.filemanager.service

/** Interface definition for logging system
 *
 * This class defines a set of methods that can be called to report issues to the logging
 * interface.
 *
 */
interface LoggingService {
    /** Logs an error with a specific error code.
     *
     */
    fun error(code: Int, message: String)

    /** Logs a message to the logging system, typically labelled as a debug level
     * message.
     *
     */
    fun debug(message: String)

    /**
     * Records a breadcrumb message describing a step of the user's actions.
     */
    fun breadcrumb(message: String)
}
