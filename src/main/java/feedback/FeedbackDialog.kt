/*
 * Inflates the feedback layout into the dialog, wires its two choices to the caller's handlers and
 * shows it. Each choice then dismisses the dialog, so onDismiss follows either choice.
 */
package feedback

import android.app.Dialog
import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import com.melvinia.beacon.ui.R

/** Asks what to do after a negative rating: search again or talk to someone. */
internal class FeedbackDialog(context: Context) : Dialog(context) {

    fun show(onSearchClick: (View) -> Unit, onTalkClick: (View) -> Unit, onDismiss: () -> Unit) {
        val content = layoutInflater.inflate(R.layout.feedback_dialog, null)
        setContentView(content)
        ViewCompat.requireViewById<View>(content, R.id.feedback_search).setOnClickListener { onSearchClick(it); dismiss() }
        ViewCompat.requireViewById<View>(content, R.id.feedback_talk).setOnClickListener { onTalkClick(it); dismiss() }
        // Runs after a choice's dismiss and after a back-press cancel alike.
        setOnDismissListener { onDismiss() }
        show()
    }
}
