package com.telvovel.ezscrub.core

/** Raised when a file can't be stripped losslessly or is damaged. */
class ScrubException(message: String) : Exception(message)
