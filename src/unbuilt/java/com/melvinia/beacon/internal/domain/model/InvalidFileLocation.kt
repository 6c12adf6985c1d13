package com.melvinia.beacon.internal.domain.model

import documentfile.DocumentFileCompat

/**
 * Exception raised when a [DocumentFileCompat] does not point to a valid file location.
 */
internal class InvalidFileLocation(
    message: String,
    documentFileCompat: DocumentFileCompat
) : AttachmentUploadException(message, documentFileCompat)
