/*
 * Bridges Google and Facebook sign-in into Firebase Authentication and publishes the signed-in
 * Firebase user as LiveData. Login flows turn a provider token into a Firebase credential, and the
 * auth-state listener pushes the resulting user to observers while the LiveData is active. goNext
 * then routes by that user and by the device state held in AppSetting. For an in-use device, the
 * user, business and branch rows are loaded or created through nested service callbacks, copied
 * into AppSetting, and MainActivity replaces the task.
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
import com.dradalio.posmojo.R
import com.dradalio.posmojo.firebase.BranchService
import com.dradalio.posmojo.firebase.BusinessService
import com.dradalio.posmojo.firebase.UserService
import com.dradalio.posmojo.statics.Currency
import com.dradalio.posmojo.statics.PosDeviceState
import com.dradalio.posmojo.statics.RequestCode
import com.dradalio.posmojo.ui.LoginActivity
import com.dradalio.posmojo.ui.MainActivity
import com.dradalio.posmojo.ui.SwitchUserActivity

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity

/**
 * The host Activity is used both to launch screens and to scope Firebase task listeners, so this
 * object should not outlive it.
 */
class AuthManager2(var context: Activity,
                   var appSetting: AppSetting) : LiveData<FirebaseUser>() {

    /**
     * Lets the screen show progress; onStart fires when a Google result or a successful Facebook
     * login begins the Firebase sign-in.
     */
    interface OnProgress {
        fun onStart()
        fun onStop()
    }

    /**
     * Holds the last user reported by the auth-state listener.
     */
    private var firebaseUser: FirebaseUser? = null
    /**
     * Assigned only in initFacebook, so that call must come before any use of this manager.
     */
    internal lateinit var fbCallbackManager: CallbackManager
    val TAG = "AuthManager"
    private var mGoogleApiClient: GoogleApiClient? = null
    // FirebaseAuth
    var firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()
    private var mBusinessService = BusinessService()
    private var mBranchService = BranchService()
    private var mUserService = UserService()

    /**
     * Runs before the lateinit mGoogleSignInClient line is reached, which works because lateinit
     * has no initializer to overwrite the assignment.
     */
    init {
        initGoogle()
    }

    /**
     * Observers get auth updates only while active; the listener is removed when the last observer
     * goes inactive.
     */
    override fun onActive() = firebaseAuth.addAuthStateListener(mAuthListener)
    override fun onInactive() = firebaseAuth.removeAuthStateListener(mAuthListener)


    /**
     * Firebase also calls this once on registration, so a new observer receives the current user,
     * or null when signed out.
     */
    private val mAuthListener = FirebaseAuth.AuthStateListener {
        firebaseUser = it.currentUser
        value = firebaseUser
    }

    /**
     * Signs out of Facebook, Google and Firebase; the Firebase sign-out triggers the auth
     * listener, which posts null.
     */
    fun logout(){
        LoginManager.getInstance().logOut()
        mGoogleSignInClient.signOut()
        firebaseAuth.signOut()
    }

    /**
     * Each lookup runs inside the previous one's callback, so the order user, then business, then
     * branch is required: business needs the user row and branch needs the business id.
     */
    private fun startNextActivity(firebaseUser: FirebaseUser) {
        doAsync {
            mUserService.getUserOrCreate(firebaseUser) { itUserRow ->
                mBusinessService.getOrCreate(itUserRow) { itBusinessRow ->
                    // Set App Setting
                    appSetting.businessId = itBusinessRow.id!!
                    // Nullable text fields fall back to empty strings so AppSetting never stores
                    // null; the business id must be non-null or the !! throws.
                    appSetting.businessNumPadEnable = itBusinessRow.data.num_pad_enable
                    appSetting.businessBillLogoUrl = itBusinessRow.data.bill_logo_url ?: ""
                    appSetting.businessName = itBusinessRow.data.name ?: ""
                    appSetting.businessAddress = itBusinessRow.data.address ?: ""
                    appSetting.businessTaxId = itBusinessRow.data.tax_id ?: ""
                    appSetting.businessBillFooter = itBusinessRow.data.bill_footer ?: ""

                    // isNew tells whether the branch row was just created for this user.
                    mBranchService.getOrCreate(itUserRow, itBusinessRow.id!!) { itBranchRow, isNew ->
                        // Set App Setting
                        if (isNew) {
                            appSetting.branchId = itBranchRow.id!!
                        } else {
                            // For an existing branch the user's default branch id is used rather
                            // than this row's id, e.g. a default of "b2" gives branchId "b2", and
                            // no default gives "".
                            appSetting.branchId = itUserRow.data.branch_id_default ?: ""
                        }
                        appSetting.branchNumPadEnable = itBranchRow.data.num_pad_enable
                        appSetting.branchBillLogoUrl = itBranchRow.data.bill_logo_url ?: ""
                        appSetting.branchBillLogoEnable = itBranchRow.data.bill_logo_enable
                        appSetting.branchName = itBranchRow.data.name ?: ""
                        appSetting.branchAddress = itBranchRow.data.address ?: ""
                        appSetting.branchTaxId = itBranchRow.data.tax_id ?: ""
                        appSetting.branchBillFooter = itBranchRow.data.bill_footer ?: ""
                        appSetting.branchPercentOfCost = itBranchRow.data.percent_of_cost
                        // Missing values default to THB currency and bill prefix "RE".
                        appSetting.branchCurrency = itBranchRow.data.default_currency ?: Currency.THB
                        appSetting.billNoPrefix = itBranchRow.data.bill_no_prefix ?: "RE"
                        // Starts the main screen only after every setting above is written, then
                        // finishAffinity clears the back stack.
                        context.startActivity(Intent(context, MainActivity::class.java))
                        context.finishAffinity()
                    }
                }
            }
        }
    }

    internal fun startLoginActivity() {
        context.startActivity<LoginActivity>()
        context.finishAffinity()
    }

    /**
     * A null user goes to login; a signed-in user proceeds only when the device is in owner_on_use
     * or official_on_use state, otherwise the user must be switched first.
     */
    fun goNext(u: FirebaseUser?) {
        if (u == null) {
            startLoginActivity()
        } else {
            if (appSetting.posDeviceState == PosDeviceState.owner_on_use ||
                    appSetting.posDeviceState == PosDeviceState.official_on_use) {
                startNextActivity(u)
            } else {
                startSwitchUserActivity()
            }
        }
    }

    private fun startSwitchUserActivity() {
        context.startActivity<SwitchUserActivity>()
        context.finishAffinity()
    }

    // Events //
    private var onProgress: OnProgress? = null

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    fun setOnProgress(onProgress: OnProgress) {
        this.onProgress = onProgress
    }

    // Login with Google //
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * Requesting the ID token with the web client id is what allows the Google account to be
     * exchanged for a Firebase credential.
     */
    private fun initGoogle() {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context
                        .getString(R.string.default_web_client_id))
                .requestEmail()
                .build()

        mGoogleSignInClient = GoogleSignIn.getClient(context, gso)

    }

    /**
     * getResult throws ApiException when Google sign-in failed or was cancelled, in which case no
     * Firebase sign-in is attempted.
     */
    fun onGoogleSignInResult(data: Intent) {
        try {
            onProgress?.onStart()
            val account = GoogleSignIn.getSignedInAccountFromIntent(data)
                    .getResult(ApiException::class.java)!!
            firebaseAuthWithGoogle(account)
        } catch (e: Exception) {
        }
    }

    /**
     * On success only a log is written; the user reaches observers through the auth-state
     * listener, and the listener is tied to the activity's lifecycle.
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(context) { task ->
                    if (task.isSuccessful) {
                        Log.d(TAG, "firebaseAuthWithGoogle OK")
                    } else {
                        Log.d(TAG, "firebaseAuthWithGoogle NOT OK")
                    }
                }
    }

    fun loginWithGoogle() {
        val signInIntent = mGoogleSignInClient.getSignInIntent()
        // The host activity receives the result under request code ACTION_SIGN_IN and must pass its data to
        // onGoogleSignInResult.
        context.startActivityForResult(signInIntent, RequestCode.ACTION_SIGN_IN)
    }

    /**
     * Must be called with the login button before Facebook results arrive; the host must also
     * forward activity results to fbCallbackManager.
     */
    fun initFacebook(buttonFacebookLogin: LoginButton) {
        Log.d(TAG, "initFacebook" )

        fbCallbackManager = CallbackManager.Factory.create()

        // Set permissions
        buttonFacebookLogin.setPermissions("email")

        // Callback registration

        buttonFacebookLogin.registerCallback(fbCallbackManager, object : FacebookCallback<LoginResult> {
            // Only a successful login starts progress; cancel and error only log.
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

    /**
     * Exchanges the Facebook access token string for a Firebase credential and signs in with it.
     */
    private fun handleFacebookAccessToken(token: AccessToken) {
        Log.d(TAG, "handleFacebookAccessToken:$token")

        val credential = FacebookAuthProvider.getCredential(token.token)
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(context) { task ->
                    if (task.isSuccessful) {
                        // Sign in success, update UI with the signed-in user's information
                        Log.d(TAG, "signInWithCredential:success")
                        // Publishes the user directly, in addition to the auth-state listener, so
                        // observers may receive the same user twice.
                        value = firebaseAuth.currentUser
                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w(TAG, "signInWithCredential:failure", task.exception)
                        Toast.makeText(context, "Authentication failed.",
                                Toast.LENGTH_SHORT).show()
                    }
                }
    }
}
