/*
 * IOException that carries an HTTP status code.
 */
package de.syrero.android.core.util;

import java.io.IOException;

public class HttpIOException extends IOException {

    int statusCode = -1;

    public HttpIOException(final String detailMessage, final Throwable throwable, final int statusCode) {
        // When no message is given, the cause's message is used if a cause exists.
        super(detailMessage == null && throwable != null ? throwable.getMessage() : detailMessage, throwable);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
