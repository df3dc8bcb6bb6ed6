// Stand-in for the trail drawing library (com.orange.dgil.trail, not served by a registry) that the
// system-overlay whiteboard draws its pencil strokes with.
package com.orange.dgil.trail.android.animation;

public interface IAnimListener {
    void animationFinished();
}
