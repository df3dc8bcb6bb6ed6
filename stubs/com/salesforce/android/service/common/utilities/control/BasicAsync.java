// Stand-in (chat SDK, not served by any registry): an Async completed once, by a result or an error.
// Handlers added after completion run at once on the adding thread.
package com.salesforce.android.service.common.utilities.control;

import java.util.ArrayList;
import java.util.List;

public class BasicAsync<T> implements Async<T> {
    private final List<ResultHandler<T>> resultHandlers = new ArrayList<>();
    private final List<ErrorHandler> errorHandlers = new ArrayList<>();
    private boolean done;
    private T result;
    private Throwable error;

    @Override
    public Async<T> onResult(ResultHandler<T> handler) {
        synchronized (this) {
            if (!done) {
                resultHandlers.add(handler);
                return this;
            }
        }
        if (error == null) handler.handleResult(this, result);
        return this;
    }

    @Override
    public Async<T> onError(ErrorHandler handler) {
        synchronized (this) {
            if (!done) {
                errorHandlers.add(handler);
                return this;
            }
        }
        if (error != null) handler.handleError(this, error);
        return this;
    }

    public void setResult(T value) {
        synchronized (this) {
            done = true;
            result = value;
        }
        for (ResultHandler<T> handler : resultHandlers) handler.handleResult(this, value);
    }

    public void setError(Throwable throwable) {
        synchronized (this) {
            done = true;
            error = throwable;
        }
        for (ErrorHandler handler : errorHandlers) handler.handleError(this, throwable);
    }
}
