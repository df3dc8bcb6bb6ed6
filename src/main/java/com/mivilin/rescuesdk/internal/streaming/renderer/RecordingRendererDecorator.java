/*
 * GL renderer that can replay calls it received onto another renderer.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

public interface RecordingRendererDecorator extends BlurableGlRenderer {

    void replayInvocationsOn(BlurableGlRenderer delegate);

}
