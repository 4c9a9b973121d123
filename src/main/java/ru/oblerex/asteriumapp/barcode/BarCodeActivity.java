/*
 * Scans a barcode from the live camera preview and returns its text to the caller as the "code"
 * extra with RESULT_OK. onResume opens the camera and hands it to a CameraPreview, which starts
 * the preview and sends frames back to onPreviewFrame and focus results to onAutoFocus.
 * onAutoFocus and autoFocusRunnable form a loop that refocuses every 1.5 seconds. onPause tears
 * everything down through releaseCamera, and the scanning flag is checked before a frame or focus
 * step uses the camera. With the boolean "stub" extra set, frames are ignored and nothing is
 * decoded.
 */
package ru.oblerex.asteriumapp.barcode;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;

import java.util.ArrayList;

import ru.umka.umkaapp.R;

public class BarCodeActivity extends AppCompatActivity implements Camera.AutoFocusCallback, Camera.PreviewCallback {
  /**
   * Cleared by releaseCamera and set again in onResume once a new preview is attached.
   */
  private boolean scanning = true;
  private Handler handler;
  /**
   * Runs on the main thread through handler: re-applies the focus area, then starts another
   * autoFocus whose callback posts this runnable again.
   */
  private Runnable autoFocusRunnable = new Runnable() {
    public void run() {
      if (scanning) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          setFocusArea(camera);
        }

        try {
          Camera.Parameters params = camera.getParameters();
          if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
          }
        } catch (Exception e) {
        }
        // Closes the loop: the focus result arrives at onAutoFocus.
        camera.autoFocus(BarCodeActivity.this);
      }
    }
  };
  private Reader reader;
  private CameraPreview preview;
  private Camera camera;
  private boolean stubMode;

  /**
   * Only when the camera reports at least one focus area, sets a single area with weight 1 from
   * getFullFocusRect; any camera exception is swallowed so focusing goes on without an area.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void setFocusArea(Camera camera) {
    try {
      Camera.Parameters params = camera.getParameters();
      boolean support = params.getMaxNumFocusAreas() > 0;
      if (support) {
        Camera.Size size = params.getPreviewSize();
        Rect rect = this.getFullFocusRect(size);
        ArrayList<Camera.Area> areas = new ArrayList<>();
        areas.add(new Camera.Area(rect, 1));
        params.setFocusAreas(areas);
        camera.setParameters(params);
      }
    } catch (Exception e) {
    }
  }

  private Rect getCenterRect(Camera.Size size) {
    return new Rect(size.width / 4 * 1, size.height / 4 * 1, size.width / 4 * 3, size.height / 4 * 3);
  }

  /**
   * Ignores previewSize and returns a fixed rectangle.
   */
  private Rect getFullFocusRect(Camera.Size previewSize) {
    return new Rect(249000, 249000, 749000, 749000);
  }

  /**
   * Returns null instead of throwing when the camera can't be opened, for example when it is in
   * use; onResume then closes the activity.
   */
  private Camera openCamera() {
    Camera camera = null;
    try {
      camera = Camera.open();
    } catch (Exception e) {
    }
    return camera;
  }

  private void releaseCamera() {
    // Runs once per resume: a second call before the next onResume finds scanning false and does
    // nothing.
    if (this.scanning) {
      this.scanning = false;
      // The next autofocus cycle starts with the next preview.
      this.handler.removeCallbacks(this.autoFocusRunnable);
      if (this.camera != null) {
        // Clearing the preview callback before stopPreview keeps further frames from reaching
        // onPreviewFrame.
        this.camera.setPreviewCallback(null);
        this.camera.stopPreview();
        FrameLayout previewFL = (FrameLayout) findViewById(R.id.cameraPreview);
        previewFL.removeView(this.preview);
        // Emptying the frame lets the next onResume add a fresh preview view.
        previewFL.removeAllViews();
        // Nulled after release so the next onResume opens a new camera instance.
        this.camera.release();
        this.camera = null;
      }
    }
  }

  /**
   * Crossfades instead of the default rotation animation when the screen turns; requires API 18,
   * hence the version check in onCreate.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void disableRotationAnimation() {
    Window win = this.getWindow();
    WindowManager.LayoutParams winParams = win.getAttributes();
    winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
    win.setAttributes(winParams);
  }

  public void onAutoFocus(boolean success, Camera camera) {
    // Ignores success: whether or not focus locked, the runnable retries after 1500 ms.
    this.handler.postDelayed(this.autoFocusRunnable, 1500L);
  }

  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_bar_code);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      this.disableRotationAnimation();
    }

    this.handler = new Handler();
    this.reader = new MultiFormatReader();
    // A missing "stub" extra leaves stub mode off.
    this.stubMode = getIntent().hasExtra("stub") && getIntent().getBooleanExtra("stub", false);
  }

  protected void onPause() {
    this.releaseCamera();
    super.onPause();
  }

  public void onPreviewFrame(byte[] data, Camera camera) {
    // Skips frames after release and in stub mode.
    if (this.scanning && !this.stubMode) {
      Camera.Parameters params = camera.getParameters();
      Camera.Size previewSize = params.getPreviewSize();
      Rect centerRect = this.getCenterRect(previewSize);
      // Uses the whole frame: the first width*height bytes of the preview buffer as luminance,
      // with no crop offset and no mirroring.
      PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height, 0, 0, previewSize.width, previewSize.height, false);
      BinaryBitmap bMap = new BinaryBitmap(new com.google.zxing.common.HybridBinarizer(source));

      try {
        // decode throws when no code is found in this frame; the empty catch lets the next frame
        // try again.
        Result result = this.reader.decode(bMap);
        Intent intent = new Intent();
        intent.putExtra("code", result.getText());
        // finish leads to onPause, which releases the camera.
        setResult(Activity.RESULT_OK, intent);
        finish();
      } catch (Exception e1) {
      }
    }
  }

  protected void onResume() {
    super.onResume();
    this.camera = this.openCamera();
    // Without a camera the activity finishes with no result set, so the caller receives
    // RESULT_CANCELED.
    if (this.camera == null) {
      this.finish();
    } else {
      // This activity serves as both the frame callback and the autofocus callback.
      this.preview = new CameraPreview(this, this.camera, this, this);
      FrameLayout previewFL = (FrameLayout) findViewById(R.id.cameraPreview);
      previewFL.addView(this.preview);
      this.scanning = true;
    }
  }

}
