/*
 * Forwards item-unit operations for one business to an ItemUnitRepository and passes each callback
 * result through unchanged.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.ItemUnitRow

class ItemUnitService(BusinessId: String) {
    private val TAG = "ItemUnitService"
    /**
     * The field is public and mutable, so replacing it redirects every call below.
     */
    var repo = ItemUnitRepository(BusinessId)

    fun save(ItemUnitRow: ItemUnitRow, function: (ItemUnitRow) -> Unit) {
        repo.save(ItemUnitRow) {
            function(it)
        }
    }

    fun checkDuplicate(ItemUnitRow: ItemUnitRow, function: (Boolean) -> Unit) {
        repo.checkDuplicate(ItemUnitRow) {
            function(it)
        }
    }

    fun findAll(function: (ArrayList<ItemUnitRow>) -> Unit) {
        repo.findAll {
            function(it)
        }
    }

    fun clearAll(function: () -> Unit) {
        // The callback is handed over directly, not wrapped.
        repo.clearAll(function)
    }
}
