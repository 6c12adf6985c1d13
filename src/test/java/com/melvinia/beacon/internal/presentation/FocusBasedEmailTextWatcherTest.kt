/*
 * Checks that FocusBasedEmailTextWatcher validates only while its field has focus, and that only a
 * valid email turns the layout's error stroke back to the normal input colour. The
 * TextInputLayout's box stroke colour serves as the visible error state and is compared with
 * ColorResolver's colours.
 */
package com.melvinia.beacon.internal.presentation

import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.melvinia.beacon.internal.presentation.common.widget.FocusBasedEmailTextWatcher
import extensions.setInputErrorState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import resolver.ColorResolver

@RunWith(RobolectricTestRunner::class)
class FocusBasedEmailTextWatcherTest {
    private val activity = startViews()
    private val layout = TextInputLayout(activity.themed)
    private val field = EditText(activity.themed)
    private val colors = ColorResolver(activity)
    private var validations = 0

    init {
        layout.addView(field)
        activity.showView(layout)
        field.addTextChangedListener(FocusBasedEmailTextWatcher(field, layout) { validations++ })
    }

    private fun strokeAfterTyping(text: String): Int {
        field.setText(text)
        return layout.boxStrokeColor
    }

    @Test
    fun focusedEditsValidateAndOnlyAValidEmailClearsTheError() {
        layout.setInputErrorState(isError = true, colors = colors)
        // The field has no focus yet, so even a valid address leaves the error colour and runs no
        // validation.
        field.setText("a@b.co")
        assertEquals("unfocused text is not validated", 0, validations)
        assertEquals(colors.errorColor(), layout.boxStrokeColor)

        field.requestFocus()
        assertEquals("invalid", colors.errorColor(), strokeAfterTyping("not-an-email"))
        assertEquals("empty", colors.errorColor(), strokeAfterTyping(""))
        assertEquals("valid", colors.inputColor(), strokeAfterTyping("reader@example.com"))
        // Each of the three focused edits validates, the invalid and empty ones included.
        assertEquals(3, validations)
    }
}
