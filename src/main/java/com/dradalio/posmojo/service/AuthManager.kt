/*
 * Signs a user in to Firebase through Google or Facebook and publishes the current FirebaseUser as
 * LiveData, updated only while something observes it. For Google, loginWithGoogle launches the
 * sign-in screen, the host activity hands the result to onGoogleSignInResult, and the Google ID
 * token is exchanged for a Firebase credential. For Facebook, the login button callback does the
 * same with a Facebook token. goNext then routes the user: to login, to user switching, or through
 * device access, owner subscription and business/branch lookup into appSetting before MainActivity
 * opens. Those steps share appSetting's deviceAccessId, userIdOwner and
 * parentSubscriptionExpirationDate fields.
 */
package com.dradalio.posmojo.service

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.LiveData
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.firebase.auth.FacebookAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.dradalio.base.toYearMonthDayInt
import com.dradalio.libs.DateTimeUtils
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BranchService
import com.dradalio.posmojo.firebase.BusinessService
import com.dradalio.posmojo.firebase.DeviceAccessService
import com.dradalio.posmojo.firebase.UserService
import com.dradalio.posmojo.firebase.pojo.BranchRow
import com.dradalio.posmojo.firebase.pojo.BusinessRow
import com.dradalio.posmojo.firebase.pojo.UserRow
import com.dradalio.posmojo.statics.DeviceAccessState
import com.dradalio.posmojo.statics.PosDeviceState
import com.dradalio.posmojo.statics.RequestCode
import com.dradalio.posmojo.ui.LoginActivity
import com.dradalio.posmojo.ui.MainActivity
import com.dradalio.posmojo.ui.SwitchUserActivity
import java.util.Date
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity

/**
 * The Activity is used to start and finish screens, as the lifecycle owner for Firebase task
 * listeners, and in init to read the web client id. It must therefore be a live activity when this
 * object is built.
 */
class AuthManager(var context: Activity, var appSetting: AppSetting): LiveData<FirebaseUser>() {

    val TAG = "AuthManager"
    /**
     * Written only by the auth listener, so it stays null until an observer is active and Firebase
     * has reported a user. updateBusinessBranchByDeviceAccess dereferences it with !!.
     */
    internal var firebaseUser: FirebaseUser? = null
    var firebaseAuth:FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Assigned by initGoogle, which runs from init, so it is set before logout or loginWithGoogle
     * can use it.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    private var mGoogleApiClient: GoogleApiClient? = null

    private val mBusinessService = BusinessService()
    internal var mBranchService = BranchService()
    internal var mUserService = UserService()
    // Facebook Login
    internal lateinit var fbCallbackManager: CallbackManager

    /**
     * Optional; every call goes through ?., so progress events are dropped when no listener is
     * set.
     */
    private var onProgress: OnProgress? = null

    interface OnProgress {
        fun onStart()
        fun onStop()
    }

    private var mAuthListener:FirebaseAuth.AuthStateListener

    init {
        // Each auth change copies the current user into firebaseUser and into the LiveData value;
        // after a sign-out the value becomes null.
        mAuthListener = object: FirebaseAuth.AuthStateListener {
            override fun onAuthStateChanged(auth: FirebaseAuth) {
                firebaseUser = auth.currentUser
                value = firebaseUser
            }
        }

        initGoogle()
    }

    /**
     * Registered only while the LiveData has active observers. Firebase also calls the listener
     * right after registration, so a new observer gets the current user.
     */
    override fun onActive() {
        firebaseAuth.addAuthStateListener(mAuthListener)
    }

    override fun onInactive() {
        firebaseAuth.removeAuthStateListener(mAuthListener)
    }

    /**
     * Signs out of Facebook, the Google client and Firebase. The Firebase sign-out makes an active
     * listener post null.
     */
    fun logout(){
        LoginManager.getInstance().logOut()
        mGoogleSignInClient.signOut()
        firebaseAuth.signOut()
    }

    /**
     * Runs on a background thread. Loading or creating the user's row comes first, because every
     * later step needs it.
     */
    private fun startNextActivity(firebaseUser:FirebaseUser) {
        doAsync{
            mUserService.getUserOrCreate(firebaseUser){ userRow ->

                getStandardBBDeviceAccess(userRow)

            }
        }
    }

