/*
 * Turns a gateway JSON object into a Task tree without throwing when fields are absent. parse
 * first builds the optional confirmation, completion_policy and result parts, each null when its
 * key is missing or not an object, then passes them into the Task. The private helpers convert
 * arrays and maps and skip array entries that are not objects; string arrays go through
 * DeviceParser.jsonToList. Missing scalars take org.json's opt defaults (empty string, 0, false)
 * unless an explicit fallback is given.
 */
package com.beldarex.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON -> Task 的映射。
 * 网关未给的字段用默认值,不崩。
 */
object TaskParser {

    /**
     * Every read here uses opt accessors or has/isNull checks, so an absent or wrongly typed field
     * yields a default rather than an exception.
     */
    fun parse(o: JSONObject): Task {
        // confirmation is null when the key is absent; a missing timeout_at becomes 0.
        val conf = o.optJSONObject("confirmation")?.let {
            Confirmation(
                confirm_id = it.optString("confirm_id"),
                prompt = it.optString("prompt"),
                options = DeviceParser.jsonToList(it.optJSONArray("options")),
                timeout_at = it.optLong("timeout_at"),
                source = it.optString("source")
            )
        }

        val policy = o.optJSONObject("completion_policy")?.let {
            // An empty or missing verification_levels array is replaced by the three default
            // levels, so a policy built here never has an empty level list; the other fallbacks
            // are threshold 0.45, timeout 1800 s, heartbeat 120 s.
            val lv = DeviceParser.jsonToList(it.optJSONArray("verification_levels"))
            CompletionPolicy(
                verification_levels = if (lv.isNotEmpty()) lv else listOf("process", "artifact", "semantic"),
                expected_artifacts = parseExpected(it.optJSONArray("expected_artifacts")),
                semantic_threshold = it.optDouble("semantic_threshold", 0.45),
                timeout_seconds = it.optInt("timeout_seconds", 1800),
                heartbeat_timeout_seconds = it.optInt("heartbeat_timeout_seconds", 120),
                on_inconclusive = it.optString("on_inconclusive", "success_partial")
            )
        }

        // exit_code is read only when present and non-null, so a missing code stays null instead
        // of becoming 0; blank error strings also become null. confidence has no fallback, so
        // org.json returns NaN when it is absent, not TaskResult's 0.0.
        val result = o.optJSONObject("result")?.let {
            // verdict_trace level entries that are not objects are dropped by mapNotNull, so the
            // list can be shorter than the JSON array.
            TaskResult(
                verdict = it.optString("verdict"),
                confidence = it.optDouble("confidence"),
                exit_code = if (it.has("exit_code") && !it.isNull("exit_code")) it.optInt("exit_code") else null,
                summary = it.optString("summary"),
                error_code = it.optString("error_code").ifBlank { null },
                error_message = it.optString("error_message").ifBlank { null },
                verified_at = it.optLong("verified_at"),
                verified_levels = parseStringMap(it.optJSONObject("verified_levels")),
                verdict_trace = it.optJSONObject("verdict_trace")?.let { vt ->
                    VerdictTrace(
                        levels = (0 until (vt.optJSONArray("levels")?.length() ?: 0)).mapNotNull { i ->
                            vt.optJSONArray("levels")?.optJSONObject(i)?.let { l ->
                                LevelVerdict(l.optString("level"), l.optString("verdict"), l.optString("detail"))
                            }
                        },
                        decided_status = vt.optString("decided_status"),
                        reason = vt.optString("reason")
                    )
                }
            )
        }

        // status stays a raw wire string defaulting to "pending" and is not validated here, so
        // unknown values pass through unchanged; tool falls back to a fixed name.
        return Task(
            task_id = o.optString("task_id"),
            user_id = o.optString("user_id"),
            device_id = o.optString("device_id"),
            title = o.optString("title"),
            instruction = o.optString("instruction"),
            tool = o.optString("tool", "codebuddy"),
            status = o.optString("status", TaskStatus.PENDING.wire),
            phase = o.optString("phase"),
            progress = o.optInt("progress"),
            workdir = o.optString("workdir"),
            confirmation = conf,
            completion_policy = policy,
            result = result,
            artifacts = parseArtifacts(o.optJSONArray("artifacts")),
            created_at = o.optLong("created_at"),
            started_at = o.optLong("started_at"),
            finished_at = o.optLong("finished_at"),
            updated_at = o.optLong("updated_at")
        )
    }

    /**
     * When their keys are absent, expected artifacts default to required, must-change, format
     * "code" and min_size 100.
     */
    private fun parseExpected(arr: JSONArray?): List<ExpectedArtifact> {
        if (arr == null) return emptyList()
        val r = mutableListOf<ExpectedArtifact>()
        var i = 0
        while (i < arr.length()) {
            // The index advances before the null check, so non-object entries are skipped without
            // stalling the loop; for example [{"path":"a"}, 5] yields one element.
            val e = arr.optJSONObject(i); i++
            if (e != null) r.add(
                ExpectedArtifact(
                    path = e.optString("path"),
                    min_size = e.optLong("min_size", 100L),
                    format = e.optString("format", "code"),
                    must_change = e.optBoolean("must_change", true),
                    required = e.optBoolean("required", true)
                )
            )
        }
        return r
    }

    /**
     * Same loop as parseExpected; previewable defaults to true, and other missing fields become
     * empty or zero.
     */
    private fun parseArtifacts(arr: JSONArray?): List<Artifact> {
        if (arr == null) return emptyList()
        val r = mutableListOf<Artifact>()
        var i = 0
        while (i < arr.length()) {
            val a = arr.optJSONObject(i); i++
            if (a != null) r.add(
                Artifact(
                    artifact_id = a.optString("artifact_id"),
                    name = a.optString("name"),
                    path = a.optString("path"),
                    size = a.optLong("size"),
                    mime = a.optString("mime"),
                    previewable = a.optBoolean("previewable", true),
                    download_url = a.optString("download_url"),
                    updated_at = a.optLong("updated_at")
                )
            )
        }
        return r
    }

    /**
     * Copies every key, coercing each value to a string through optString; a null object gives an
     * empty map.
     */
    private fun parseStringMap(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        val result = mutableMapOf<String, String>()
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            result[k] = o.optString(k)
        }
        return result
    }
}
