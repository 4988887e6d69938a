/*
 * Exercises HostStorage over the app's shared preferences: saving, replacing by id, looking up the
 * auto-connect host, deleting, and reading stored JSON that is partly or wholly malformed.
 */
package org.torvitra.a3270.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class HostStorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun oneAutoConnectAtMostReplaceByIdAndDelete() {
        val a = SavedHost(name = "a", host = "h1", autoConnect = true)
        val b = SavedHost(name = "b", host = "h2", autoConnect = true, graphicsMode = "PROGRAMMED_SYMBOLS")
        HostStorage.saveHost(context, a)
        HostStorage.saveHost(context, b)
        // The copy keeps a's id, so it replaces a in its list position instead of adding an entry,
        // and it clears a's auto-connect flag.
        HostStorage.saveHost(context, a.copy(host = "h3", autoConnect = false))
        val bRead = b.copy(graphicsMode = "BOTH") // a stored PROGRAMMED_SYMBOLS reads back as BOTH
        assertEquals(listOf(a.copy(host = "h3", autoConnect = false), bRead), HostStorage.getSavedHosts(context))
        // b is then the only host still flagged for auto-connect.
        assertEquals(bRead, HostStorage.getAutoConnectHost(context))
        HostStorage.deleteHost(context, b.id)
        assertEquals(listOf("h3"), HostStorage.getSavedHosts(context).map { it.host })
    }

    @Test
    fun malformedJsonKeepsTheEntriesParsedBeforeTheFault() {
        val prefs = context.getSharedPreferences("a3270_host_prefs", Context.MODE_PRIVATE)
        // The array's second element is a number, not an object; the entry before it, which has
        // only id and host, is still returned.
        prefs.edit().putString("saved_hosts", "[{\"id\":\"x\",\"host\":\"h\"}, 5]").commit()
        assertEquals(listOf("x"), HostStorage.getSavedHosts(context).map { it.id })
        prefs.edit().putString("saved_hosts", "{not json").commit()
        // Text that does not parse as JSON yields an empty list rather than an exception.
        assertEquals(emptyList<SavedHost>(), HostStorage.getSavedHosts(context))
    }
}
