package com.factory.runintestii;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part for a camera2 capture session: while its repeating request targets an
 * ImageReader's surface, the camera writes one JPEG frame into that reader each frame
 * (HostDriver's step), until stopRepeating or close.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class DeviceCamera2 extends ShadowCameraCaptureSessionImpl {
    /** The repeating request of each open session. */
    private static final Map<Object, CaptureRequest> repeating = new ConcurrentHashMap<>();
    /** Every repeating request set since the process started, in order. */
    static final List<CaptureRequest> requests = new CopyOnWriteArrayList<>();

    @RealObject
    private CameraCaptureSessionImpl session;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) throws CameraAccessException {
        repeating.put(session, request);
        requests.add(request);
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    protected void stopRepeating() throws CameraAccessException {
        repeating.remove(session);
        reflector(SessionReflector.class, session).stopRepeating();
    }

    @Implementation
    @Override
    protected void close() {
        repeating.remove(session);
        super.close();
    }

    /** One frame: each ImageReader that a repeating request targets gets an image. */
    static void frame() {
        for (CaptureRequest request : repeating.values()) {
            for (Surface target : request.getTargets()) {
                if (target != null && target.getClass().getEnclosingClass() == ShadowImageReader.class) {
                    target.unlockCanvasAndPost(target.lockCanvas(null));
                }
            }
        }
    }

    /** A new process has no sessions. */
    static void reset() {
        repeating.clear();
        requests.clear();
    }

    @ForType(CameraCaptureSessionImpl.class)
    interface SessionReflector {
        @Direct
        void stopRepeating();
    }

    /** The frame that the camera wrote into a JPEG reader: plane 0 holds a small JPEG. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class JpegImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(planeClass, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(planeClass,
                    ClassParameter.from(image.getClass(), image), ClassParameter.from(int.class, 0),
                    ClassParameter.from(int.class, 0), ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(jpeg.toByteArray()))));
            return planes;
        }
    }
}