    /**
     * Picks which business and branch this device loads. A stored device access in owner_accept
     * state uses the owner's ids after the owner's subscription has been refreshed. Any other
     * state, a missing record, or an empty id falls back to the signed-in user's own business.
     * Example: deviceAccessId points to a pending record, so the id stays stored and userIdOwner
     * becomes the user's row id.
     */
    internal fun getStandardBBDeviceAccess(userRow: UserRow) {
        if(appSetting.deviceAccessId!="") {
            DeviceAccessService().findById(appSetting.deviceAccessId) { deviceAccessRow ->
                if (deviceAccessRow != null) {
                    if (deviceAccessRow.data.access_state == DeviceAccessState.owner_accept)
                    {
                        // With owner_accept, the owner id and the business and branch ids must be
                        // present, because !! throws on null.
                        updateParentSubscription(deviceAccessRow.data.user_id_owner!!)
                        {
                            appSetting.userIdOwner = deviceAccessRow.data.user_id_owner
                            getStandardBB(deviceAccessRow.data.business_id!!, deviceAccessRow.data.branch_id!!) {
                                startMainActivity()
                            }
                        }
                    } else {
                        // The access record is kept, but this user's own business and branch are
                        // loaded because the owner has not accepted.
                        appSetting.userIdOwner = userRow.id
                        getStandardBB(userRow) {
                            startMainActivity()
                        }
                    }
                } else {
                    // deviceAccessId is invalid
                    appSetting.deviceAccessId = ""
                    // Clearing the id above means a later call takes the empty-id path without
                    // another lookup.
                    appSetting.userIdOwner = userRow.id
                    getStandardBB(userRow) {
                        startMainActivity()
                    }
                }
            }
        }
        else{
            // deviceAccessId is empty
            appSetting.userIdOwner = userRow.id
            getStandardBB(userRow) {
                startMainActivity()
            }
        }
    }

    /**
     * Reports true only when the record exists, is in owner_accept state, and has no expired_at or
     * one later than now. Example: expired_at one minute ago gives false; a missing record gives
     * false.
     */
    fun canAccessBranchDevice(function:(canOperate:Boolean)->Unit){
        DeviceAccessService().findById(appSetting.deviceAccessId) { deviceAccessRow ->
            if (deviceAccessRow != null) {
                if (deviceAccessRow.data.access_state == DeviceAccessState.owner_accept) {
                    // validate expired_at
                    if (deviceAccessRow.data.expired_at != null) {
                        function(deviceAccessRow.data.expired_at!!.after(Date()))
                    }
                    else{
                        // never expired
                        function(true)
                    }
                }
                else {
                    // access state is not owner_accept
                    function(false)
                }
            } else {
                // device access not found
                function(false)
            }
        }
    }

    /**
     * Like getStandardBBDeviceAccess, but any existing access record switches to the owner's
     * business regardless of access_state. The fallback paths need firebaseUser already set by the
     * auth listener.
     */
    fun updateBusinessBranchByDeviceAccess(function:()->Unit){
        if(appSetting.deviceAccessId!="") {
            DeviceAccessService().findById(appSetting.deviceAccessId) { deviceAccessRow ->
                if (deviceAccessRow != null) {
                    updateParentSubscription(deviceAccessRow.data.user_id_owner!!)
                    {
                        appSetting.userIdOwner = deviceAccessRow.data.user_id_owner
                        getStandardBB(
                            deviceAccessRow.data.business_id!!,
                            deviceAccessRow.data.branch_id!!
                        ) {
                            function()
                        }
                    }
                } else {
                    // deviceAccessId is invalid
                    appSetting.deviceAccessId = ""
                    // Here userIdOwner is the Firebase uid, while getStandardBBDeviceAccess stores
                    // the user row's id.
                    appSetting.userIdOwner = firebaseUser!!.uid
                    mUserService.getUserOrCreate(firebaseUser!!){ userRow ->
                        getStandardBB(userRow) {
                            function()
                        }
                    }
                }
            }
        }
        else{
            // deviceAccessId is empty
            appSetting.userIdOwner = firebaseUser!!.uid
            mUserService.getUserOrCreate(firebaseUser!!){ userRow ->
                getStandardBB(userRow) {
                    function()
                }
            }
        }
    }

    /**
     * The callback runs exactly once whichever branch is taken. A null owner row counts as not
     * subscribed.
     */
    internal fun updateParentSubscription(userIdOwner:String, function:()->Unit){
        // get parentUser (owner of acc) then update subscription info
        mUserService.getUser(userIdOwner){ userRow ->
            if(userRow?.data?.subscriptionData!=null) {
                // A subscribed owner gets a date 30 days ahead. An unsubscribed owner gets one 30
                // days back, so the stored date reads as already past.
                appSetting.parentSubscriptionExpirationDate =
                    DateTimeUtils.addDays(Date(), 30).toYearMonthDayInt()
                function()
            }
            else{
                // master account is NOT SUBSCRIBED
                appSetting.parentSubscriptionExpirationDate =
                    DateTimeUtils.addDays(Date(), -30).toYearMonthDayInt()
                function()
            }
        }
    }

    /**
     * The branch lookup needs the business id, so the two calls are nested. Both rows are synced
     * into appSetting before the callback runs, so the callback sees the new settings.
     */
    internal fun getStandardBB(userRow: UserRow,function:()->Unit){
        mBusinessService.getOrCreate(userRow) { itBusinessRow ->
            mBranchService.getOrCreate(userRow, itBusinessRow.id!!){ itBranchRow, _ ->
                syncBusinessAndBranch(itBusinessRow, itBranchRow)
                function()
            }
        }
    }

