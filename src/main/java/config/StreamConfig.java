/*
 * Plain holder filled before a camera start; unset fields stay at zero, false or null, and nothing
 * here checks their ranges.
 */
package config;

import com.telsavia.obsdroidcam.core.CameraState;

/**
 * What a camera start needs: the stream size and rate, the settings that shape the capture
 * request, and the per-camera states (indexed by camera).
 */
public class StreamConfig {
    public int width, height, fps;
    // non-zero: only constant frame-rate ranges
    public int constantFps;
    public int antibanding, noiseReduction;
    public boolean disableStabilization;
    // per-camera options are read from the saved key only when both are set
    public long updateTime;
    public boolean saveParams;
    public CameraState[] cameraInfos;
}
