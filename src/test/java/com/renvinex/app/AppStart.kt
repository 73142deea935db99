package com.renvinex.app

import expo.modules.kotlin.host.ExpoHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start (see README): the app as a phone starts it, under Robolectric. Not part of the test run. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    val host = ExpoHost.start(app)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    host.attach(activity)
    println("${app.getString(R.string.app_name)} started; ${activity.javaClass.simpleName} on screen")
    for ((name, registered) in host.modules) {
      val d = registered.definition
      println("module $name")
      println("  functions: ${d.functions.values.joinToString { if (it.async) "${it.name} (async)" else it.name }}")
      if (d.events.isNotEmpty()) println("  events: ${d.events.joinToString()}")
    }
  }
}
