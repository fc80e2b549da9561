package com.pelvorix.vpn.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored server. An id of 0 inserts a new row. port holds ServerConfig.sshPort; protocolsJson
 * and configText are encrypted by ProfileCipher. catalogueScope is "manual", "isolated-mesh", or ""
 * for rows stored before version 2.
 */
@Entity(tableName = "servers")
data class ServerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val name: String,
    val host: String,
    val port: Int,
    val priority: Int,
    val protocolsJson: String,
    val configText: String,
    @ColumnInfo(defaultValue = "") val catalogueScope: String,
)
