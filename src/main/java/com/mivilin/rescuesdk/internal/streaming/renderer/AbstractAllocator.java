/*
 * Allocates a shader program through the subclass's alloc and hands the resulting id to a settable
 * callback. allocateProgram is final, so every subclass reports through the callback.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

public abstract class AbstractAllocator implements ShaderAllocator {

    private static final ShaderAllocator.Callback EMPTY_CALLBACK = allocated -> {
        //intentionally empty
    };
    private ShaderAllocator.Callback callback = EMPTY_CALLBACK;

    @Override
    public final void allocateProgram() {
        final int allocated = alloc();
        callback.onAllocated(allocated);
    }

    @Override
    public ShaderAllocator withCallback(ShaderAllocator.Callback callback) {
        if (null != callback) {
            this.callback = callback;
        } else {
            // A null callback falls back to the no-op, so allocateProgram never dereferences null.
            this.callback = EMPTY_CALLBACK;
        }
        return this;
    }

    protected abstract int alloc();
}
