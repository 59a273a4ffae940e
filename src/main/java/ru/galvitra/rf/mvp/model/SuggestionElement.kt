/*
 * One suggestion entry, which carries nothing but its text.
 */
package ru.galvitra.rf.mvp.model

data class SuggestionElement(val text: String)
