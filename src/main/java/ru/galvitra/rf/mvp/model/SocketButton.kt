/*
 * Button as Gson maps it from capitalized JSON field names; unlike Button, it has no messageId.
 */
package ru.galvitra.rf.mvp.model

import com.google.gson.annotations.SerializedName

data class SocketButton(
    @SerializedName("Name")
    val name: String? = null,
    @SerializedName("Type")
    val type: Int? = null,
    @SerializedName("Content")
    val content: String? = null,
    @SerializedName("Description")
    val description: String? = null
)
