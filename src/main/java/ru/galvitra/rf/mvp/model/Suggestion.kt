/*
 * Wraps a list of suggestion entries, each of which holds only its text.
 */
package ru.galvitra.rf.mvp.model

data class Suggestion(val suggestions: List<SuggestionElement>)
