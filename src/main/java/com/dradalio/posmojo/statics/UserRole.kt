package com.dradalio.posmojo.statics

/**
 * Two user roles: admin and officer.
 */
enum class UserRole {
    admin,
    officer,
}
