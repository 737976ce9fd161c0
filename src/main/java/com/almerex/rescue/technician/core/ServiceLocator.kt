/*
 * Lazily builds shared singletons from the application context, and the repository is built on the
 * same session token store. init must run before any property here is first read, because reading
 * the unset lateinit appCtx throws.
 */
package com.almerex.rescue.technician.core

import android.content.Context
import com.almerex.rescue.technician.data.local.MessageReadStore
import com.almerex.rescue.technician.data.local.TokenStore
import com.almerex.rescue.technician.data.repo.TechnicianRepository
import com.almerex.rescue.technician.location.LocationTracker

/**
 * Tiny manual DI container.
 */
object ServiceLocator {
    private lateinit var appCtx: Context

    fun init(context: Context) {
        // Stores the application context rather than the one passed in, so a passed Activity is
        // not retained.
        appCtx = context.applicationContext
    }

    /** True once init(context) has run. */
    val ready: Boolean get() = ::appCtx.isInitialized

    val context: Context get() = appCtx

    val session: TokenStore by lazy { TokenStore(appCtx) }

    /** Read-state store for messages. */
    val messageReads: MessageReadStore by lazy { MessageReadStore(appCtx) }

    val repository: TechnicianRepository by lazy { TechnicianRepository.create(session) }

    val locationTracker: LocationTracker by lazy { LocationTracker(appCtx) }
}
