// Stand-in for Firebase Auth's credentials (not served here): what GoogleAuthProvider and
// FacebookAuthProvider hand to the stand-in FirebaseAuth.signInWithCredential, and its result.
package com.google.firebase.auth

class AuthCredential internal constructor(internal val provider: String, internal val token: String)

/** Callers read only whether the sign-in task succeeded. */
class AuthResult internal constructor()

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential("google.com", idToken ?: accessToken
            ?: throw IllegalArgumentException("idToken or accessToken is needed"))
}

object FacebookAuthProvider {
    @JvmStatic
    fun getCredential(accessToken: String): AuthCredential = AuthCredential("facebook.com", accessToken)
}
