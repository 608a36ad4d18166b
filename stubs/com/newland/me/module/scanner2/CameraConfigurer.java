// Stand-in for the Newland SDK's com.newland.me.module.scanner2.CameraConfigurer (camera set-up of the scanner).
package com.newland.me.module.scanner2;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

public class CameraConfigurer {
    private Point previewSize;

    public CameraConfigurer(Context context) {
    }

    /** Takes the camera's preview size and continuous focus where the camera offers it. */
    public void configure(Camera camera, int cameraId) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewSize = new Point(size.width, size.height);
        applyParameters(camera);
    }

    public Point getPreviewSize() {
        return previewSize;
    }

    public void applyParameters(Camera camera) {
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(previewSize.x, previewSize.y);
        if (p.getSupportedFocusModes() != null && p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(p);
    }
}
