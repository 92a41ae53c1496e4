package com.telvovel.ezscrub.core

/** One metadata field found in an image. */
data class Finding(val category: Category, val label: String, val value: String)
