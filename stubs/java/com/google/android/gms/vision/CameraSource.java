// Stand-in for com.google.android.gms.vision.CameraSource (play-services-vision).
//
// The camera is a device this build does not have. Once started on a preview surface, this camera
// reads ONE frame from the image file named by the system property "camera.frame" (any format
// javax.imageio reads: PNG, JPEG, BMP, GIF), and its frame processor hands that frame to the
// detector on a background thread. Each start reads the file again. Without the property, or with a
// file that is not a readable image, start fails with an IOException, as a camera that cannot be
// opened does.
package com.google.android.gms.vision;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {
    private static final String FRAME_PROPERTY = "camera.frame";

    private final Object cameraLock = new Object();
    private boolean started;
    // Gives frames to the detector.
    private final FrameProcessor frameProcessor;

    private CameraSource(Detector<?> detector) {
        this.frameProcessor = new FrameProcessor(detector);
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            if (started) {
                return this;
            }
            String path = System.getProperty(FRAME_PROPERTY);
            if (path == null) {
                throw new IOException("No camera: the system property " + FRAME_PROPERTY + " names no frame image");
            }
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) {
                throw new IOException("Camera frame is not a readable image: " + path);
            }
            int width = image.getWidth();
            int height = image.getHeight();
            frameProcessor.setFrame(new Frame(width, height, image.getRGB(0, 0, width, height, null, 0, width)));
            started = true;
            new Thread(frameProcessor, "CameraSource frame processor").start();
            return this;
        }
    }

    // Stops the camera; a frame not yet handed to the detector is dropped.
    public void stop() {
        synchronized (cameraLock) {
            started = false;
            frameProcessor.setFrame(null);
        }
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        // Autofocus; a still frame has nothing to focus.
        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }

    // Hands the camera's frame to the detector.
    private static class FrameProcessor implements Runnable {
        private final Detector<?> detector;
        private Frame pendingFrame;

        private FrameProcessor(Detector<?> detector) {
            this.detector = detector;
        }

        private synchronized void setFrame(Frame frame) {
            pendingFrame = frame;
        }

        private synchronized Frame takeFrame() {
            Frame frame = pendingFrame;
            pendingFrame = null;
            return frame;
        }

        @Override
        public void run() {
            Frame frame = takeFrame();
            if (frame == null) {
                return;
            }
            try {
                detector.receiveFrame(frame);
            } catch (Exception e) {
                Log.e("CameraSource", "Exception thrown from receiver.", e);
            }
        }
    }
}
