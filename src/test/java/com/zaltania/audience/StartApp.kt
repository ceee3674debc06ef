package com.zaltania.audience

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android would and prints what its screen shows (`mvn -B -q test -Dtest=StartApp`).
 * Robolectric is the host: it launches MainActivity as the launcher does, and nothing more.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun launch() {
        show(Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView)
    }

    private fun show(view: View) {
        when (view) {
            is EditText -> println("${view.hint}: ${view.text}")
            is Button -> println("[ ${view.text} ]")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
