/*
 * Converts diagnostics events and the saved diagnostics queue to and from UTF-8 JSON bytes, and
 * parses the server's accepted-count reply. On the write side, batch() and storage() both encode
 * each event through event(), so an event has the same JSON shape in an upload and in storage. On
 * the read side, readStorage() calls readEvent() for every queued entry. All readers are strict:
 * unknown keys, wrong JSON types, numbers that are not plain digits, out-of-range values and
 * unknown names throw. Only acceptedCount() turns such failures into null.
 */
package com.pelvorix.vpn.diagnostics

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pelvorix.vpn.data.model.ProtocolType

/**
 * Upper bound for one encoded upload body: 32 × 1024 = 32768 bytes.
 */
internal const val DIAGNOSTICS_MAX_BATCH_BYTES = 32 * 1024
/**
 * Cap of 262144 bytes, checked when writing storage and again before any parsing in readStorage.
 */
internal const val DIAGNOSTICS_MAX_STORAGE_BYTES = 256 * 1024

internal object DiagnosticsJson {
    fun batch(events: List<DiagnosticsEvent>): ByteArray {
        // An empty list throws, as does a list longer than DIAGNOSTICS_BATCH_EVENTS or one holding
        // any event that fails valid().
        require(events.size in 1..DIAGNOSTICS_BATCH_EVENTS && events.all(DiagnosticsEvent::valid))
        val value = JsonObject().apply {
            addProperty("schemaVersion", DIAGNOSTICS_SCHEMA_VERSION)
            addProperty("consentVersion", DIAGNOSTICS_CONSENT_VERSION)
            add("events", JsonArray().also { array -> events.forEach { event -> array.add(event(event)) } })
        }
        // The limit is checked on the UTF-8 bytes after serialization, so multi-byte characters
        // count several times. An oversized batch throws instead of being trimmed, so callers must
        // keep batches small.
        return value.toString().toByteArray(Charsets.UTF_8).also { bytes ->
            require(bytes.size <= DIAGNOSTICS_MAX_BATCH_BYTES)
        }
    }

    /**
     * Optional fields are written only when non-null, so a missing value shows up as a missing
     * key, never as a JSON null. readEvent relies on this, because its optional readers reject any
     * key that is present but not valid.
     */
    fun event(value: DiagnosticsEvent): JsonObject {
        require(value.valid())
        return JsonObject().apply {
            addProperty("event", value.event.wire)
            addProperty("appVersion", value.device.appVersion)
            addProperty("appVersionCode", value.device.appVersionCode)
            addProperty("androidSdk", value.device.androidSdk)
            addProperty("networkType", value.networkType.wire)
            value.device.manufacturer?.let { addProperty("manufacturer", it.wire) }
            value.device.model?.let { addProperty("model", it) }
            value.stage?.let { addProperty("stage", it.wire) }
            value.elapsedMs?.let { addProperty("elapsedMs", it) }
            // The enum name is written here rather than a wire value, matching readEvent's use of
            // enumValue for protocol.
            value.protocol?.let { addProperty("protocol", it.name) }
            // The route fields are written as a group, with relayNodeId and exitNodeId added only
            // when set.
            value.route?.let { route ->
                addProperty("entryNodeId", route.entryNodeId)
                route.relayNodeId?.let { addProperty("relayNodeId", it) }
                route.exitNodeId?.let { addProperty("exitNodeId", it) }
                addProperty("serverHost", route.serverHost)
                addProperty("serverPort", route.serverPort)
                addProperty("mode", route.mode.name)
            }
            value.outcome?.let { addProperty("outcome", it.wire) }
            value.reason?.let { addProperty("reason", it.wire) }
            value.reserveCount?.let { addProperty("reserveCount", it) }
            value.readyReserves?.let { addProperty("readyReserves", it) }
            value.foreground?.let { addProperty("foreground", it) }
            value.screenOn?.let { addProperty("screenOn", it) }
        }
    }

