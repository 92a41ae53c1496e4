package com.telvovel.ezscrub.ui

import android.net.Uri

/** Reads back a file that was just saved. */
internal suspend fun readBackBytes(model: EzScrubViewModel, saved: Uri) = model.storage.readBack(saved)
