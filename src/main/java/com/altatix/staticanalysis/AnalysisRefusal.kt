package com.altatix.staticanalysis

/**
 * An analyzer declining the work it was given, for a reason the report shows as it is: the
 * analyzer's failure carries this [message] rather than its name alone.
 */
open class AnalysisRefusal(message: String) : Exception(message)
