/*
 * Holds static helpers; the only one with a body builds an Android codec performance point from
 * width, height and frame rate.
 */
package com.google.common.base;

import android.media.MediaCodecInfo;

public final class Internal$$ExternalSyntheticApiModelOutline0 {
    public static void noOp() {
    }

    /**
     * Passes the three values unchanged to the PerformancePoint constructor and does no range
     * checks of its own.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }
}
