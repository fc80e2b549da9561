/*
 * Room database at schema version 2 with a single servers table, reached through ServerDao.
 * MIGRATION_1_2 adds a non-null catalogueScope column with an empty default, so rows from version
 * 1 stay valid. That default matches the entity's ColumnInfo default, which Room checks when it
 * validates the migrated schema.
 */
package com.pelvorix.vpn.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [ServerEntity::class], version = 2, exportSchema = false)
abstract class MelissaDatabase : RoomDatabase() {
    abstract fun serverDao(): ServerDao

    companion object {
        /** Version 2 adds the catalogue scope; older rows get "", the unscoped value. */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE servers ADD COLUMN catalogueScope TEXT NOT NULL DEFAULT ''")
            }
        }
    }
}
