package com.telvovel.ezscrub.core

/**
 * What to write for a file: the processing mode, the output format and the
 * reason for that choice.
 */
data class ProcessPlan(
    val mode: Mode,
    val output: ImageFormat,
    val reason: String,
)
