package com.telvovel.ezscrub.data

import com.telvovel.ezscrub.core.BlackFrame

/** Result of processing a capture: the black-frame analysis plus the
 *  processed, scrubbed image. */
class CaptureOutcome(
    val black: BlackFrame.Result,
    val processed: Processed,
)
