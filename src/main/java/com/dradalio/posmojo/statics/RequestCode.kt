package com.dradalio.posmojo.statics

/**
 * Holds integer request codes that are all distinct from one another, so a result handler can tell
 * which launch a result answers, plus one string action name.
 */
object RequestCode {
    /**
     * Unlike the rest, this constant is a String, so it can never equal any of the integer codes
     * below.
     */
    const val ACTION_USB_PERMISSION = "action_usb_permission"
    /**
     * The codes are not declared in numeric order, so check the whole object before adding a value
     * to be sure it is not already taken.
     */
    const val ACTION_SIGN_IN = 8001
    const val ACTION_GET_CAMERA_IMAGE = 8003
    const val ACTION_GET_GALLERY_IMAGE = 8002
    const val ACTION_CREATE_DOCUMENT = 8004
    /**
     * These two variants are formed by appending 1 and 2 to the digits of ACTION_CREATE_DOCUMENT:
     * 8004 becomes 80041 and 80042.
     */
    const val ACTION_CREATE_DOCUMENT1 = 80041
    const val ACTION_CREATE_DOCUMENT2 = 80042
    const val ASK_MULTIPLE_PERMISSIONS = 8007
    const val ASK_CAMERA_PERMISSION = 8008
    const val ACTION_VIEW_FB_GROUP = 8009
    const val ACTION_GET_CONTENT = 8006

    //Start Activity
    const val PRODUCT_INPUT_ACTIVITY = 9001
    const val CATEGORY_INPUT_ACTIVITY = 9002
    const val ITEM_UNIT_INPUT_ACTIVITY = 9003
    const val STORAGE_LOCATION_INPUT_ACTIVITY = 9004
    const val ADDRESS_BOOK_INPUT_ACTIVITY = 9005
    const val PRINTER_INPUT_ACTIVITY = 9011
    const val CHECKOUT_ACTIVITY = 9009
    const val GENERAL_SCANNER_ACTIVITY = 9008
    const val QR_PAY_SETTING_ACTIVITY = 9021

    const val BILL_ACTIVITY = 9007
    const val BILL_ITEM_ACTIVITY = 9013
    const val PRODUCT_ACTIVITY = 9014
    const val CASHIER_SCAN_BARCODE_ACTIVITY = 9010
    /**
     * The 2026 to 2029 codes sit outside the 8000 and 9000 bands that the other codes use.
     */
    const val CASHIER_HW_SCAN_BARCODE_ACTIVITY = 2027
    const val PRODUCT_IMPORT_ACTIVITY = 2028

    const val BILL_DETAIL_REPORT_ACTIVITY = 9015
    const val CATEGORY_ACTIVITY = 9016
    const val SETTING_ACTIVITY = 9017
    const val ITEM_UNIT_ACTIVITY = 9022
    const val SUBSCRIPT_ACTIVITY = 2026
    const val BILL_REPORT_ACTIVITY = 9024
    const val EXPENSE_ACTIVITY = 9023
    const val EXPENSE_TEMPLATE_ACTIVITY = 9025
    const val SWITCH_USER_SCAN_ACTIVITY = 9018
    const val PROMOTION_ACTIVITY = 9033
    const val ABOUT_THIS_APP_ACTIVITY = 9030

    const val SCAN_FOR_DEVICE_ACCESS_ACTIVITY = 9032
    const val ACCESS_BY_OFFICER_DEVICE_ACTIVITY = 9031
    const val TOOLS_ACTIVITY = 2029
    const val PROMOTION_INFO_ACTIVITY = 9038
    const val PROMOTION_INPUT_ACTIVITY = 9034
    const val PRODUCT_PICKER_ACTIVITY = 9035
    const val PRODUCT_PICKER_ACTIVITY_CAUSE = 9036
    const val PRODUCT_PICKER_ACTIVITY_PERFORM = 9037
    const val BRANCH_ACTIVITY = 9039

    /**
     * The shift codes occupy 9040 to 9044 but are declared out of numeric order.
     */
    const val SHIFT_SALES_ACT_ACTIVITY = 9041
    const val SHIFT_SALES_ACTIVITY = 9040
    const val SHIFT_SALES_OPEN_ACTIVITY = 9043
    const val SHIFT_SALES_CLOSE_ACTIVITY = 9042
    const val SHIFT_SALES_DETAILS_ACTIVITY = 9044

    const val CUSTOMER_ADD_BY_SCAN_ACTIVITY = 9045
    const val CUSTOMER_INPUT_ACTIVITY = 9046
    const val REWARD_INPUT_ACTIVITY = 9047
    const val EXPENSE_INPUT_ACTIVITY = 9048
    const val ADDRESS_BOOK_PICKER_ACTIVITY = 9049
    const val ADDRESS_BOOK_ACTIVITY = 9050
    const val EXPENSE_TEMPLATE_INPUT_ACTIVITY = 9051
    const val SHOP_MENU_ACTIVITY = 9052
    const val SHOP_MENU_INPUT_ACTIVITY = 9053
}
