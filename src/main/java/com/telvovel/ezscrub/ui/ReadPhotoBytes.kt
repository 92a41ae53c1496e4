package com.telvovel.ezscrub.ui

import android.net.Uri

/** Reads a picture's bytes for the preview. */
internal suspend fun readPhotoBytes(model: EzScrubViewModel, photo: PhotoUi) =
    model.storage.read(Uri.parse(photo.uri))
