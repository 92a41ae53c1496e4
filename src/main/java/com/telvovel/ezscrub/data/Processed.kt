package com.telvovel.ezscrub.data

import com.telvovel.ezscrub.core.ImageFormat
import com.telvovel.ezscrub.core.MetadataReport
import com.telvovel.ezscrub.core.ProcessPlan
import com.telvovel.ezscrub.core.Verifier

/** Pipeline result — bytes not yet written anywhere. */
class Processed(
    val bytes: ByteArray,
    val format: ImageFormat,
    val plan: ProcessPlan,
    val before: MetadataReport,
    val verify: Verifier.Result,
    /** Human note when the picture was downscaled in memory, e.g. "12000×9000 → 4000×3000". */
    val resized: String?,
)
