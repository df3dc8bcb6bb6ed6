/*
 * Frame receiver that also keeps a blur level that can be set and read.
 */
package com.mivilin.rescuesdk.internal.streaming.renderer;

public interface BlurableImageRenderer extends OldVRGui.Callbacks {

    void setBlurLevel(float blurLevel);

    float getBlurLevel();

}
