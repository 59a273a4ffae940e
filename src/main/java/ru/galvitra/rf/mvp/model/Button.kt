/*
 * An answer button attached to a message; every field is optional.
 */
package ru.galvitra.rf.mvp.model

data class Button(
    val name: String? = null,
    val type: Int? = null,
    val content: String? = null,
    val description: String? = null,
    val messageId: Int? = null
)
