/*
 * Stand-in for the kernel's fstat under Robolectric, whose Linux shadow knows no file's status
 * from its descriptor. It reads the status of the file the descriptor names on this machine:
 * device, inode, type and mode, size, and times to the nanosecond.
 */
package com.syritor.stubs

import android.system.StructStat
import android.system.StructTimespec
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.FileTime
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import org.robolectric.util.ReflectionHelpers

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class FileStatus : ShadowLinux() {
    @Implementation
    override fun fstat(fd: FileDescriptor): StructStat {
        val number = ReflectionHelpers.getField<Int>(fd, "fd")
        val status = Files.readAttributes(Paths.get("/proc/self/fd/$number"), "unix:*")
        fun time(name: String) = (status.getValue(name) as FileTime).toInstant().let { StructTimespec(it.epochSecond, it.nano.toLong()) }
        fun number(name: String) = (status.getValue(name) as Number).toLong()
        return StructStat(
            number("dev"), number("ino"), number("mode").toInt(), number("nlink"), number("uid").toInt(), number("gid").toInt(),
            number("rdev"), number("size"), time("lastAccessTime"), time("lastModifiedTime"), time("ctime"), 4096, (number("size") + 511) / 512,
        )
    }
}
