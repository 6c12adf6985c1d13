/*
 * A LinearLayout that shows a single error screen with a title, a detail message, an icon and an
 * optional action button. Callers describe the error with one ErrorType case and pass it to
 * setErrorType. That method maps the case to a title, message, icon and action, taking text either
 * from the case itself or from the injected StringResolver. It then writes them into the inflated
 * binding and returns the view so the call can be chained.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.melvinia.beacon.ui.R
import databinding.ErrorViewBinding
import di.BeaconKoinComponent
import extensions.hide
import extensions.setVisible
import extensions.show
import org.koin.core.component.inject
import resolver.StringResolver
import utils.layoutInflater

internal class ErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), BeaconKoinComponent {

    /**
     * Holds the button label and click callback. A null or empty label falls back to the
     * resolver's default action text.
     */
    data class ErrorAction(
        val buttonText: String? = null,
        val onButtonClick: () -> Unit
    )

    /**
     * The layout is inflated with attachToRoot set to true, so its views become children of this
     * view during construction.
     */
    private val binding: ErrorViewBinding = ErrorViewBinding.inflate(layoutInflater, this, true)
    private val stringResolver: StringResolver by inject()

    /**
     * Each case decides where the title and message come from and which icon to use. GeneralError
     * and BeaconViewStateError keep the generic block icon.
     */
    internal sealed class ErrorType {
        object MisconfigurationError : ErrorType()
        data class NoResults(
            val title: String,
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()

        data class ArticleDetailError(
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()

        data class GeneralError(
            val title: String? = null,
            val description: String,
            val errorAction: ErrorAction? = null
        ) : ErrorType()

        data class BeaconViewStateError(
            val throwable: Throwable,
            val errorAction: ErrorAction? = null
        ) : ErrorType()
    }

    /**
     * The same view can be reconfigured by calling this again. Every output is rewritten on each
     * call, and the button is hidden when no action is given, so nothing from an earlier error
     * stays visible.
     */
    internal fun setErrorType(errorType: ErrorType): ErrorView = with(binding) {
        var icon = R.drawable.hs_beacon_error_blocks
        // Each when branch must assign these vals exactly once. A new ErrorType case therefore
        // fails to compile until it sets all three.
        val detailMessage: String
        val title: String
        val errorAction: ErrorAction?

        when (errorType) {
            is ErrorType.MisconfigurationError -> {
                title = stringResolver.misconfigurationErrorTitle()
                detailMessage = stringResolver.misconfigurationErrorMessage()
                icon = R.drawable.hs_beacon_ic_config_error
                errorAction = null
            }
            is ErrorType.GeneralError -> {
                // A missing title hides the title view below.
                title = errorType.title.orEmpty()
                detailMessage = errorType.description
                errorAction = errorType.errorAction
            }
            is ErrorType.NoResults -> {
                title = errorType.title
                detailMessage = errorType.description
                icon = R.drawable.hs_beacon_ic_search_empty
                errorAction = errorType.errorAction
            }
            is ErrorType.ArticleDetailError -> {
                title = stringResolver.articleErrorTitle()
                detailMessage = errorType.description
                icon = R.drawable.hs_beacon_ic_article_error
                errorAction = errorType.errorAction
            }
            is ErrorType.BeaconViewStateError -> {
                // The empty title hides the title view, and the message is built from the
                // throwable by the resolver.
                title = ""
                detailMessage = stringResolver.errorMessage(errorType.throwable)
                errorAction = errorType.errorAction
            }
        }

        this@ErrorView.apply {
            tvErrorTitle.apply {
                text = title
                // isBlank also hides titles made only of whitespace, such as "  ".
                setVisible(!title.isBlank())
            }

            tvErrorDetail.apply {
                text = detailMessage
                // The detail view is shown even when the message is empty.
                show()
            }

            ivErrorIcon.setImageResource(icon)

            errorAction?.let { errorAction ->
                errorActionButton.apply {
                    // Falls back to the default label when no button text is given
                    text = errorAction.buttonText?.takeIf { it.isNotEmpty() } ?: run {
                        stringResolver.defaultErrorActionText()
                    }
                    // Setting the listener replaces the previous callback, so only the latest
                    // action runs.
                    setOnClickListener {
                        errorAction.onButtonClick()
                    }
                    show()
                }
            } ?: errorActionButton.hide()
        }

        this@ErrorView
    }
}
