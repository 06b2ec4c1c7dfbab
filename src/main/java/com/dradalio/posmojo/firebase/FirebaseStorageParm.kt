/*
 * Builds slash-separated storage locations for images by dropping business and branch ids into
 * fixed string templates, with no checks or encoding of the ids. Most image kinds come in pairs:
 * the path variant ends with a slash so a file name can be appended, and the folder variant drops
 * it to name the directory itself.
 */
package com.dradalio.posmojo.firebase

class FirebaseStorageParm {
    companion object {
        /**
         * Example: businessId "b1" gives "b1/category/", while folderCategoryImage("b1") gives
         * "b1/category".
         */
        fun pathCategoryImage(businessId:String) : String {
            return "$businessId/category/"
        }

        fun folderCategoryImage(businessId:String) : String {
            return "$businessId/category"
        }

        /**
         * Branch-scoped kinds nest the branch under the kind, so "b1" and "br2" give
         * "b1/product/br2/" rather than grouping by branch first.
         */
        fun pathProductImage(businessId:String, branchId:String) : String {
            return "$businessId/product/$branchId/"
        }

        fun pathExpenseImage(businessId:String, branchId:String) : String {
            return "$businessId/expense/$branchId/"
        }

        fun folderProductImage(businessId:String, branchId:String) : String {
            return "$businessId/product/$branchId"
        }

        fun pathPromotionImage(businessId:String, branchId:String) : String {
            return "$businessId/promotion/$branchId/"
        }

        fun folderPromotionImage(businessId:String, branchId:String) : String {
            return "$businessId/promotion/$branchId"
        }

        fun pathRewardImage(businessId:String, branchId:String) : String {
            return "$businessId/reward/$branchId/"
        }

        fun folderRewardImage(businessId:String, branchId:String) : String {
            return "$businessId/reward/$branchId"
        }

        /**
         * Address book images are grouped per business: "b1" and "br2" give "b1/address_book/".
         */
        fun pathAddressBookImage(businessId:String, branchId:String) : String {
            return "$businessId/address_book/"
        }

        fun folderAddressBookImage(businessId:String, branchId:String) : String {
            return "$businessId/address_book"
        }

        fun pathExpensesImage(businessId:String, branchId:String) : String {
            return "$businessId/expenses"
        }
    }
}
