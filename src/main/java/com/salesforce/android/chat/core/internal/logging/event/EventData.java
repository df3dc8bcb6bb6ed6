/*
 * Holds a queue position and estimated wait time, and renders them as a compact JSON string for
 * QueuePositionEvent's jsonData field.
 */
package com.salesforce.android.chat.core.internal.logging.event;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * JsonData for Event chat APIs.
 */
class EventData {
    @Expose
    @SerializedName("position")
    private Integer mPosition;

    @Expose
    @SerializedName("estimatedWaitTime")
    private Integer mEstimatedWaitTime;

    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    protected EventData(Integer position, Integer estimatedWaitTime) {
        mPosition = position;
        mEstimatedWaitTime = estimatedWaitTime;
    }

    public Integer getPosition() {
        return mPosition;
    }

    public Integer getEstimatedWaitTime() {
        return mEstimatedWaitTime;
    }

    @Override
    public String toString() {
        return gson.toJson(this);
    }
}
