/*
 * Stand-in for the host activity of the app's UI engine, which can't be had: a plain Activity,
 * so that MainActivity's own launch code runs.
 */
package hostactivity

import android.app.Activity

open class HostActivity : Activity()
