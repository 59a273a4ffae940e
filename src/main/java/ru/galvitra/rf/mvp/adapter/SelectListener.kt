/*
 * Callback through which a list reports the suggestion element a user tapped.
 */
package ru.galvitra.rf.mvp.adapter

import ru.galvitra.rf.mvp.model.SuggestionElement

interface SelectListener {
    fun onSelect(suggestion: SuggestionElement)
}
