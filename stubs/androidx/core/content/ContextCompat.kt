// Stand-in for androidx.core's ContextCompat, which the registries here do not serve: only the
// permission check this library calls.
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
    /** PERMISSION_GRANTED or PERMISSION_DENIED for [permission] in this process. */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
