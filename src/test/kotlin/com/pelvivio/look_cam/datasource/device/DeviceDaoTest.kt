/*
 * Runs the device DAO's queries against an in-memory Room DeviceDatabase built on the Robolectric
 * context. Main-thread queries are allowed, so each call runs synchronously inside the test. One
 * test covers insert-ignore, ordering, counting and deletes; the other covers the per-column
 * update queries and the rules some of them apply.
 */
package com.pelvivio.look_cam.datasource.device

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.pelvivio.look_cam.datasource.device.db.DeviceDatabase
import com.pelvivio.look_cam.datasource.device.db.DeviceDbEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The DAO's SQL against the real Room database. */
@RunWith(RobolectricTestRunner::class)
class DeviceDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(),
        DeviceDatabase::class.java,
    ).allowMainThreadQueries().build()
    private val dao = db.deviceDao()

    /**
     * Closing after each test drops the in-memory database.
     */
    @After
    fun close() = db.close()

    private fun row(id: String, sortIndex: Int, createdAt: Long, syncSource: String = "local") =
        DeviceDbEntity(deviceId = id, alias = id, password = "pw", sortIndex = sortIndex, createdAt = createdAt, syncSource = syncSource)

    @Test
    fun listIsOrderedAndDuplicatesAreIgnored() {
        // On an empty table, maxSortIndex reports 0.
        assertEquals(0, dao.maxSortIndex())
        dao.insertIgnore(row("C", sortIndex = 2, createdAt = 1))
        dao.insertIgnore(row("B", sortIndex = 1, createdAt = 5))
        dao.insertIgnore(row("A", sortIndex = 1, createdAt = 3))
        // A duplicate id is not inserted: insertIgnore returns -1, and the first row's alias "A"
        // survives.
        assertEquals(-1L, dao.insertIgnore(row("A", sortIndex = 9, createdAt = 9).copy(alias = "other")))
        // Rows sort by sortIndex first, so C at index 2 comes last although it was inserted first;
        // A and B tie at index 1.
        assertEquals(listOf("A", "B", "C"), dao.getAll().map { it.deviceId })
        assertEquals("A", dao.getById("A")?.alias)
        assertEquals(2, dao.maxSortIndex())
        assertEquals(3, dao.count())

        assertEquals(1, dao.deleteById("B"))
        assertNull(dao.getById("B"))
        // deleteAll returns the number of rows removed, which is two once B is gone.
        assertEquals(2, dao.deleteAll())
        assertEquals(0, dao.count())
    }

    @Test
    fun updatesFollowTheirRules() {
        dao.insertOrReplace(listOf(row("L", 0, 0), row("S", 1, 0, syncSource = "bind")))
        // A bound row keeps a known type; an unknown one may still be set.
        assertEquals(1, dao.updateDeviceType("S", "ipcaudio"))
        // S is bound and already typed ipcaudio, so setting ipc affects no row, while the local
        // row L still takes a type.
        assertEquals(0, dao.updateDeviceType("S", "ipc"))
        assertEquals(1, dao.updateDeviceType("L", "ipc"))
        assertEquals("ipcaudio", dao.getById("S")?.deviceType)

        dao.update(dao.getById("L")!!.copy(networkTypeResolved = true, isOnline = true))
        // Setting the expected network type also clears networkTypeResolved and isOnline, which
        // were set to true just before.
        dao.updateExpectedNetworkType("L", expectedFourG = true)
        val changed = dao.getById("L")!!
        assertEquals(true, changed.expectedNetworkType4G)
        assertFalse(changed.networkTypeResolved)
        assertFalse(changed.isOnline)

        dao.updatePassword("L", "new")
        dao.updateTimeFlagCapability("L", supportsTimeFlag = true, timeStatus = 2)
        dao.updateDeviceNetworkIdentity("L", imei = "860000000000001", iccid = "8986000000")
        dao.updateDefaultPasswordPromptSuppressed("L", suppressed = true)
        // Each column update changes only its own fields; the expected row is the original plus
        // every change made above.
        assertEquals(
            row("L", 0, 0).copy(
                password = "new", deviceType = "ipc", supportsTimeFlag = true, timeStatusCapability = 2,
                deviceImei = "860000000000001", deviceIccid = "8986000000", expectedNetworkType4G = true,
                defaultPasswordPromptSuppressed = true,
            ),
            dao.getById("L"),
        )
        // An update for an unknown id affects no row and returns 0.
        assertEquals(0, dao.updatePassword("missing", "x"))
    }
}
