/*
 * Exercises CategoryService against a freshly reset store. Two rows with no id are saved, all rows
 * are read back in save order, and names are then checked for duplicates. A name counts as a
 * duplicate only when a row with a different id already holds it, so a row checked against itself
 * passes.
 */
package com.dradalio.posmojo.firebase

import com.dradalio.posmojo.firebase.pojo.Category
import com.dradalio.posmojo.firebase.pojo.CategoryRow
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CategoryServiceTest {

    @Before
    fun setUp() = FirebaseFirestore.resetForTests()

    @Test
    fun newCategoriesGetRunningIdsAndANameIsADuplicateOnlyWhenAnotherRowHoldsIt() {
        val service = CategoryService("biz1")
        // as CategoryInputActivity saves a new row (CategoryRow() from the list screen)
        val drinks = answer<CategoryRow> { service.save(CategoryRow(null, Category(name = "Drinks")), it) }
        val food = answer<CategoryRow> { service.save(CategoryRow(null, Category(name = "Food")), it) }
        // In an empty store the first two saves get running ids 1 and 2.
        assertEquals(listOf(1, 2), listOf(drinks.data.id, food.data.id))
        val rows = answer<ArrayList<CategoryRow>> { service.findAll(it) }
        assertEquals(listOf(drinks.id to "Drinks", food.id to "Food"), rows.map { it.id to it.data.name })

        fun duplicate(row: CategoryRow) = answer<Boolean> { service.checkDuplicate(row, it) }
        // A new row with a null id and a taken name is a duplicate, and so is another row's id
        // with that name.
        assertTrue(duplicate(CategoryRow(null, Category(name = "Drinks"))))
        assertTrue(duplicate(CategoryRow(food.id, Category(name = "Drinks"))))
        // The row's own id with its own name is not a duplicate, and neither is a name no row
        // holds.
        assertFalse(duplicate(CategoryRow(drinks.id, drinks.data)))
        assertFalse(duplicate(CategoryRow(null, Category(name = "Snacks"))))
    }
}