    /**
     * Reverses event(), adding per-field length limits. For example, serverHost may hold at most
     * 15 characters and model at most 48.
     */
    fun readEvent(row: JsonObject): DiagnosticsEvent {
        closed(row, setOf("event", "appVersion", "appVersionCode", "androidSdk", "networkType", "manufacturer", "model", "stage", "elapsedMs", "protocol", "entryNodeId", "relayNodeId", "exitNodeId", "serverHost", "serverPort", "mode", "outcome", "reason", "reserveCount", "readyReserves", "foreground", "screenOn"))
        // Any route field present means the whole route must be present and valid.
        val route = if (listOf("entryNodeId", "relayNodeId", "exitNodeId", "serverHost", "serverPort", "mode").any(row::has)) {
            // If any route key is present, entryNodeId, serverHost, serverPort and mode become
            // required. A row carrying only relayNodeId therefore throws from string() instead of
            // yielding a null route.
            DiagnosticsRoute(
                entryNodeId = string(row, "entryNodeId", 48),
                relayNodeId = optionalString(row, "relayNodeId", 48),
                exitNodeId = optionalString(row, "exitNodeId", 48),
                serverHost = string(row, "serverHost", 15),
                serverPort = long_(row, "serverPort", 1, 65535).toInt(),
                mode = enumValue<DiagnosticsMode>(string(row, "mode", 16)),
            )
        } else null
        // The rebuilt event is checked with valid() again, so rows that pass every per-field check
        // but break the event's own rules still fail.
        return DiagnosticsEvent(
            event = wireValue(string(row, "event", 32), DiagnosticsEventType.entries) { it.wire },
            device = DiagnosticsDeviceInfo(
                appVersion = string(row, "appVersion", 40),
                appVersionCode = long_(row, "appVersionCode", 1, 1_000_000_000).toInt(),
                androidSdk = long_(row, "androidSdk", 21, 100).toInt(),
                manufacturer = optionalString(row, "manufacturer", 16)?.let { wireValue(it, DiagnosticsManufacturer.entries) { item -> item.wire } },
                model = optionalString(row, "model", 48),
            ),
            networkType = wireValue(string(row, "networkType", 16), DiagnosticsNetworkType.entries) { it.wire },
            stage = optionalString(row, "stage", 16)?.let { wireValue(it, DiagnosticsStage.entries) { item -> item.wire } },
            elapsedMs = optionalLong(row, "elapsedMs", 0, 300_000),
            protocol = optionalString(row, "protocol", 24)?.let { enumValue<ProtocolType>(it) },
            route = route,
            outcome = optionalString(row, "outcome", 16)?.let { wireValue(it, DiagnosticsOutcome.entries) { item -> item.wire } },
            reason = optionalString(row, "reason", 24)?.let { wireValue(it, DiagnosticsFailureCategory.entries) { item -> item.wire } },
            reserveCount = optionalLong(row, "reserveCount", 0, 2)?.toInt(),
            readyReserves = optionalLong(row, "readyReserves", 0, 2)?.toInt(),
            foreground = optionalBoolean(row, "foreground"),
            screenOn = optionalBoolean(row, "screenOn"),
        ).also { require(it.valid()) }
    }

    /**
     * Writes storageVersion 1, the only version readStorage accepts.
     */
    fun storage(value: DiagnosticsStoredState): ByteArray {
        require(value.queue.size <= DIAGNOSTICS_MAX_EVENTS)
        val root = JsonObject().apply {
            addProperty("storageVersion", 1)
            add("settings", JsonObject().apply {
                addProperty("enabledPreference", value.settings.enabledPreference)
                addProperty("consent", value.settings.consent.name)
                addProperty("consentVersion", value.settings.consentVersion)
                addProperty("revision", value.settings.revision)
            })
            addProperty("nextSequence", value.nextSequence)
            addProperty("failures", value.failures)
            addProperty("nextAttemptAtMs", value.nextAttemptAtMs)
            add("entries", JsonArray().also { entries ->
                value.queue.forEach { item ->
                    entries.add(JsonObject().apply {
                        addProperty("sequence", item.sequence)
                        addProperty("createdAtMs", item.createdAtMs)
                        // Each queued event goes through event(), so a single invalid event makes
                        // the whole write throw.
                        add("event", event(item.event))
                    })
                }
            })
        }
        return root.toString().toByteArray(Charsets.UTF_8).also { require(it.size <= DIAGNOSTICS_MAX_STORAGE_BYTES) }
    }

