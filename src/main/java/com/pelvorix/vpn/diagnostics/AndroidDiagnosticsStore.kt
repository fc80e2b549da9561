/*
 * Persists diagnostics state as one JSON file in no-backup storage through AtomicFile, so a write
 * either completes or leaves the previous file. Load treats a missing file as defaults. It treats
 * a file over 256 KiB or an unreadable one as corrupt, deletes it and returns defaults.
 */
package com.pelvorix.vpn.diagnostics

import android.content.Context
import android.util.AtomicFile
import java.io.File

internal class AndroidDiagnosticsStore(context: Context) : DiagnosticsStore {
    private val file = AtomicFile(File(context.noBackupFilesDir, "connection-diagnostics-v1.json"))

    override fun load(): DiagnosticsStoredState {
        if (!file.baseFile.exists()) return DiagnosticsStoredState()
        return try {
            require(file.baseFile.length() <= DIAGNOSTICS_MAX_STORAGE_BYTES)
            DiagnosticsJson.readStorage(file.readFully())
        } catch (_: Exception) {
            file.delete()
            DiagnosticsStoredState()
        }
    }

    override fun save(value: DiagnosticsStoredState) {
        val encoded = DiagnosticsJson.storage(value)
        // When collection is disabled, the old file is deleted first, and the encoded state is
        // then still written.
        if (!value.settings.collectionEnabled) clear()
        val output = file.startWrite()
        try {
            output.write(encoded)
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    override fun clear() {
        file.delete()
        check(!file.baseFile.exists()) { "Diagnostics consent could not be cleared" }
    }
}
