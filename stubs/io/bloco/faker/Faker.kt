// Stand-in for the Faker demo-data library (io.bloco.faker, not served here): random product names, prices,
// numbers and lorem text drawn from small built-in word lists.
package io.bloco.faker

import java.util.Random

class Faker {
    private val random = Random()

    val commerce = Commerce()
    val number = Number()
    val lorem = Lorem()

    inner class Commerce {
        private val adjectives = listOf("Small", "Large", "Fresh", "Spicy", "Sweet", "Crispy", "Classic", "Deluxe",
            "Handmade", "Organic", "Rustic", "Sleek", "Iced", "Hot", "Golden", "Smoked")
        private val materials = listOf("Cotton", "Wooden", "Steel", "Plastic", "Leather", "Ceramic", "Bamboo", "Rice",
            "Coconut", "Mango", "Chicken", "Pork", "Jasmine", "Green Tea", "Coffee", "Lemon")
        private val products = listOf("Chair", "Shirt", "Bowl", "Noodles", "Soup", "Salad", "Cake", "Bag", "Hat",
            "Lamp", "Juice", "Sandwich", "Curry", "Towel", "Cup", "Pillow")

        fun productName() = "${adjectives.pick()} ${materials.pick()} ${products.pick()}"

        /** A price from [min] to [max], rounded to two decimals. */
        fun price(min: Int, max: Int): Double =
            Math.round((min + random.nextDouble() * (max - min)) * 100) / 100.0
    }

    inner class Number {
        /** A whole number from [from] to [to], both included. */
        fun between(from: Int, to: Int): Int = (from + (random.nextDouble() * (to.toLong() - from + 1)).toLong()).toInt()
    }

    inner class Lorem {
        private val letters = "abcdefghijklmnopqrstuvwxyz0123456789"

        fun characters(count: Int) = String(CharArray(count) { letters[random.nextInt(letters.length)] })
    }

    private fun <T> List<T>.pick() = this[random.nextInt(size)]
}
