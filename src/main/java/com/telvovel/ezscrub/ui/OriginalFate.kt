package com.telvovel.ezscrub.ui

/** What ended up happening to the original source file for one photo. */
enum class OriginalFate(val label: String) {
    /**
     * Only DELETED means the original is gone; PENDING still awaits confirmation, and every other
     * value keeps it.
     */
    KEPT("Original kept"),
    DELETED("Original deleted"),
    DELETE_DECLINED("Original kept (delete not confirmed)"),
    DELETE_UNAVAILABLE("Original kept (Android doesn't allow deleting this one)"),
    DELETE_FAILED("Original kept (delete failed)"),
    PENDING("Waiting for delete confirmation"),
}
