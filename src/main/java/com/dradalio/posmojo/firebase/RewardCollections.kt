/*
 * Tracks the rewards picked, one entry per reward id with a count, and totals their point cost.
 * The list can be written to JSON with Gson and read back from it.
 */
package com.dradalio.posmojo.firebase

import com.google.gson.Gson
import com.dradalio.posmojo.firebase.pojo.RewardRow

class RewardCollections {
    class RewardKeeper(var rewardRow: RewardRow, var qty: Int)

    var rewardKeeperList: ArrayList<RewardKeeper> = ArrayList()

    fun getPointsCut(): Double {
        var result= 0.0
        for (item in rewardKeeperList) {
            // A reward with no points counts as 0. For example, a 50-point reward kept twice adds
            // 100.
            result += (item.rewardRow.data.points?:0.0) * item.qty
        }
        return result
    }

    fun keepReward(row: RewardRow) {
        // Entries match by id, so keeping the same reward again raises its qty and adds no second
        // entry.
        val hasKeep= (rewardKeeperList.filter { it.rewardRow.id== row.id }.firstOrNull() != null)
        if (hasKeep) {
            rewardKeeperList.find { it.rewardRow.id == row.id }!!.qty++
        } else       //new
            rewardKeeperList.add(RewardCollections.RewardKeeper(row, 1))
    }

    fun clearAll() {
        rewardKeeperList= ArrayList()
    }

    fun getQty(reward: RewardRow): Int {
        val hasKeep= (rewardKeeperList.filter { it.rewardRow.id== reward.id }.firstOrNull() != null)
        return if (hasKeep) {
            rewardKeeperList.find { it.rewardRow.id == reward.id }!!.qty
        } else 0
    }

    fun getJson(): String {
        return Gson().toJson(rewardKeeperList).toString()
    }

    fun initByJson(strJson: String) {
        // Replaces the whole list with the parsed entries, dropping anything kept before.
        val myArray= Gson().fromJson(strJson, Array<RewardKeeper>::class.java)
        rewardKeeperList= myArray.toCollection(ArrayList())
    }
}
