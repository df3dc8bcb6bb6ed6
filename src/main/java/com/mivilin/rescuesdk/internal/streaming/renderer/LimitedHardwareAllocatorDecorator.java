/*
 * Skips program allocation when the provider, asked on each call, reports limited hardware. In
 * that case it returns 0, GL's no-program value, without calling the wrapped allocator; otherwise
 * it delegates.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

import com.google.inject.Provider;

class LimitedHardwareAllocatorDecorator extends AbstractAllocator {

    private AbstractAllocator allocator;
    private Provider<Boolean> limitedHardware;

    LimitedHardwareAllocatorDecorator(AbstractAllocator allocator, Provider<Boolean> limitedHardware) {
        this.allocator = allocator;
        this.limitedHardware = limitedHardware;
    }

    @Override
    public int alloc() {
        if (limitedHardware.get()) {
            return 0;
        } else {
            return allocator.alloc();
        }
    }

}
