/*
 * Stand-in for Android starting the activities and services an app asks for, which Robolectric
 * records but does not do: runs the activity the app last started, and hands each started
 * service intent to the one running instance of its service, as Android would.
 */
package com.telvovel.ezscrub.stubs

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object StartedComponents {

    private var app: Application? = null
    private val running = HashMap<String, ServiceController<out Service>>()

    /** Starts the activity that [from] last asked for. */
    fun activity(from: Activity): Activity {
        val intent = checkNotNull(shadowOf(from).nextStartedActivity) { "no activity was started" }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Delivers every service intent started so far. */
    fun services(context: Context) {
        val application = context.applicationContext as Application
        if (application !== app) { app = application; running.clear() }
        while (true) {
            val intent = shadowOf(application).nextStartedService ?: break
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = running.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 1)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                running.remove(name)
            }
        }
    }
}
