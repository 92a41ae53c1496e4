package com.telvovel.ezscrub.core

object Planner {
    /** Resolve the concrete output format from the user's choice and the input. */
    fun resolveOutput(input: ImageFormat, choice: OutputFormat): ImageFormat = when (choice) {
        OutputFormat.JPEG -> ImageFormat.JPEG
        OutputFormat.PNG -> ImageFormat.PNG
        OutputFormat.WEBP -> ImageFormat.WEBP
        // Keep the original type when it can be stripped losslessly; otherwise JPEG.
        OutputFormat.SAME ->
            if (input.losslessStrip) input else ImageFormat.JPEG
    }

    /**
     * Checks run in order, and the first match sets the reason. LOSSLESS is returned only when the
     * input is lossless-strippable, the format is unchanged, there is no watermark and the
     * orientation is 1.
     */
    fun plan(
        input: ImageFormat,
        orientation: Int,
        watermark: Boolean,
        choice: OutputFormat,
    ): ProcessPlan {
        val out = resolveOutput(input, choice)
        // Input can't be stripped losslessly → must re-encode.
        if (!input.losslessStrip) {
            return ProcessPlan(Mode.REENCODE, out, "${input.label} is converted to ${out.label}")
        }
        // Different output format → must re-encode.
        if (out != input) {
            return ProcessPlan(Mode.REENCODE, out, "converted to ${out.label}")
        }
        // Same format, lossless input: re-encode only if pixels change.
        if (watermark) return ProcessPlan(Mode.REENCODE, out, "watermark added")
        // Any value other than 1, including values outside 1..8, forces a re-encode.
        if (orientation != 1) return ProcessPlan(Mode.REENCODE, out, "rotation applied to pixels")
        return ProcessPlan(Mode.LOSSLESS, out, "lossless — pixels untouched")
    }
}
