package com.torleno.torleno;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Host stand-in: on the JVM, Robolectric's ParcelFileDescriptor cannot detach its descriptor
 * (Android's own code asks java.io.FileDescriptor for a method that only Android's has). This
 * shadow, named in robolectric.properties, hands the descriptor number over as Android does: the
 * file object forgets it, so closing that object leaves the descriptor open for its new owner.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowDetachingParcelFileDescriptor extends ShadowParcelFileDescriptor
{
    @Implementation
    protected int detachFd() throws ReflectiveOperationException
    {
        int fd = getFd();
        Field field = FileDescriptor.class.getDeclaredField("fd");
        field.setAccessible(true);
        field.setInt(getFileDescriptor(), -1);
        return fd;
    }
}
