/*
 * Hilt module for app-wide singletons: one Gson, one Room database file with its 1-to-2 migration,
 * the Keystore cipher bound to the ProfileCipher interface, and a Go tunnel backend. The DAO is
 * not scoped, but each call takes it from the same singleton database.
 */
package com.pelvorix.vpn.di

import android.content.Context
import androidx.room.Room
import com.google.gson.Gson
import com.pelvorix.vpn.data.local.MelissaDatabase
import com.pelvorix.vpn.data.local.ServerDao
import com.pelvorix.vpn.routing.SplitTunnelRouting
import com.pelvorix.vpn.storage.KeystoreProfileCipher
import com.pelvorix.vpn.storage.ProfileCipher
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.GoBackend

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): MelissaDatabase =
        Room.databaseBuilder(context, MelissaDatabase::class.java, "melissa.db")
            .addMigrations(MelissaDatabase.MIGRATION_1_2)
            .build()

    @Provides
    fun provideServerDao(db: MelissaDatabase): ServerDao =
        db.serverDao()

    @Provides
    @Singleton
    fun provideCipher(cipher: KeystoreProfileCipher): ProfileCipher = cipher

    @Provides
    @Singleton
    fun provideBackend(@ApplicationContext context: Context): Backend =
        GoBackend(context).apply {
            // The routing callback builds a new SplitTunnelRouting for each builder it is handed
            // and applies it to that builder.
            setVpnRouting { builder -> SplitTunnelRouting(context).apply(builder) }
        }
}
