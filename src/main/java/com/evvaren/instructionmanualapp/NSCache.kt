/*
 * Maps keys to objects in insertion order, capped at countLimit entries. Reads and writes share
 * one LinkedHashMap, whose removeEldestEntry drops the oldest-written entry after any put that
 * exceeds the limit.
 */
package com.evvaren.instructionmanualapp

class NSCache {
    private val mCacheItems: LinkedHashMapCountLimit = LinkedHashMapCountLimit()
    var countLimit = 100

    fun objectForKey(key: String?): Any? {
        val item = cacheForKey(key) ?: return null
        return item.`object`
    }

    /**
     * Removing before putting moves an existing key to the newest end, so rewriting a key protects
     * it from eviction; reads do not change the order. Example: with countLimit 2, setting a, b, a
     * and then c evicts b.
     */
    fun setObject(obj: Any, key: String?) {
        val cacheItem = cacheForKey(key)
        if (cacheItem != null) {
            mCacheItems.remove(key)
            mCacheItems[key] = obj
        } else {
            val item = Cache()
            item.key = key
            item.`object` = obj
            mCacheItems[key] = obj
        }
    }

    fun removeAllObjects() {
        mCacheItems.clear()
    }

    /**
     * Wraps a stored value in a fresh Cache. A null key is a valid map key here.
     */
    private fun cacheForKey(key: String?): Cache? {
        val value = mCacheItems[key]
        if (value != null) {
            val item = Cache()
            item.key = key
            item.`object` = value
            return item
        }
        return null
    }

    inner class Cache {
        var key: String? = null
        var `object`: Any? = null
    }

    // Drops the eldest entry once more than countLimit items are stored
    inner class LinkedHashMapCountLimit : LinkedHashMap<String?, Any>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String?, Any>?): Boolean {
            return size > countLimit
        }
    }
}
