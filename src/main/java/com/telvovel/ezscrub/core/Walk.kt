package com.telvovel.ezscrub.core

/** One walk of a JPEG/PNG/WEBP file. */
internal class Walk(val report: MetadataReport, val out: ByteArray?)
