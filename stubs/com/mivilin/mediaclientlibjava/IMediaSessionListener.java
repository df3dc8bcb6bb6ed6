// Stand-in for the vendored media client library (com.mivilin.mediaclientlibjava, not served by a registry).
package com.mivilin.mediaclientlibjava;

public interface IMediaSessionListener {
    void OnSessionError(ErrorCode errorCode, String message);
    void OnConnected();
    void OnDisconnected();
    void OnLocalVideoSendingStarted();
    void OnLocalVideoSendingStopped();
    void OnLocalAudioSendingStarted();
    void OnLocalAudioSendingStopped();
    void OnCallQualityChanged(CallQuality callQuality);
    void OnClosed();
    void OnPlayoutVolumeLevelChanged(float level);
    void OnRecordingVolumeLevelChanged(float level);
    void OnDataChannelConnected();
    void OnDataChannelClosed();
    void OnUserExperienceChanged(UserExperienceEventType type, boolean active);
    void OnPeerDisconnected(String peerId);
    void OnNewStream(String streamId);
    void OnUserExperienceChanged(String peerId, UserExperienceEventType type, boolean active);
}
