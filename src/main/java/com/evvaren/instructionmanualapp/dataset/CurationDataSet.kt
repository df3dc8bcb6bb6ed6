/*
 * Keeps article groups fetched per query and category in memory, keyed by ArticleGroupKey, and
 * mirrors them to a single JSON file. init loads that file on first access, and each updateDataSet
 * call rewrites the whole file through save. Visit counts and the set of already fetched groups
 * are kept only in memory, so they start empty each time the object is created. updateDataSet does
 * its changes while holding the object's lock, but the read methods do not take it.
 */
package com.evvaren.instructionmanualapp.dataset

import com.evvaren.instructionmanualapp.ApplicationData
import com.evvaren.instructionmanualapp.SafeJSONObject
import com.evvaren.instructionmanualapp.model.ArticleGroup
import com.evvaren.instructionmanualapp.model.ArticleGroupKey
import com.evvaren.instructionmanualapp.model.CurationArticle
import com.evvaren.instructionmanualapp.model.ProductCategoryGroup
import com.evvaren.instructionmanualapp.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.PrintWriter

object CurationDataSet {
    private const val TAG = "CurationDataSet"

    private var articleGroups = mutableMapOf<ArticleGroupKey, ArticleGroup>()
    private var visitCount = mutableMapOf<Long, Int>()

    fun visitArticle(article: CurationArticle) {
        // An article not yet seen counts from zero.
        visitCount[article.articleID] = (visitCount[article.articleID] ?: 0) + 1
    }

    fun visitCount(article: CurationArticle): Int {
        return visitCount[article.articleID] ?: 0
    }

    private val fetchedGroups = mutableSetOf<ArticleGroupKey>()
    /**
     * Stays true until setFetched is called for the key; setAllFetchNeeded makes every key need
     * fetching again.
     */
    fun fetchNeeded(key: ArticleGroupKey): Boolean {
        return !fetchedGroups.contains(key)
    }
    fun setFetched(key: ArticleGroupKey): Boolean {
        // Returns false if the key was already marked as fetched.
        return fetchedGroups.add(key)
    }
    fun setAllFetchNeeded() {
        fetchedGroups.clear()
    }

    var categoryFilter: ProductCategoryGroup? = null

    fun updateDataSet(
        queryParams: SafeJSONObject,
        category: ProductCategoryGroup?,
        data: SafeJSONObject,
        append: Boolean = true) {
        val key = ArticleGroupKey(queryParams, category)
        val articleGroup = ArticleGroup(data)

        synchronized (this) {
            // With append false, the stored group is replaced. With append true, the new page is
            // concatenated onto the existing group, or stored alone if there is none yet.
            val currentGroup = if (append) { articleGroups[key] } else { null }
            val newGroup = currentGroup?.concat(articleGroup) ?: articleGroup
            articleGroups[key] = newGroup

            // Every article in the new data gets its visit count reset to 0, even if it had been
            // visited before.
            visitCount.putAll(articleGroup.articles.map {
                Pair(it.articleID, 0)
            })

            // Saving inside the lock writes the whole map, including groups under other keys.
            save()
        }
    }

    fun getArticleGroup(queryParams: SafeJSONObject, category: ProductCategoryGroup?): ArticleGroup? {
        return articleGroups[ArticleGroupKey(queryParams, category)]
    }

    fun currentArticles(): List<CurationArticle> {
        // Articles from all groups are joined in map iteration order, so an article present in
        // several groups appears more than once.
        return articleGroups.flatMap { it.value.articles }
    }

    fun curationDataSet(): CurationDataSet {
        return this
    }

    init {
        load()
    }

    fun save()  {
        val dataSet = SafeJSONObject.Builder()
        val articleGroups = SafeJSONObject.Builder()
        // Keys are written in their toString form, and load rebuilds them with
        // ArticleGroupKey(String), so the two forms must match.
        for ((key, value) in this.articleGroups) {
            articleGroups.put(key.toString(), value.json)
        }
        dataSet.put("articleGroups", articleGroups.build())
        try {
            val path = ApplicationData.sharedInstance().curationDataPath()
            val file = File(path)
            val pw = PrintWriter(BufferedWriter(FileWriter(file)))
            pw.write(dataSet.toString())
            pw.close()
        } catch (e: Exception) {
            Log.e(TAG, "save $e")
        }
    }

    fun load() {
        val path = ApplicationData.sharedInstance().curationDataPath()
        val dataSet = try {
            FileInputStream(path).use {
                SafeJSONObject(String(it.readBytes()))
            }
        } catch (e: Exception) {
            Log.e(TAG, "load $e")
            // A missing or unreadable file leaves the in-memory groups as they were.
            return
        }
        try {
            val articleGroups = dataSet.getJSONObject("articleGroups")?.map { k, v ->
                Pair(ArticleGroupKey(k), ArticleGroup(v))
            } ?: listOf()
            // The loaded map replaces the current one only if every entry parsed; otherwise the
            // exception is logged and the old map stays.
            this.articleGroups = mutableMapOf(*articleGroups.toTypedArray())
        } catch (e: Exception) {
            Log.e(TAG, "load $e")
        }
    }

}
