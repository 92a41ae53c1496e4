/*
 * Failure whose message is shown to users, thrown by the scrub pipeline.
 */
package com.telvovel.ezscrub.data

class ProcessException(message: String) : Exception(message)
