/*
 * Manages device access records by passing storage work to a DeviceAccessRepository and reporting
 * results through callbacks. An officer-device invite gets a random numeric access code and is
 * written through cleanAndSave. Accept, reject and officer-cancel change the state and timestamps
 * on the caller's row object in place, then save it. Accept then links the accessing user and the
 * branch through UserService and BranchService.
 */
package com.dradalio.posmojo.firebase

import com.google.firebase.firestore.ListenerRegistration
import com.dradalio.posmojo.firebase.pojo.BranchRow
import com.dradalio.posmojo.firebase.pojo.DeviceAccess
import com.dradalio.posmojo.firebase.pojo.DeviceAccessRow
import com.dradalio.posmojo.statics.DeviceAccessState
import com.dradalio.posmojo.statics.DeviceAccessType

import java.security.SecureRandom
import java.util.ArrayList
import java.util.Date

class DeviceAccessService {

    private val TAG = "DeviceAccessService"

    /**
     * Every read, write and listener in this service goes through this repository instance.
     */
    private var repo = DeviceAccessRepository()

    /**
     * SecureRandom rather than Random produces the access codes.
     */
    private val random = SecureRandom()

    fun save(row: DeviceAccessRow, function: (DeviceAccessRow) -> Unit) {
        repo.save(row, function)
    }

    fun findAll(function: (ArrayList<DeviceAccessRow>) -> Unit) {
        repo.findAll {function(it)}
    }

    fun findAllNew(function: (ArrayList<DeviceAccessRow>) -> Unit) {
        // Unlike findAll, this goes to the repository's findAllWait.
        repo.findAllWait(function)
    }

    fun cleanGarbageRow(function: () -> Unit) {
        repo.cleanGarbageRow(function)
    }

    fun findById(rowId: String?, function: (DeviceAccessRow?) -> Unit) {
        // A null or blank id calls back with null at once, without a repository call.
        if (rowId==null||rowId.isBlank()) function(null)
        else repo.findById(rowId) {function(it)}

    }

    fun delete(deviceAccessRow: DeviceAccessRow, function: (Boolean, String?) -> Unit) {
    }

    fun findByIdRealTime(billId: String, function: (DeviceAccessRow) -> Unit): ListenerRegistration {
        // The returned registration is the caller's handle for stopping the real-time updates.
        return repo.findByIdRealTime(billId){ function(it!!) }
    }

    fun generateDeviceAccessByOfficerDevice(businessId :String,
                                            branchId:String,
                                            userIdOwner :String,
                                            function: (DeviceAccessRow) -> Unit){
        val now = Date()
        // nextInt(1_000_000) gives 0 to 999999, and the string template writes it without zero
        // padding, so 42 is stored as "42", not "000042".
        val accessCode = random.nextInt(1_000_000)
        // The row has a null id and only the owner-side fields set; state, type, code and creation
        // time are filled, while the remaining nullable fields stay null.
        repo.cleanAndSave(
                DeviceAccessRow(
                        null,
                        DeviceAccess(
                                businessId,
                                branchId,
                                userIdOwner,
                                null,
                                DeviceAccessState.owner_invite,
                                DeviceAccessType.officer_device,
                                "$accessCode",
                                now,
                                null,
                                null,
                                null,
                                null
                        )
                )
        ){function(it!!)}
    }

    fun stampScanTime(deviceAccessId :String,userId :String,stampTime : Date){
        repo.stampScanTime(deviceAccessId,userId,stampTime)
    }


    fun listenerData(deviceAccessRow: DeviceAccessRow
                     , function : (DeviceAccessRow) -> Unit): ListenerRegistration {
        // The row must already have an id, so it has to be saved before a listener is attached.
        return repo.listenerData(deviceAccessRow.id!!) { function(it!!) }
    }

    fun accept(deviceAccessRow: DeviceAccessRow,expiredAt : Date?, function: (BranchRow) -> Unit) {
        // These fields are set on the caller's object itself, so the caller sees the new state
        // even before the save finishes.
        deviceAccessRow.data.access_state = DeviceAccessState.owner_accept
        deviceAccessRow.data.accepted_at = Date()
        deviceAccessRow.data.expired_at = expiredAt
        // The steps run in order: save the row, add the branch to the user, then add the user to
        // the branch as officer; the callback gets the BranchRow from that last step.
        repo.save(deviceAccessRow) {row ->
            UserService().addBranch(row.data.user_id_access, row.data.branch_id) {
                BranchService().addOfficerUser(deviceAccessRow.data.branch_id , row.data.user_id_access) {
                    function(it)
                }
            }
        }
    }

    fun reject(deviceAccessRow: DeviceAccessRow, function: (BranchRow) -> Unit) {
        deviceAccessRow.data.access_state = DeviceAccessState.owner_reject
        deviceAccessRow.data.rejected_at = Date()
        // The saved row is not used; the branch is loaded again by id, so branch_id must be
        // non-null.
        repo.save(deviceAccessRow) {
            BranchService().getById(deviceAccessRow.data.branch_id!!){function(it)}
        }
    }

    fun cancelByOfficer(deviceAccessRow: DeviceAccessRow, function: () -> Unit) {
        deviceAccessRow.data.access_state = DeviceAccessState.officer_cancel
        deviceAccessRow.data.created_at = Date()
        repo.save(deviceAccessRow) {function() }
    }

    fun findByAccessCode(accessCode: String, function: (DeviceAccessRow?) -> Unit) {
        // The code is passed as given, and the callback can receive null.
        repo.findByAccessCode(accessCode){ function(it) }
    }


}
