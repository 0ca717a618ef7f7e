/*
 * Reads the "relayPairs" array of a JSON snapshot and returns one profile policy per object with a
 * non-blank profileId and profileState.
 */
package com.allalia.mobile

import org.json.JSONObject

object ManagerPolicySnapshotParser {
    fun parsePolicies(rawJson: String): List<ManagerProfilePolicy> {
        // Malformed JSON throws JSONException here and is not caught.
        val json = JSONObject(rawJson)
        // A missing or non-array "relayPairs" gives an empty list.
        val relayPairs = json.optJSONArray("relayPairs") ?: return emptyList()
        val result = mutableListOf<ManagerProfilePolicy>()
        for (index in 0 until relayPairs.length()) {
            // Elements that are not objects are skipped.
            val item = relayPairs.optJSONObject(index) ?: continue
            // A missing key becomes "", which the blank check then rejects.
            val profileId = item.optString("profileId", "")
            val profileState = item.optString("profileState", "")
            // Entries missing either field are skipped
            if (profileId.isNotBlank() && profileState.isNotBlank()) {
                result.add(
                    ManagerProfilePolicy(
                        profileId,
                        profileState,
                    ),
                )
            }
        }
        // Keeps array order, and duplicate ids are not merged.
        return result
    }
}
