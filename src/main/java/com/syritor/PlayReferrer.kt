/*
 * Binds to the Play Store's referrer service, waits up to a deadline for its binder and sends one
 * hand-built transaction asking for this package's referrer. The service connection passes the
 * binder across threads through a one-slot queue, and read blocks on that queue. The reply Bundle
 * is unpacked into an InstallReferrer. A timeout, a failure or a missing service returns null, and
 * the connection is unbound on every path.
 */
package com.syritor

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import com.syritor.core.InstallReferrer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Reads the install referrer from the Play Store.
 *
 * The Play Store runs
 * `com.google.android.finsky.externalreferrer.GetInstallReferrerService` and
 * answers one transaction, so the client is packed by hand and the call
 * answers nothing where Play is absent.
 */
object PlayReferrer {

    private const val INTERFACE =
        "com.google.android.finsky.externalreferrer.IGetInstallReferrerService"
    private const val ACTION =
        "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"
    private const val STORE = "com.android.vending"
    private const val SERVICE =
        "com.google.android.finsky.externalreferrer.GetInstallReferrerService"
    private const val GET_INSTALL_REFERRER = 1

    /**
     * Blocks, bounded by [waitMillis], because the answer may never come.
     */
    fun read(context: Context, waitMillis: Long = 10_000): InstallReferrer? {
        val app = context.applicationContext
        // With capacity one the first binder delivered is kept, and later offers are dropped
        // rather than blocking the callback.
        val bound = LinkedBlockingQueue<IBinder>(1)
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                service?.let { bound.offer(it) }
            }

            override fun onServiceDisconnected(name: ComponentName?) = Unit
        }
        // The explicit component limits the bind to that one package and service.
        val requested = Intent(ACTION).setComponent(ComponentName(STORE, SERVICE))
        val begun = try {
            app.bindService(requested, connection, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            // A refused bind reads as no referrer rather than as a crash.
            false
        }
        // A connection is unbound even when the bind fails, and the IllegalArgumentException for a
        // connection that was never registered is ignored.
        if (!begun) {
            try {
                app.unbindService(connection)
            } catch (ignored: IllegalArgumentException) {
            }
            return null
        }
        try {
            // A timeout gives null, and the outer finally still unbinds.
            val binder = bound.poll(waitMillis, TimeUnit.MILLISECONDS) ?: return null
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            return try {
                // The request goes out in order: interface token, presence flag 1 for a non-null
                // argument, then the Bundle holding package_name.
                data.writeInterfaceToken(INTERFACE)
                // A non-null Bundle argument follows.
                data.writeInt(1)
                Bundle().apply {
                    putString("package_name", app.packageName)
                    writeToParcel(data, 0)
                }
                if (!binder.transact(GET_INSTALL_REFERRER, data, reply, 0)) return null
                // readException rethrows an exception the service reported, and the int after it
                // is 0 when no Bundle came back.
                reply.readException()
                if (reply.readInt() == 0) return null
                val answer = Bundle.CREATOR.createFromParcel(reply)
                val referrer = answer.getString("install_referrer") ?: return null
                // Timestamps missing from the answer read as 0 through Bundle.getLong.
                InstallReferrer(
                    referrer,
                    answer.getLong("referrer_click_timestamp_seconds"),
                    answer.getLong("install_begin_timestamp_seconds"),
                )
            } finally {
                data.recycle()
                reply.recycle()
            }
        } catch (e: Exception) {
            // Any failure, including an interrupted wait or a dead binder, reads as no referrer.
            return null
        } finally {
            try {
                app.unbindService(connection)
            } catch (ignored: IllegalArgumentException) {
            }
        }
    }
}
