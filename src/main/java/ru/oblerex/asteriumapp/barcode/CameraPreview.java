/*
 * A SurfaceView that shows a camera's preview, picks a preview size close to the view's size, and
 * starts the frame and autofocus callbacks it was given. onMeasure computes the target size and
 * stores optimalSize; surfaceChanged then stops the preview, computes the display orientation,
 * applies optimalSize and the focus mode, and restarts the preview with both callbacks. This view
 * never releases the camera, and surfaceDestroyed does nothing.
 */
package ru.oblerex.asteriumapp.barcode;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
  private SurfaceHolder holder;
  private Camera camera;
  /**
   * Read once in the constructor; onMeasure chooses from this list.
   */
  private List<Camera.Size> supportedSizes;
  private final Camera.PreviewCallback previewCallback;
  private final Camera.AutoFocusCallback autoFocusCallback;
  /**
   * Set by onMeasure and read by surfaceChanged, so a measure pass has to run before the surface
   * changes.
   */
  private Camera.Size optimalSize;

  public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback autoFocusCallback) {
    super(context);
    this.previewCallback = previewCallback;
    this.autoFocusCallback = autoFocusCallback;
    this.camera = camera;
    this.supportedSizes = this.camera.getParameters().getSupportedPreviewSizes();
    this.holder = this.getHolder();
    this.holder.addCallback(this);
    // The push-buffer type is ignored on newer Android versions but was needed for camera preview
    // on old ones.
    this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }

  /**
   * Picks the size whose aspect ratio is within 0.1 of the target and whose height is nearest
   * targetHeight; ties keep the earlier size in the list. Example: target 1080x1920 gives ratio
   * 1.78, so 1920x1080 (ratio 1.78, height gap 840) beats 1280x720 (gap 1200), while 640x480
   * (ratio 1.33) is skipped.
   */
  private Camera.Size findOptimalSize(List<Camera.Size> sizes, int width, int height) {
    double ASPECT_TOLERANCE = 0.1D;
    // The target ratio is height over width while each size uses width over height, so a tall view
    // is matched against the camera's wide sizes.
    double targetRatio = (double) height / (double) width;
    // A null list gives a null result.
    if (sizes == null) return null;
    Camera.Size optimalSize = null;
    double minDiff = Double.MAX_VALUE;
    int targetHeight = height;


    // В первую очередь ищем размеры, которые наиболее близки по экранным пропорциям
    for (Camera.Size size : sizes) {
      double ratio = (double) size.width / size.height;
      if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
      if (Math.abs(size.height - targetHeight) < minDiff) {
        optimalSize = size;
        minDiff = Math.abs(size.height - targetHeight);
      }
    }

    // Если ничего не удалось найти, сделаем то же самое, только игнорируя пропорции
    if (optimalSize == null) {
      minDiff = Double.MAX_VALUE;
      for (Camera.Size size : sizes) {
        if (Math.abs(size.height - targetHeight) < minDiff) {
          optimalSize = size;
          minDiff = Math.abs(size.height - targetHeight);
        }
      }
    }
    return optimalSize;
  }

  /**
   * Sizes the view from its measure specs, then swaps the sides in landscape so findOptimalSize
   * gets the same target in both orientations: 1080x1920 at ROTATION_0 and 1920x1080 at
   * ROTATION_90 both become 1080 wide and 1920 high.
   */
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    // Measured size is set before the size search, as onMeasure requires.
    setMeasuredDimension(width, height);
    int targetWidth = width;
    int targetHeight = height;
    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    int screenRotation = windowManager.getDefaultDisplay().getRotation();
    switch (screenRotation) {
      case Surface.ROTATION_0:
      case Surface.ROTATION_180:
        targetWidth = width;
        targetHeight = height;
        break;
      case Surface.ROTATION_90:
      case Surface.ROTATION_270:
        // При повороте на 90/270 градусов стороны меняются местами
        targetWidth = height;
        targetHeight = width;
        break;
    }
    if (supportedSizes != null) {
      optimalSize = findOptimalSize(supportedSizes, targetWidth, targetHeight);
    }
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    // Without a surface there is nothing to show the preview on.
    if (this.holder.getSurface() == null) return;

    try {
      // Preview parameters such as size are changed only while the preview is stopped; an
      // exception here is ignored.
      camera.stopPreview();
    } catch (Exception e) {
    }

    // Установим ориентацию
    int rotation = 0;
    Camera.CameraInfo camInfo = new Camera.CameraInfo();
    // Orientation data is read for camera id 0.
    Camera.getCameraInfo(0, camInfo);

    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    int screenRotation = windowManager.getDefaultDisplay().getRotation();
    switch (screenRotation) {
      case Surface.ROTATION_0:
        rotation = 0;
        break;
      case Surface.ROTATION_90:
        rotation = 90;
        break;
      case Surface.ROTATION_180:
        rotation = 180;
        break;
      case Surface.ROTATION_270:
        rotation = 270;
        break;
    }
    int cameraRotation = 0;
    if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
      int result = (camInfo.orientation + rotation);
      // Front camera: add the screen rotation to the sensor orientation, then mirror. Example:
      // orientation 270 at ROTATION_0 gives 270, then (360 - 270) % 360 = 90.
      cameraRotation = (360 - result % 360) % 360;
    } else {
      // Back camera: subtract the screen rotation, adding 360 to stay non-negative. Example:
      // orientation 90 at ROTATION_90 gives (90 - 90 + 360) % 360 = 0; at ROTATION_0 it gives 90.
      cameraRotation = (camInfo.orientation - rotation + 360) % 360;
    }

    try {
      Camera.Parameters params = camera.getParameters();
      // If no measure pass has set optimalSize this throws NullPointerException; the catch below
      // logs it and the preview stays stopped.
      params.setPreviewSize(optimalSize.width, optimalSize.height);
      if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
      }

      camera.setParameters(params);
      camera.setDisplayOrientation(cameraRotation);
      // Display, callback, start, then autoFocus: autoFocus works only while the preview runs, and
      // its callback starts the activity's refocus loop.
      camera.setPreviewDisplay(this.holder);
      camera.setPreviewCallback(this.previewCallback);
      camera.startPreview();
      camera.autoFocus(this.autoFocusCallback);
    } catch (Exception e) {
      Log.d("CameraPreview", "Error starting camera preview: " + e.getMessage());
    }
  }

  /**
   * Starts the preview on the new surface with the camera's current settings; surfaceChanged
   * follows and restarts it with the chosen size and orientation.
   */
  public void surfaceCreated(SurfaceHolder holder) {
    try {
      this.camera.setPreviewDisplay(holder);
      this.camera.startPreview();
    } catch (IOException e) {
      Log.d("CameraPreview", "Error setting camera preview: " + e.getMessage());
    }
  }

  /**
   * The activity stops and releases the camera in onPause, so nothing is done here.
   */
  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {

  }
}
