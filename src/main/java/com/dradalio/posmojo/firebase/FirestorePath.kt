/*
 * Supplies Firestore collection paths as strings in three shapes: top-level collection names,
 * subcollections under a branch document built on pathBranch(), and subcollections under a
 * business document built on pathBusiness(). Scoped paths splice the id into a %s slot with
 * String.format, so the result alternates collection and document segments, as in
 * branches/{id}/products. Bestseller report paths sit under branch_reports rather than branches.
 * Nothing here checks that ids are non-empty or free of slashes, and an id that contains a slash
 * adds extra segments to the path.
 */
package com.dradalio.posmojo.firebase

class FirestorePath {
    companion object {
        fun pathCustomer() : String {
            return "customer"
        }
        fun pathSystemConfig () : String{
            return "system_config"
        }
        fun pathLugentPayConfig () : String{
            return "lugent_pay_config"
        }
        fun pathDeviceAccess () : String{
            return "device_access"
        }
        fun pathUser () : String{
            return "users"
        }
        fun pathBranch () : String{
            return "branches"
        }
        fun pathBranchUser (branchId:String) : String{
            // The format string is assembled first, pathBranch() + "/%s/users" giving
            // "branches/%s/users", and then branchId fills %s, so "br2" gives
            // "branches/br2/users". Because the id is passed as an argument rather than as part of
            // the format, a % inside it is copied as is.
            return String.format(pathBranch() + "/%s/users", branchId)
        }
        fun pathProduct (branchId:String) : String{
            return String.format(pathBranch() + "/%s/products", branchId)
        }
        fun pathBestsellerDay (branchId:String) : String{
            // Reports live in a separate top-level collection keyed by branch: "br2" gives
            // "branch_reports/br2/bestseller_day", and the month and year variants differ only in
            // the last segment.
            return String.format("branch_reports/%s/bestseller_day", branchId)
        }
        fun pathBestsellerMonth (branchId:String) : String{
            return String.format("branch_reports/%s/bestseller_month", branchId)
        }
        fun pathBestsellerYear (branchId:String) : String{
            return String.format("branch_reports/%s/bestseller_year", branchId)
        }
        /**
         * Categories hang off the business document rather than a branch: "b1" gives
         * "business/b1/categories".
         */
        fun pathCategory (businessId:String) : String{
            return String.format(pathBusiness() + "/%s/categories", businessId)
        }
        fun pathBusiness () : String{
            return "business"
        }
        fun pathItemUnit (businessId:String) : String{
            return String.format(pathBusiness() + "/%s/item_units", businessId)
        }
        fun pathAddressBook (businessId:String) : String{
            return String.format(pathBusiness() + "/%s/address_book", businessId)
        }
        fun pathExpenseTemplate (businessId:String) : String{
            return String.format(pathBusiness() + "/%s/expense_template", businessId)
        }
        fun pathStorageLocation (branchId:String) : String{
            return String.format(pathBranch() + "/%s/storage_location", branchId)
        }
        /**
         * Bills and their items are sibling collections under the branch, not nested: "br2" gives
         * "branches/br2/bills" and "branches/br2/bill_items".
         */
        fun pathBill (branchId:String) : String{
            return String.format(pathBranch() + "/%s/bills", branchId)
        }
        fun pathBillItem (branchId:String) : String{
            return String.format(pathBranch() + "/%s/bill_items", branchId)
        }
        fun pathDiningTable (branchId:String) : String{
            return String.format(pathBranch() + "/%s/dining_table", branchId)
        }

        fun pathExpense (branchId:String) : String{
            return String.format(pathBranch() + "/%s/expense", branchId)
        }

        fun pathShiftSales (branchId:String) : String {
            return String.format(pathBranch() + "/%s/shift_sales", branchId)
        }

        fun pathShopMenu (branchId:String) : String {
            return String.format(pathBranch() + "/%s/shop_menu", branchId)
        }

        fun pathPromotion (branchId:String) : String {
            return String.format(pathBranch() + "/%s/promotions", branchId)
        }

        fun pathReward (branchId:String) : String {
            return String.format(pathBranch() + "/%s/reward", branchId)
        }

        fun pathPromptPayConfig() : String {
            return "prompt_pay_config"
        }

        fun pathPointzUser() : String {
            return "pointz_users"
        }

        /**
         * The result is the fixed top-level name "point_redeem" for every branchId.
         */
        fun pathPointRedeem(branchId: String) : String {
            return "point_redeem"
        }

    }
}
