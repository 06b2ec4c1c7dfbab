/*
 * Writes demo data through the repositories: fixed lists of item units, storage locations and
 * categories, plus any number of fake products. Item units and categories get 1-based ids.
 * Products pick their category and unit ids at random from those same ranges, so each product
 * points at an id that the other seed methods create. Storage locations are keyed by branch, units
 * and categories by business, and products by both. Each seed method hands its callback to the
 * repository's add, which runs it when the write finishes.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.Category
import com.dradalio.posmojo.firebase.pojo.CategoryRow
import com.dradalio.posmojo.firebase.pojo.ItemUnit
import com.dradalio.posmojo.firebase.pojo.ItemUnitRow
import com.dradalio.posmojo.firebase.pojo.Product
import com.dradalio.posmojo.firebase.pojo.ProductRow
import com.dradalio.posmojo.firebase.pojo.StorageLocation
import com.dradalio.posmojo.firebase.pojo.StorageLocationRow
import com.dradalio.posmojo.service.AppSetting
import io.bloco.faker.Faker
import java.util.Date

class SeedService(val appSetting: AppSetting) {
    fun clearSeed() {
    }

    var itemUnitRows: ArrayList<String> = arrayListOf("ชิ้น", "แพ็ค")
    fun seedItemUnit(function: () -> Unit) {
        // Ids are index + 1, so the two units get ids 1 and 2, the range seedProduct draws from.
        val rows = itemUnitRows.mapIndexed { index, s ->
            ItemUnitRow(
                null,
                ItemUnit(
                    id = index + 1,
                    name = s,
                    created_at = Date()
                )
            )
        } as ArrayList<ItemUnitRow>
        val repo = ItemUnitRepository(appSetting.businessId)
        repo.add(rows, function)
    }

    private val storageLocationRows = arrayListOf("Building 1", "Building 2")
    fun seedStorageLocation(function: () -> Unit) {
        // Unlike units and categories, ids here start at 0, so the two locations get ids 0 and 1.
        val rows = storageLocationRows.mapIndexed { index, s ->
            StorageLocationRow(
                null,
                StorageLocation(
                    id = index,
                    name = s,
                    desc = ""
                )
            )
        } as ArrayList<StorageLocationRow>
        val repo = StorageLocationRepository(appSetting.branchId)
        repo.add(rows, function)
    }

    private val categoryRows = arrayListOf("อาหาร", "เครื่องดื่ม", "เสื้อผ้า", "อื่น ๆ")
    fun seedCategory(function: () -> Unit) {

        val faker = Faker()
        // The four categories get ids 1 to 4, each with a random 20-character description from
        // Faker.
        val rows = categoryRows.mapIndexed { index, s ->
            CategoryRow(
                null,
                Category(
                    id = index + 1,
                    name = s,
                    desc = faker.lorem.characters(20),
                    image_url = null,
                    updated_at = Date()
                )
            )
        } as ArrayList<CategoryRow>
        val repo = CategoryRepository(appSetting.businessId)
        repo.add(rows, function)
    }

    fun seedProduct(size: Int, function: () -> Unit) {
        val faker = Faker()
        val rows = arrayListOf<ProductRow>()
        for (i in 0 until size) {
            val title = faker.commerce.productName()
            // Product codes run from 1 to size in creation order, so seeding twice repeats the
            // same codes.
            val code = (i + 1).toString()
            val price1 = faker.commerce.price(5, 100).toDouble()
            // Cost is a percentage of price, e.g. a branch cost percentage of 60 and a price of 50
            // give a cost of 30.
            val cost1 =
                appSetting.branchPercentOfCost * price1 / 100
            val barcode = faker.number.between(1000000000, 2000000000).toString()
            // This range matches the category ids from seedCategory, but nothing here checks that
            // categories were seeded first.
            val categoryId = (1..categoryRows.size).random()
            val itemUnitId = (1..itemUnitRows.size).random()
            // The price generator is reused only to get a random stock quantity between 1 and 20.
            val stockQuantity = faker.commerce.price(1, 20).toDouble()
            val updated = Date()

            rows.add(ProductRow(
                null,
                Product(
                    title,
                    price1,
                    cost1,
                    null,
                    barcode,
                    categoryId,
                    itemUnitId,
                    stockQuantity,
                    null,
                    true,
                    arrayListOf(),
                    false,
                    arrayListOf()
                )
            ))
        }

        val repo = ProductRepository(appSetting.businessId, appSetting.branchId)
        repo.add(rows, function)
    }
}
