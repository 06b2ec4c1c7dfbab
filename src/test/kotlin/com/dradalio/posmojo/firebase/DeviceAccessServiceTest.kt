/*
 * Follows device-access invites through DeviceAccessService. The owner generates an invite, the
 * officer finds it by its access code and saves it as acknowledged, and the owner accepts it,
 * while listeners on the row record each state they are handed. A second invite is rejected
 * without being acknowledged. Setup seeds user officer1 and branch br1, because accepting must add
 * br1 to the officer's branch_ids and create a branch user with role officer.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.base.toYearMonthDayInt
import com.dradalio.posmojo.firebase.pojo.Branch
import com.dradalio.posmojo.firebase.pojo.BranchRow
import com.dradalio.posmojo.firebase.pojo.DeviceAccessRow
import com.dradalio.posmojo.firebase.pojo.User
import com.dradalio.posmojo.statics.DeviceAccessState
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DeviceAccessServiceTest {

    private val db get() = FirebaseFirestore.getInstance()

    @Before
    fun setUp() {
        FirebaseFirestore.resetForTests()
        db.collection(FirestorePath.pathUser()).document("officer1").set(User(name = "Officer"))
        db.collection(FirestorePath.pathBranch()).document("br1").set(Branch("Main", "biz1", 1, Date().toYearMonthDayInt()))
    }

    @Test
    fun listenersSeeTheOfficersAcknowledgeAndTheOwnersAcceptOrReject() {
        val service = DeviceAccessService()
        val invite = answer<DeviceAccessRow> { service.generateDeviceAccessByOfficerDevice("biz1", "br1", "owner1", it) }
        val ownerSeen = ArrayList<DeviceAccessState?>()
        var ownerRow = invite
        // The owner's listener keeps the latest row it is handed, and accept is called with that
        // row, so it carries the acknowledged state and the officer's id.
        service.listenerData(invite) { ownerSeen.add(it.data.access_state); ownerRow = it }

        // the officer's device finds the invite by its code and acknowledges it (DeviceAccessScanActivity)
        val found = answer<DeviceAccessRow?> { service.findByAccessCode(invite.data.access_code!!, it) }!!
        found.data.access_state = DeviceAccessState.officer_acknowledge
        found.data.user_id_access = "officer1"
        val acknowledged = answer<DeviceAccessRow> { service.save(found, it) }
        val officerSeen = ArrayList<DeviceAccessState?>()
        service.listenerData(acknowledged) { officerSeen.add(it.data.access_state) }
        // Delivers the pending listener events before accept runs.
        ShadowLooper.idleMainLooper()

        // the owner's screen accepts the row its listener was handed (DeviceAccessByOfficerActivity)
        val branch = answer<BranchRow> { service.accept(ownerRow, null, it) }
        // Drains the callbacks caused by accept before the recorded lists are checked.
        ShadowLooper.idleMainLooper()
        // The owner's listener must see every state in order, starting with the invite state
        // stored when it was attached.
        assertEquals(
            listOf(DeviceAccessState.owner_invite, DeviceAccessState.officer_acknowledge, DeviceAccessState.owner_accept),
            ownerSeen)
        assertEquals(DeviceAccessState.owner_accept, officerSeen.last())
        assertEquals("br1", branch.id)
        assertEquals(listOf("br1"), stored(FirestorePath.pathUser(), "officer1")["branch_ids"])
        assertEquals("officer", stored(FirestorePath.pathBranchUser("br1"), "officer1")["role"])

        val second = answer<DeviceAccessRow> { service.generateDeviceAccessByOfficerDevice("biz1", "br1", "owner1", it) }
        val secondSeen = ArrayList<DeviceAccessState?>()
        service.listenerData(second) { secondSeen.add(it.data.access_state) }
        answer<BranchRow> { service.reject(second, it) }
        ShadowLooper.idleMainLooper()
        // The rejected invite goes straight from invite to reject.
        assertEquals(listOf(DeviceAccessState.owner_invite, DeviceAccessState.owner_reject), secondSeen)
    }
}
