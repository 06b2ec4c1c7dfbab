package com.dradalio.posmojo.firebase.pojo

data class UserRow(var id: String?,
                   var data: User) {

    /**
     * A row with no id, which UserRepository uses for a user that was not found.
     */
    constructor() : this(null, User())
}
