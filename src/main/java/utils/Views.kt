/*
 * Extensions: an inflater from a view's own context, and a whole-string email pattern match.
 */
package utils

import android.util.Patterns
import android.view.LayoutInflater
import android.view.View

internal val View.layoutInflater: LayoutInflater get() = LayoutInflater.from(context)

internal fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()
