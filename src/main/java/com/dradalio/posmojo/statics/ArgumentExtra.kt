/*
 * Gathers string keys as compile-time constants, so every place that stores a keyed value and
 * every place that reads it share one spelling.
 */
package com.dradalio.posmojo.statics

/**
 * Each value is distinct; two constants sharing a string would make one key overwrite the other in
 * any shared map.
 */
object ArgumentExtra {
    const val ACTIVITY_MODE: String = "activity_mode"
    const val ACTIVITY_TITLE: String = "activity_title"
    const val ROW_ID: String = "row_id"
    const val POSITION: String = "position"
    const val IGNORE_IDS: String = "ignore_ids"
    /**
     * The key text is "result_pay", which does not follow from the constant name, so code that
     * matches on the raw string must use that value.
     */
    const val PAY_SUCCESS: String = "result_pay"
    const val SAVE_CHANGE: String = "save_change"
    const val MUST_RELOAD: String = "must_reload"
    const val DATA_CHANGED: String = "data_changed"
    const val USER_ID: String = "user_id"
    const val OBJECT_ROW: String = "object_row"
    const val RESULT_MESSAGE: String = "result_message"
    const val SUCCESS: String = "success"
    const val PAYLOAD: String = "payload"
    const val NO_IMAGE: String = "no_image"
    const val CODE: String = "code"
    const val BILL_ID: String = "bill_id"
    const val BILL_INDEX: String = "bill_index"
    const val BILL_ROW: String = "bill_row"
    const val BILL_ITEM_ROWS: String = "bill_item_rows"
    const val PRODUCT_COUNT: String = "product_count"
    const val PRODUCT_IDS: String = "product_ids"
    const val SHIFT_ACT: String = "shift_act"
    const val DEVICE_ACCESS_ROW: String = "device_access_row"
}
