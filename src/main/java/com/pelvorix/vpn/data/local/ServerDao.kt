package com.pelvorix.vpn.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class ServerDao {
    @Query("SELECT id FROM servers ORDER BY id")
    abstract suspend fun ids(): List<Long>

    @Query("SELECT id FROM servers ORDER BY id")
    abstract fun observeIds(): Flow<List<Long>>

    /** Callers pass at most 128 ids a call. */
    @Query("SELECT * FROM servers WHERE id IN (:ids) ORDER BY id")
    abstract suspend fun findIds(ids: List<Long>): List<ServerEntity>

    @Query("SELECT * FROM servers WHERE id = :id")
    abstract suspend fun find(id: Long): ServerEntity?

    @Query("SELECT name FROM servers")
    abstract suspend fun names(): List<String>

    @Query("SELECT COUNT(*) FROM servers")
    abstract suspend fun count(): Int

    /** The first rows by id, decoded for the first list an observer sees. */
    @Query("SELECT * FROM servers ORDER BY id LIMIT 32")
    abstract suspend fun previewRows(): List<ServerEntity>

    /** Returns the row id; REPLACE keeps it for an existing row, where Room's upsert gives -1. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsert(server: ServerEntity): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsert(servers: List<ServerEntity>): List<Long>

    @Query("DELETE FROM servers WHERE id = :id")
    abstract suspend fun delete(id: Long)

    @Query("DELETE FROM servers WHERE id IN (:ids)")
    abstract suspend fun delete(ids: List<Long>)

    /** Deletes deleteIds, then writes rows; the ids come back in the order of rows. */
    @Transaction
    open suspend fun replaceCatalogue(rows: List<ServerEntity>, deleteIds: List<Long>): List<Long> {
        deleteIds.chunked(128).forEach { delete(it) }
        return upsert(rows)
    }
}
