/*
 * Stores search terms as one JSON array string under the key terms in a private SharedPreferences
 * file. Each change rewrites the whole list and returns it, so callers can publish it directly.
 */
package com.prirotia.XiaoKa.chat

import android.content.Context
import org.json.JSONArray

/** 搜索历史：存在 SharedPreferences，最新的在前，不重复 */
class SearchHistoryStore(context: Context) {
    private val prefs = context.getSharedPreferences("search_history", Context.MODE_PRIVATE)

    fun load(): List<String> {
        val a = JSONArray(prefs.getString("terms", "[]"))
        return List(a.length()) { a.getString(it) }
    }

    /**
     * For example, with [a, b] stored, add(b) removes b and puts it first, giving [b, a].
     */
    fun add(term: String): List<String> = save(listOf(term) + (load() - term))

    fun remove(term: String): List<String> = save(load() - term)

    fun clear(): List<String> = save(emptyList())

    private fun save(terms: List<String>): List<String> {
        prefs.edit().putString("terms", JSONArray(terms).toString()).apply()
        return terms
    }
}
