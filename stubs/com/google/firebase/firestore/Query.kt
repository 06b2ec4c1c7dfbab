// Stand-in for Firebase Firestore (not served here): a query over one collection of the in-memory
// store, with Firestore's rules: filters match only documents holding the field (range filters only
// values of the same kind), orderBy leaves out documents without the field, ties and unordered
// results go by document id.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

open class Query internal constructor(
    internal val collectionPath: String,
    private val filters: List<Filter>,
    private val orders: List<Pair<String, Direction>>,
    private val limit: Long?
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal class Filter(val field: String, val inequality: Boolean, val test: (Any?) -> Boolean)

    fun whereEqualTo(field: String, value: Any?): Query = where(field, value, false) { it == 0 }

    fun whereGreaterThan(field: String, value: Any): Query = where(field, value, true) { it > 0 }

    fun whereLessThan(field: String, value: Any): Query = where(field, value, true) { it < 0 }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query = where(field, value, true) { it >= 0 }

    fun whereLessThanOrEqualTo(field: String, value: Any): Query = where(field, value, true) { it <= 0 }

    /**
     * An empty list is accepted here, and the query then matches nothing. Firestore instead throws
     * for an empty 'in' list and also caps how many values it may hold.
     */
    fun whereIn(field: String, values: List<Any?>): Query {
        val plain = values.map { CustomMapper.toPlain(it) }
        return copy(filters = filters + Filter(field, false) { v -> plain.any { Values.compare(v, it) == 0 } })
    }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        copy(orders = orders + (field to direction))

    /**
     * The limit is not checked. 0 gives an empty result, and a negative value fails only when
     * get() reaches take. Firestore rejects a limit that is not positive at this call.
     */
    fun limit(limit: Long): Query = copy(limit = limit)

    fun get(): Task<QuerySnapshot> = LocalStore.deliver {
        QuerySnapshot(run(LocalStore.documentsIn(collectionPath)).map { (path, fields) ->
            QueryDocumentSnapshot(DocumentReference(path), fields)
        })
    }

    private fun where(field: String, value: Any?, inequality: Boolean, accept: (Int) -> Boolean): Query {
        val plain = CustomMapper.toPlain(value)
        return copy(filters = filters + Filter(field, inequality) { v ->
            (!inequality || Values.rank(v) == Values.rank(plain)) && accept(Values.compare(v, plain))
        })
    }

    private fun copy(
        filters: List<Filter> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        limit: Long? = this.limit
    ) = Query(collectionPath, filters, orders, limit)

    private fun run(documents: List<Pair<String, Map<String, Any?>>>): List<Pair<String, Map<String, Any?>>> {
        // Without orderBy, a range filter orders by its own field, as Firestore does.
        val ordering = orders.ifEmpty {
            filters.filter { it.inequality }.take(1).map { it.field to Direction.ASCENDING }
        }
        val lastDirection = ordering.lastOrNull()?.second ?: Direction.ASCENDING
        val comparator = Comparator<Pair<String, Map<String, Any?>>> { a, b ->
            for ((field, direction) in ordering) {
                val c = Values.compare(a.second[field], b.second[field])
                if (c != 0) return@Comparator if (direction == Direction.DESCENDING) -c else c
            }
            val c = a.first.compareTo(b.first)
            if (lastDirection == Direction.DESCENDING) -c else c
        }
        val matching = documents.filter { (_, fields) ->
            filters.all { fields.containsKey(it.field) && it.test(fields[it.field]) } &&
                ordering.all { fields.containsKey(it.first) }
        }.sortedWith(comparator)
        return if (limit != null) matching.take(limit.toInt()) else matching
    }
}

/** Firestore's order of stored values: by kind first (null, boolean, number, date, string, list, map). */
internal object Values {
    fun rank(v: Any?): Int = when (v) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is java.util.Date -> 3
        is String -> 4
        is List<*> -> 5
        is Map<*, *> -> 6
        else -> 7
    }

    fun compare(a: Any?, b: Any?): Int {
        val byRank = rank(a).compareTo(rank(b))
        if (byRank != 0) return byRank
        // Numbers that are not both Long compare with Double.compareTo, which puts NaN above every
        // number. Firestore orders NaN before all other numbers.
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is java.util.Date -> a.compareTo(b as java.util.Date)
            is String -> a.compareTo(b as String)
            is List<*> -> compareLists(a, b as List<*>)
            is Map<*, *> -> compareLists(flatten(a), flatten(b as Map<*, *>))
            else -> 0
        }
    }

    private fun compareLists(a: List<*>, b: List<*>): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val c = compare(a[i], b[i])
            if (c != 0) return c
        }
        return a.size.compareTo(b.size)
    }

    private fun flatten(map: Map<*, *>): List<Any?> =
        map.keys.map { it as String }.sorted().flatMap { listOf(it, map[it]) }
}
