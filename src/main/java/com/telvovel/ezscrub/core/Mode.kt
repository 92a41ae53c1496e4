package com.telvovel.ezscrub.core

/**
 * Whether the scrubber keeps the original encoded image ([LOSSLESS]) or re-encodes it ([REENCODE]).
 */
enum class Mode { LOSSLESS, REENCODE }
