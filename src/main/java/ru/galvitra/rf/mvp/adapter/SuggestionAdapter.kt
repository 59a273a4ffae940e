/*
 * Shows the elements of a Suggestion as a RecyclerView list, one inflated suggestion_item row per
 * element. The list starts empty, and getItemCount and onBindViewHolder both read whichever
 * Suggestion is current. Tapping a row passes that element to the SelectListener supplied at
 * construction.
 */
package ru.galvitra.rf.mvp.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.NonNull
import androidx.recyclerview.widget.RecyclerView

import ru.galvitra.rf.R
import ru.galvitra.rf.mvp.model.Suggestion

class SuggestionAdapter(val listener: SelectListener)
    : RecyclerView.Adapter<SuggestionAdapter.ViewHolder>() {

    val LOG_TAG = "SuggestionAdapter"

    private var suggestion: Suggestion = Suggestion(mutableListOf())

    /**
     * Swaps only the held reference; no change notification is sent from here, so the caller has
     * to refresh the list itself.
     */
    fun setSuggestion(suggestion: Suggestion) {
        this.suggestion = suggestion
    }

    @NonNull
    override fun onCreateViewHolder(@NonNull parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.suggestion_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        Log.d(LOG_TAG, "suggestion size: ${suggestion.suggestions.size}")
        return suggestion.suggestions.size
    }

    override fun onBindViewHolder(@NonNull holder: ViewHolder, position: Int) {
        holder.suggestion.text = suggestion.suggestions[position].text

        // The click reports the element at the position this row was bound to.
        holder.itemView.setOnClickListener {
            listener.onSelect(suggestion.suggestions[position])
        }
    }

    class ViewHolder(@NonNull view: View) : RecyclerView.ViewHolder(view) {

        val suggestion: TextView = view.findViewById(R.id.tv_suggestion)
    }
}
