// Stand-in for the chat SDK's asynchronous result (not served by any registry), written from its callers.
package com.salesforce.android.service.common.utilities.control;

public interface Async<T> {
    Async<T> onResult(ResultHandler<T> handler);

    Async<T> onError(ErrorHandler handler);

    interface ResultHandler<T> {
        void handleResult(Async<?> operation, T result);
    }

    interface ErrorHandler {
        void handleError(Async<?> operation, Throwable throwable);
    }
}
