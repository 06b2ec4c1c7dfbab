/*
 * Lists the four states a single bill item can hold.
 */
package com.dradalio.posmojo.statics

enum class BillItemState {
    new_,
    saved,
    paid,
    cancel
}