    /**
     * Loads existing rows by id without creating them, then syncs them before the callback.
     */
    internal fun getStandardBB(businessId:String, branchId:String, function:()->Unit){
        mBusinessService.getById(businessId){ businessRow ->
            mBranchService.getById(branchId){ branchRow ->
                syncBusinessAndBranch(businessRow,branchRow)
                function()
            }
        }
    }

    internal fun startMainActivity(){
        context.startActivity(Intent(context,MainActivity::class.java))
        // finishAffinity closes every activity below in the task, so Back cannot return to login.
        context.finishAffinity()
    }

    internal fun syncBusinessAndBranch(itBusinessRow: BusinessRow,itBranchRow: BranchRow){
        appSetting.syncBusiness(itBusinessRow)
        appSetting.syncBranch(itBranchRow)
    }

    internal fun startLoginActivity() {
        context.startActivity<LoginActivity>()
        context.finishAffinity()
    }

    /**
     * A null user goes to login. A device in owner_on_use or official_on_use state loads data and
     * opens main. Any other state goes to user switching.
     */
    fun goNext(u: FirebaseUser?) {
        if(u == null){
            startLoginActivity()
        }
        else if(appSetting.posDeviceState == PosDeviceState.owner_on_use
            || appSetting.posDeviceState == PosDeviceState.official_on_use){
            startNextActivity(u)
        }
        else{
            startSwitchUserActivity()
        }
    }
    private fun startSwitchUserActivity(){
        context.startActivity<SwitchUserActivity>()
        context.finishAffinity()
    }

    fun setOnProgress(onProgress: OnProgress) {
        this.onProgress = onProgress
    }

    /**
     * Requesting the ID token with the web client id is what makes account.idToken available to
     * firebaseAuthWithGoogle.
     */
    fun initGoogle() {
        // Configure sign-in to request the user's ID, email address, and basic profile. ID and
        // basic profile are included in DEFAULT_SIGN_IN.
        val gso =
            GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

// Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso)
    }

    fun onGoogleSignInResult(data: Intent) {
        try {
            onProgress?.onStart()
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // getResult throws ApiException when sign-in failed or was cancelled. That error, and
            // a null account hitting !!, are caught below and stop the progress indicator.
            val account = task.getResult(ApiException::class.java)
            firebaseAuthWithGoogle(account!!)
        } catch (e: Exception) {
            Log.w(TAG, "onGoogleSignInResult failed", e)
            onProgress?.onStop()
        }
    }

    /**
     * Success only logs here. The signed-in user reaches observers through the auth listener, and
     * onStop is called only on failure.
     */
    private fun firebaseAuthWithGoogle(acct:GoogleSignInAccount){
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener(context) { task ->
                if (task.isSuccessful) {
                    Log.d(TAG, "firebaseAuthWithGoogle OK")
                } else {
                    Log.d(TAG, "firebaseAuthWithGoogle NOT OK")
                    onProgress?.onStop()
                }

            }
    }

    fun loginWithGoogle() {
        val signInIntent = mGoogleSignInClient.getSignInIntent()
        // The activity's result handler must match request code ACTION_SIGN_IN to pass the data on to
        // onGoogleSignInResult.
        context.startActivityForResult(signInIntent,RequestCode.ACTION_SIGN_IN)
    }

    /**
     * Must run before fbCallbackManager is read, since that lateinit property is only assigned
     * here. Cancel and error only log, and onStart has not been called at that point.
     */
    fun initFacebook(buttonFacebookLogin: LoginButton){
        Log.d(TAG, "initFacebook")

        fbCallbackManager = CallbackManager.Factory.create()
        buttonFacebookLogin.setPermissions("email")
        buttonFacebookLogin.registerCallback(fbCallbackManager, object: FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                onProgress?.onStart()
                Log.d(TAG, "facebook:onSuccess:$loginResult")
                handleFacebookAccessToken(loginResult.accessToken)
            }

            override fun onCancel() {
                Log.d(TAG, "facebook:onCancel")
            }

            override fun onError(error: FacebookException) {
                Log.d(TAG, "facebook:onError", error)
            }
        })
    }

    private fun handleFacebookAccessToken(token: AccessToken) {
        Log.d(TAG, "handleFacebookAccessToken:$token")

        val credential = FacebookAuthProvider.getCredential(token.token)
        firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener(context) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    Log.d(TAG, "signInWithCredential:success")
                    // Sets the value directly as well. With the auth listener active, observers
                    // may receive the same user twice.
                    value = firebaseAuth.currentUser
                } else {
                    // If sign in fails, display a message to the user.
                    Log.w(TAG, "signInWithCredential:failure", task.exception)
                    Toast.makeText(context, "Authentication failed.",
                        Toast.LENGTH_SHORT).show()
                    onProgress?.onStop()
                }

            }
    }

}
