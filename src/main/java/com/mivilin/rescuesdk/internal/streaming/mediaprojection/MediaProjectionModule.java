package com.mivilin.rescuesdk.internal.streaming.mediaprojection;

import android.content.Context;
import android.media.projection.MediaProjectionManager;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.FactoryModuleBuilder;

public class MediaProjectionModule extends AbstractModule {
    @Override
    protected void configure() {
        // Assisted inject generates the Factory; the consent callback is passed as the assisted
        // argument.
        install(new FactoryModuleBuilder().build(MediaProjectionUserConsentRequestor.Factory.class));
    }

    /**
     * One MediaProjectionManager per injector, fetched from the system service.
     */
    @Provides
    @Singleton
    public MediaProjectionManager provideMediaProjectionManager(Context context) {
        return (MediaProjectionManager) context
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }
}
