/*
 * Carries voice data as a single base64-encoded string.
 */
package ru.galvitra.rf.mvp.model

data class Voice(val base64: String)
