// Stand-in for Firebase Auth's user (not served here): the local user that the stand-in
// FirebaseAuth makes from a credential. The uid is a stable hash of the provider and the account
// the token names (its `sub` claim when the token is a JWT, else the whole token).
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest

class FirebaseUser internal constructor(
    val uid: String,
    val displayName: String?,
    val email: String?,
    val photoUrl: Uri?
) {
    /** Google and Facebook tokens carry no phone number. */
    val phoneNumber: String? = null

    internal companion object {
        fun from(credential: AuthCredential): FirebaseUser {
            val claims = jwtClaims(credential.token)
            val account = claims?.optString("sub")?.takeIf { it.isNotEmpty() } ?: credential.token
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("${credential.provider}:$account".toByteArray())
            val uid = digest.take(14).joinToString("") { "%02x".format(it) }
            if (claims == null) return FirebaseUser(uid, credential.token, null, null)
            return FirebaseUser(
                uid,
                claims.optString("name").ifEmpty { null },
                claims.optString("email").ifEmpty { null },
                claims.optString("picture").ifEmpty { null }?.let { Uri.parse(it) }
            )
        }

        /** The payload of a JWT (header.payload.signature), or null for any other token. */
        private fun jwtClaims(token: String): JSONObject? {
            val parts = token.split('.')
            if (parts.size != 3) return null
            return try {
                val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
                JSONObject(String(Base64.decode(parts[1], flags), Charsets.UTF_8))
            } catch (e: Exception) {
                null
            }
        }
    }
}
