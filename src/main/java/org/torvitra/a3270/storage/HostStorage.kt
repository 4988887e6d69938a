/*
 * Persists the list of saved hosts as one JSON array string under a single preferences key. Each
 * change reads the whole list through getSavedHosts, edits it in memory and writes it back through
 * saveAll. On load, hosts whose graphicsMode is "PROGRAMMED_SYMBOLS" are turned into "BOTH", and
 * that change reaches storage the next time any host is saved or deleted.
 */
package org.torvitra.a3270.storage

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

object HostStorage {

    private const val PREFS_NAME = "a3270_host_prefs"
    private const val KEY_SAVED_HOSTS = "saved_hosts"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getSavedHosts(context: Context): List<SavedHost> {
        // With nothing stored yet, this returns an empty list without parsing.
        val jsonStr = getPrefs(context).getString(KEY_SAVED_HOSTS, null) ?: return emptyList()
        val list = mutableListOf<SavedHost>()
        try {
            val jsonArray = JSONArray(jsonStr)
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                var host = SavedHost.fromJson(item)
                if (host.graphicsMode == "PROGRAMMED_SYMBOLS") {
                    host = host.copy(graphicsMode = "BOTH")
                }
                list.add(host)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    fun saveHost(context: Context, host: SavedHost) {
        val list = getSavedHosts(context).toMutableList()
        // Matching is by id alone, and if ids repeat only the first match is replaced.
        val index = list.indexOfFirst { it.id == host.id }
        
        // Keeps at most one auto-connect host. Example: A(auto) and B stored, B saved with
        // autoConnect set, so A is cleared and B replaced, leaving only B flagged. Saving with
        // autoConnect false leaves other hosts untouched.
        if (host.autoConnect) {
            // Unset auto connect on others
            for (i in list.indices) {
                if (list[i].autoConnect) {
                    list[i] = list[i].copy(autoConnect = false)
                }
            }
        }
        
        if (index >= 0) {
            list[index] = host
        } else {
            list.add(host)
        }
        
        saveAll(context, list)
    }

    fun deleteHost(context: Context, hostId: String) {
        // An unknown id leaves the list unchanged but it is still rewritten.
        val list = getSavedHosts(context).filter { it.id != hostId }
        saveAll(context, list)
    }

    fun getAutoConnectHost(context: Context): SavedHost? {
        // Returns the first flagged host in stored order, or null when none is flagged.
        return getSavedHosts(context).firstOrNull { it.autoConnect }
    }

    private fun saveAll(context: Context, list: List<SavedHost>) {
        val jsonArray = JSONArray()
        for (host in list) {
            jsonArray.put(host.toJson())
        }
        // Replaces the whole stored array, so the list passed in must already hold every host to
        // keep.
        getPrefs(context).edit().putString(KEY_SAVED_HOSTS, jsonArray.toString()).apply()
    }
}