    /**
     * The size check happens before parsing, so oversized input is rejected without building a
     * JSON tree.
     */
    fun readStorage(bytes: ByteArray): DiagnosticsStoredState {
        require(bytes.size <= DIAGNOSTICS_MAX_STORAGE_BYTES)
        // A root that is valid JSON but not an object throws here.
        val root = JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
        closed(root, setOf("storageVersion", "settings", "nextSequence", "failures", "nextAttemptAtMs", "entries"))
        // The range 1..1 means any other storageVersion is rejected.
        require(long_(root, "storageVersion", 1, 1) == 1L)
        val settings = root.getAsJsonObject("settings").let { item ->
            closed(item, setOf("enabledPreference", "consent", "consentVersion", "revision"))
            DiagnosticsSettings(
                enabledPreference = boolean_(item, "enabledPreference"),
                consent = enumValue<DiagnosticsConsent>(string(item, "consent", 16)),
                consentVersion = long_(item, "consentVersion", 0, 1000).toInt(),
                revision = long_(item, "revision", 0, Long.MAX_VALUE),
            )
        }
        val entries = root.getAsJsonArray("entries")
        require(entries.size() <= DIAGNOSTICS_MAX_EVENTS)
        // Each entry must be an object with only sequence, createdAtMs and event, and its event is
        // parsed by readEvent.
        val queue = entries.map { element ->
            val item = element.asJsonObject
            closed(item, setOf("sequence", "createdAtMs", "event"))
            QueuedDiagnosticsEvent(
                sequence = long_(item, "sequence", 1, Long.MAX_VALUE),
                createdAtMs = long_(item, "createdAtMs", 0, Long.MAX_VALUE),
                event = readEvent(item.getAsJsonObject("event")),
            )
        }
        // Queued sequence numbers must be unique.
        require(queue.map { it.sequence }.distinct().size == queue.size)
        return DiagnosticsStoredState(
            settings = settings,
            queue = queue,
            nextSequence = long_(root, "nextSequence", 1, Long.MAX_VALUE),
            failures = long_(root, "failures", 0, 16).toInt(),
            nextAttemptAtMs = long_(root, "nextAttemptAtMs", 0, Long.MAX_VALUE),
        )
    }

    /**
     * The reply must be at most 1024 bytes and an object whose only key is "accepted", with a
     * value from 1 to 20. For example, {"accepted":3} gives 3, while {"accepted":0} or an extra
     * key gives null.
     */
    fun acceptedCount(bytes: ByteArray): Int? = try {
        require(bytes.size <= 1024)
        val root = JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
        closed(root, setOf("accepted"))
        long_(root, "accepted", 1, 20).toInt()
    } catch (e: Exception) {
        null
    }

    // Rejects objects carrying any key outside the allowed set.
    private fun closed(json: JsonObject, fields: Set<String>) {
        // Only extra keys are rejected here. Required keys are enforced separately when string(),
        // long_() or boolean_() finds them missing.
        require(json.keySet().all(fields::contains))
    }

    /**
     * Only a JSON string is accepted, so 5 is rejected where "5" is expected. Length is counted in
     * UTF-16 units, and an empty string always throws.
     */
    private fun string(json: JsonObject, name: String, maximum: Int): String {
        val value = json[name]
        require(value != null && value.isJsonPrimitive && value.asJsonPrimitive.isString)
        return value.asString.also { require(it.isNotEmpty() && it.length <= maximum) }
    }

    /**
     * A key that is present but holds an empty or too-long string throws; only an absent key
     * yields null.
     */
    private fun optionalString(json: JsonObject, name: String, maximum: Int): String? =
        if (json.has(name)) string(json, name, maximum) else null

    // Accepts only plain non-negative integer literals within the given range.
    private fun long_(json: JsonObject, name: String, minimum: Long, maximum: Long): Long {
        val value = json[name]
        require(value != null && value.isJsonPrimitive && value.asJsonPrimitive.isNumber)
        val text = value.asString
        // The text of the JSON number must be digits only, so 1.0 and 1e3 are rejected even though
        // their values are whole numbers.
        require(text.matches(Regex("[0-9]+")))
        // Digit strings beyond the Long range throw NumberFormatException from toLong() before the
        // range check runs.
        val parsed = value.asString.toLong()
        require(parsed in minimum..maximum)
        return parsed
    }

    private fun optionalLong(json: JsonObject, name: String, minimum: Long, maximum: Long): Long? =
        if (json.has(name)) long_(json, name, minimum, maximum) else null

    /**
     * Only a real JSON boolean is accepted; the string "true" throws.
     */
    private fun boolean_(json: JsonObject, name: String): Boolean {
        val value = json[name]
        require(value != null && value.isJsonPrimitive && value.asJsonPrimitive.isBoolean)
        return value.asBoolean
    }

    private fun optionalBoolean(json: JsonObject, name: String): Boolean? =
        if (json.has(name)) boolean_(json, name) else null

    /**
     * Matches the exact, case-sensitive Kotlin constant name. If no constant matches, first()
     * throws NoSuchElementException.
     */
    private inline fun <reified T : Enum<T>> enumValue(value: String): T =
        enumValues<T>().first { it.name == value }

    /**
     * Matches against the external wire string given by key. If two entries share a wire value,
     * the first in list order is returned.
     */
    private fun <T> wireValue(
        value: String,
        values: List<T>,
        key: (T) -> String,
    ): T = values.first { key(it) == value }
}
