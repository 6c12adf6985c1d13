package resolver

import android.content.Context
import com.melvinia.beacon.ui.R

/** The colours of the library's input fields, from its colour resources. */
internal class ColorResolver(private val context: Context) {
    fun inputColor(): Int = context.getColor(R.color.hs_beacon_input)
    fun errorColor(): Int = context.getColor(R.color.hs_beacon_input_error)
}
