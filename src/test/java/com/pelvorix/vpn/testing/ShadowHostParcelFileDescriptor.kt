package com.pelvorix.vpn.testing

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers

/**
 * Robolectric's descriptors, whose dup(FileDescriptor) hands back one that has lost its file, so
 * that its fd fails: such a descriptor answers from the FileDescriptor it was made with.
 * Registered in robolectric.properties.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowHostParcelFileDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var descriptor: ParcelFileDescriptor

    private fun own(): FileDescriptor = ReflectionHelpers.getField(descriptor, "mFd")

    @Implementation
    override fun getFileDescriptor(): FileDescriptor = runCatching { super.getFileDescriptor() }.getOrElse { own() }

    @Implementation
    override fun getFd(): Int = runCatching { super.getFd() }.getOrElse { ReflectionHelpers.getField(own(), "fd") }
}
