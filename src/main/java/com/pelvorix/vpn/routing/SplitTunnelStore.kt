/*
 * Stores a SplitTunnelPolicy as text in the no-backup directory through AtomicFile, loading a
 * default policy when no file exists and writing only text the codec can decode again.
 */
package com.pelvorix.vpn.routing

import android.content.Context
import android.util.AtomicFile
import java.io.File

class SplitTunnelStore(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "split-tunnel.json"))

    fun load(): SplitTunnelPolicy {
        // Either file counts as present, since AtomicFile reads from the backup when one is left
        // behind.
        if (!file.baseFile.exists() && !File(file.baseFile.path + ".bak").exists()) {
            return SplitTunnelPolicy()
        }
        return file.openRead().bufferedReader().use { reader ->
            SplitTunnelCodec.decode(reader.readText())
        }
    }

    fun save(policy: SplitTunnelPolicy) {
        val text = SplitTunnelCodec.encode(policy)
        // Refuse to write anything the codec cannot read back.
        SplitTunnelCodec.decode(text)
        val bytes = text.toByteArray()
        val out = file.startWrite()
        try {
            out.write(bytes)
            file.finishWrite(out)
        } catch (t: Exception) {
            // failWrite discards the partial write before the exception is rethrown to the caller.
            file.failWrite(out)
            throw t
        }
    }
}
