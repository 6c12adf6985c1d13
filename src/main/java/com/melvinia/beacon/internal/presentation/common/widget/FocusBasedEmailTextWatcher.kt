/*
 * A TextWatcher for an email EditText that reacts only to edits made while the field has focus.
 * Each focused edit first calls validationEvent, then checks the text with isValidEmail. When the
 * text is valid, it clears the TextInputLayout's error state using the injected ColorResolver. It
 * only ever clears that state and never sets an error itself.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import di.BeaconKoinComponent
import extensions.setInputErrorState
import org.koin.core.component.inject
import resolver.ColorResolver
import utils.isValidEmail

internal class FocusBasedEmailTextWatcher(
    private val editText: EditText,
    private val parentInputLayout: TextInputLayout,
    private val validationEvent: () -> Unit,
) : TextWatcher, BeaconKoinComponent {
    private val colors: ColorResolver by inject()

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun afterTextChanged(text: Editable) {
        // Text set from code while the field is unfocused runs no validation and leaves the error
        // state untouched.
        if (editText.hasFocus()) validate(text)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    private fun validate(value: Editable) {
        // validationEvent runs on every focused edit. Invalid text leaves whatever error state the
        // layout already has.
        validationEvent.invoke()
        resetIfValid(value, colors)
    }

    // Clears the error state of the input once it holds a valid email
    private fun resetIfValid(
        value: Editable,
        color: ColorResolver,
    ) {
        value.toString().isValidEmail().let {
            if (it) {
                parentInputLayout.setInputErrorState(
                    isError = false,
                    colors = color,
                )
            }
        }
    }
}
