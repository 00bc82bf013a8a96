/*
 * Drives the legacy android.hardware.Camera for a scanning screen. openDriver opens the back
 * camera (or the first one), picks a preview size and applies parameters. It also adds a
 * SurfaceView behind the other children of main_layout and starts the preview. The surface
 * callbacks then attach the preview display and call adjustSurfaceLayout, which sizes the view to
 * the camera's aspect ratio, sets screenResolution and places the scan line. Framing rectangles
 * and decode frames are only available after that point, and closeDriver clears the camera state
 * so that a later openDriver starts over.
 */
package com.google.zxing.client.android.oldcamera;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.e1c.mobilecashbox.R;
import com.google.zxing.client.android.CaptureActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import camerasupport.AutoFocusController;
import camerasupport.CameraConfigurator;
import camerasupport.PreviewFrameCallback;
import camerasupport.PreviewSizeComparator;

import capturesupport.CameraControl;
import capturesupport.CaptureHandler;
import capturesupport.DecodeHandler;

public final class CameraManager implements SurfaceHolder.Callback, CameraControl
{
	public final CaptureActivity activity;
	public Camera camera;
	public AutoFocusController autoFocusManager;
	/**
	 * Set true only once startPreview has been called and reset by closeDriver;
	 * requestPreviewFrame does nothing while it is false.
	 */
	public boolean previewing;
	public final CameraConfigurator configManager;
	public CaptureHandler handler;
	/**
	 * Stays -1 until openDriver or adjustSurfaceLayout finds a camera; getDisplayOrientation reads
	 * it.
	 */
	public int cameraId = -1;
	public final PreviewFrameCallback previewCallback;
	/**
	 * A single instance that getFramingRect refills and returns, so callers share it and should
	 * not modify it.
	 */
	public final Rect framingRect = new Rect();
	public Rect framingRectInPreview = new Rect();
	/**
	 * Stays null until adjustSurfaceLayout runs, and getFramingRect returns null until then; in
	 * multi-window mode the height includes the status bar offset.
	 */
	public Point screenResolution;
	public SurfaceView surfaceView;
	public int displayOrientation = 0;
	/**
	 * Last size applied to the SurfaceView; both start at 0, so the first adjustSurfaceLayout pass
	 * always lays the view out.
	 */
	public int layoutWidth;
	public int layoutHeight;

	public CameraManager(CaptureActivity activity)
	{
		this.activity = activity;
		configManager = new CameraConfigurator(4, activity);
		// One callback object is reused for every frame request; requestPreviewFrame retargets it
		// each time.
		previewCallback = new PreviewFrameCallback(configManager, this);
	}

	/**
	 * The autofocus controller is stopped before the camera is released, and the cached rectangles
	 * are emptied and the preview marked stopped so a reopened camera recomputes them and starts
	 * its own preview.
	 */
	public final synchronized void closeDriver()
	{
		if (autoFocusManager != null)
		{
			autoFocusManager.stop();
			autoFocusManager = null;
		}
		if (camera != null)
		{
			camera.release();
			camera = null;
			previewing = false;
			framingRect.setEmpty();
			framingRectInPreview.setEmpty();
		}
	}

	/**
	 * Registers a one-shot callback, so each call delivers at most one frame to targetHandler,
	 * tagged R.id.decode; the decoder must call again to get the next frame.
	 */
	public final synchronized void requestPreviewFrame(DecodeHandler targetHandler)
	{
		Camera cam = camera;
		if (cam != null)
		{
			if (previewing)
			{
				PreviewFrameCallback callback = this.previewCallback;
				callback.handler = targetHandler;
				callback.messageId = R.id.decode;
				cam.setOneShotPreviewCallback(callback);
			}
		}
	}
	
	/**
	 * Changes the torch only when CameraConfigurator reports that it is on.
	 */
	public final synchronized void disableTorch()
	{
		Camera cam = camera;
		if (CameraConfigurator.isTorchOn(cam))
		{
			cam = camera;
			if (cam != null)
			{
				CameraConfigurator.setTorch(false, cam);
			}
		}
	}

	/**
	* Rotation to apply to the camera preview so that it matches the current display rotation.
	*/
	public final int getDisplayOrientation()
	{
		final Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
		int degrees;
		switch (defaultDisplay.getRotation())
		{
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				degrees = 0;
				break;
		}
		final Camera.CameraInfo info = new Camera.CameraInfo();
		// Reads the camera selected by the cameraId field, so openDriver or adjustSurfaceLayout
		// must have stored an id first.
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			// Front cameras are mirrored, so the sum is negated. For example, with sensor 270 and
			// display rotation 0 the result is (360 - 270) % 360 = 90.
			return (360 - (info.orientation + degrees) % 360) % 360;
		} else
		{
			// For example, a back sensor at 90 with the display at rotation 90 gives (90 - 90 +
			// 360) % 360 = 0.
			return (info.orientation - degrees + 360) % 360;
		}
	}

	public final synchronized Rect getFramingRect()
	{
		if (camera != null)
		{
			if (screenResolution != null)
			{
				// The frame is the largest centered square. For example, 1080x2160 gives side
				// 1080, left 0, top 540 and the rectangle (0, 540, 1080, 1620).
				int smallDimension = Math.min(screenResolution.x, screenResolution.y);
				int leftOffset = (screenResolution.x - smallDimension) / 2;
				int topOffset = (screenResolution.y - smallDimension) / 2;
				framingRect.set(leftOffset, topOffset, leftOffset + smallDimension, topOffset + smallDimension);
				return framingRect;
			}
		}
		return null;
	}

	public final synchronized Rect getFramingRectInPreview()
	{
		Point point;
		int previewWidth;
		int previewHeight;

		// The cached value is reused until it is nulled by adjustSurfaceLayout or emptied by
		// closeDriver. An early return below leaves it empty, so the next call tries again.
		if ((framingRectInPreview == null) || (framingRectInPreview.height() == 0) || (framingRectInPreview.width() == 0))
		{
			framingRectInPreview = new Rect();
			final Rect framingRect = getFramingRect();
			if (framingRect == null)
			{
				return null;
			}
			point = (Point) configManager.cameraResolution;
			if (point == null)
			{
				return null;
			}
			previewWidth = point.x;
			previewHeight = point.y;
			// cameraResolution is in sensor orientation, so at 90 or 270 degrees its width and
			// height are swapped to match the screen axes.
			int displayOrientation = getDisplayOrientation();
			if (displayOrientation == 90 || displayOrientation == 270)
			{
				previewWidth = point.y;
				previewHeight = point.x;
			}
			// Scales each edge from screen to preview pixels. For example, with screen 1080x2160,
			// camera 1920x1080 at 90 degrees and frame (0, 540, 1080, 1620), the result is (0,
			// 480, 1080, 1440).
			framingRectInPreview.set
			(
				framingRect.left * previewWidth / screenResolution.x,
				framingRect.top * previewHeight / screenResolution.y,
				framingRect.right * previewWidth / screenResolution.x,
				framingRect.bottom * previewHeight / screenResolution.y
			);
		}
		return framingRectInPreview;
	}

	/**
	 * When a camera is already open it is not reopened but reconfigured, and the preview is
	 * started only if it is not already running. With no cameras at all the method returns before
	 * touching any state.
	 */
	public final void openDriver()
	{
		Camera cam = camera;
		if (cam == null)
		{
			int index = -1;
			int cameraId;
			int numberOfCameras = Camera.getNumberOfCameras();
			if (numberOfCameras != 0)
			{
				index = 0;
				while (index < numberOfCameras)
				{
					Camera.CameraInfo ci = new Camera.CameraInfo();
					Camera.getCameraInfo(index, ci);
					if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
					{
						break;
					}
					index++;
				}
				// No back-facing camera was found, so the first camera is used.
				if (index >= numberOfCameras)
				{
					index = 0;
				}
			}
			cameraId = index;
			if (cameraId < 0)
			{
				cam = null;
			} else
			{
				cam = Camera.open(cameraId);
				this.cameraId = cameraId;
			}
			if (cam == null)
			{
				return;
			}
			// Orientation is set before the camera is stored in the field that the synchronized
			// methods read.
			cam.setDisplayOrientation(getDisplayOrientation());

			camera = cam;
		}
		final Camera.Parameters parameters = cam.getParameters();
		int width;
		int height;
		int swap;
		WindowManager manager = (WindowManager) ((CaptureActivity) configManager.activity).getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = manager.getDefaultDisplay();
		width = defaultDisplay.getWidth();
		height = defaultDisplay.getHeight();
		// The screen size is forced to landscape to match camera preview sizes, which are compared
		// in the same orientation below.
		if (width < height)
		{
			Log.i("CameraConfiguration", "Display reports portrait orientation; assuming this is incorrect");
			swap = width;
			width = height;
			height = swap;
		}
		final Point point = new Point(width, height);
		Log.i("CameraConfiguration", "Screen resolution: " + point);
		List sizes = parameters.getSupportedPreviewSizes();
		Point bestSize = null;
		boolean isSizePortrait;
		if (sizes != null)
		{
			List <Camera.Size> preferredPreviewSizeList = new ArrayList(sizes);
			Collections.sort(preferredPreviewSizeList, new PreviewSizeComparator());
			if (Log.isLoggable("CameraConfiguration", Log.INFO))
			{
				StringBuilder stringBuilder = new StringBuilder();
				for (Iterator iterator = preferredPreviewSizeList.iterator(); iterator.hasNext();)
				{
					Camera.Size size = (Camera.Size) iterator.next();
					stringBuilder.append(size.width).append('x').append(size.height).append(' ');
				}
				Log.i("CameraConfiguration", "Supported preview sizes: " + stringBuilder);
			}
			// Sizes are compared by aspect ratio with the longer side as width. For example, a
			// 2160x1080 screen gives 2.0, and 1920x1080 scores |1.777 - 2.0| = 0.222.
			float screenAspectRatio = (float) point.x / point.y;
			float diff = Float.POSITIVE_INFINITY;
			boolean exactMatch = false;
			for (Camera.Size size : preferredPreviewSizeList)
			{
				int realWidth = size.width;
				int realHeight = size.height;
				// Only sizes within the supported pixel count range are considered
				if (realWidth * realHeight < 163840)
				{
					continue;
				}
				if (realWidth * realHeight > 2621440)
				{
					continue;
				}
				isSizePortrait = realWidth < realHeight;
				int maybeFlippedWidth = isSizePortrait ? realHeight : realWidth;
				int maybeFlippedHeight = isSizePortrait ? realWidth : realHeight;
				// An exact match of both dimensions ends the search at once.
				if ((maybeFlippedWidth == point.x) && (maybeFlippedHeight == point.y))
				{
					bestSize = new Point(realWidth, realHeight);
					Log.i("CameraConfiguration", "Found preview size exactly matching screen size: " + bestSize);
					exactMatch = true;
					break;
				}
				final float aspectRatio = (float) maybeFlippedWidth / maybeFlippedHeight;
				final float newDiff = Math.abs(aspectRatio - screenAspectRatio);
				// The strict comparison keeps the earlier size on ties, so the order produced by
				// PreviewSizeComparator decides between equal ratios.
				if (newDiff < diff)
				{
					bestSize = new Point(realWidth, realHeight);
					diff = newDiff;
				}
			}
			if (!exactMatch)
			{
				if (bestSize == null)
				{
					// Every size fell outside the pixel range, so the camera's current preview
					// size is used.
					final Camera.Size defaultSize = parameters.getPreviewSize();
					bestSize = new Point(defaultSize.width, defaultSize.height);
					Log.i("CameraConfiguration", "No suitable preview sizes, using default: " + bestSize);
				}
				Log.i("CameraConfiguration", "Found best approximate preview size: " + bestSize);
			}
		}
		else
		{
			Log.w("CameraConfiguration", "Device returned no supported preview sizes; using default");
			final Camera.Size defaultSize = parameters.getPreviewSize();
			bestSize = new Point(defaultSize.width, defaultSize.height);
		}
		configManager.cameraResolution = bestSize;
		Log.i("CameraConfiguration", "Camera resolution: " + configManager.cameraResolution);
		Camera.Parameters params = cam.getParameters();
		// The parameter snapshot is taken before the desired settings are applied, so it can be
		// restored on failure. If the retry also throws, the exception is swallowed and the camera
		// keeps whatever parameters it has.
		final String flatten = params == null ? null : params.flatten();
		try
		{
			this.configManager.setDesiredParameters(false, cam);
		}
		catch (final RuntimeException re2)
		{
			// Restore the original parameters and retry in safe mode
			if (flatten != null)
			{
				params = cam.getParameters();
				params.unflatten(flatten);
				try
				{
					cam.setParameters(params);
					this.configManager.setDesiredParameters(true, cam);
				}
				catch (final RuntimeException re)
				{
				}
			}
		}
		// A new autofocus controller is created for this camera; closeDriver stops it before
		// release.
		autoFocusManager = new AutoFocusController(cam);
		synchronized (this)
		{
			// The check runs under the lock so a concurrent closeDriver cannot release the camera
			// between the test and startPreview.
			if ((camera != null) && !previewing)
			{
				surfaceView = new SurfaceView(activity);
				SurfaceHolder holder = surfaceView.getHolder();
				holder.addCallback(this);
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				layoutParams.gravity = Gravity.CENTER;
				FrameLayout mainLayout = (FrameLayout) activity.findViewById(R.id.main_layout);
				// The view is inserted at index 0 so it sits beneath the overlay views, and its
				// holder callbacks route back to this object.
				mainLayout.addView(surfaceView, 0, layoutParams);
				camera.startPreview();
				previewing = true;
			}
		}

		// Tells the capture handler, if one is attached, to restart preview and decoding right
		// away.
		final Handler theHandler = handler;
		if (theHandler != null)
		{
			theHandler.sendEmptyMessageDelayed(R.id.restart_preview, 0L);
		}
	}

	/**
	 * Does nothing unless the measured screen size differs from screenResolution; requires
	 * openDriver to have set the camera resolution.
	 */
	public final void adjustSurfaceLayout()
	{
		int statusBarHeight = 0;
		// In multi-window mode, account for the offset between the visible frame and the content view.
		if (CaptureActivity.isInMultiWindowMode(activity))
		{
			Rect visibleRect = new Rect();
			Window window = activity.getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(visibleRect);
			int windowTop = visibleRect.top;
			int contentTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
			statusBarHeight = Math.abs(contentTop - windowTop);
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		int screenResolutionForPreviewX = dm.widthPixels;
		// The status bar offset is added so the preview also covers the area above the content
		// view in multi-window mode.
		int screenResolutionForPreviewY = dm.heightPixels + statusBarHeight;
		Point screenSize = screenResolution;
		if ((screenSize == null) || (screenResolutionForPreviewX != screenSize.x) || (screenResolutionForPreviewY != screenSize.y))
		{
			screenResolution = new Point(screenResolutionForPreviewX, screenResolutionForPreviewY);
			// Find the back-facing camera, falling back to the first one
			int index, cameraId;
			boolean isPortrait;
			int framingTop;

			int numberOfCameras = Camera.getNumberOfCameras();
			if (numberOfCameras != 0)
			{
				for (index = 0; index < numberOfCameras; index++)
				{
					final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(index, cameraInfo);
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
					{
						break;
					}
				}
				if (index >= numberOfCameras)
					index = 0;
				cameraId = index;
			} else
			{
				cameraId = -1;
			}
			// With no camera found, a portrait rotation of 90 is assumed.
			if (cameraId < 0)
			{
				displayOrientation = 90;
			} else
			{
				this.cameraId = cameraId;
				displayOrientation = getDisplayOrientation();
			}
			// Failures from setDisplayOrientation are ignored so the layout is still sized.
			try
			{
				camera.setDisplayOrientation(displayOrientation);
			}
			catch (RuntimeException e)
			{
			}

			// Scale the surface view so that it keeps the camera aspect ratio
			Point cameraResolution = (Point) configManager.cameraResolution;
			// Requires configManager.cameraResolution to have been set by openDriver.
			float cameraWidth = cameraResolution.x;
			float cameraHeight = cameraResolution.y;
			float viewWidth = screenResolutionForPreviewX;
			float viewHeight = screenResolutionForPreviewY;

			float surfaceRatio;

			switch (displayOrientation)
			{
				case 90:
				case 270:
					surfaceRatio = cameraWidth / cameraHeight;
					// The view is extended along one axis to cover it. For example, a 1920x1080
					// camera in a 1080x2160 view gives 1.777, which is not above 2.0, so the width
					// becomes 1080 / 1920 * 2160 = 1215 and the centered view crops both sides.
					if (surfaceRatio > viewHeight / viewWidth)
					{
						// The rotated surface is taller than the view. Keep the width, extend the height.
						screenResolutionForPreviewY = (int) (viewWidth * surfaceRatio);
					} else
					{
						// The rotated surface is wider than the view. Keep the height, extend the width.
						screenResolutionForPreviewX = (int) (cameraHeight / cameraWidth * viewHeight);
					}
					break;
				default:
					surfaceRatio = cameraWidth / cameraHeight;
					// For example, a 2160x1080 view with a 1920x1080 camera gives 1.777, which is
					// not above 2.0, so the height becomes 1080 / 1920 * 2160 = 1215.
					if (surfaceRatio > viewWidth / viewHeight)
					{
						// The surface is wider than the view. Keep the height, extend the width.
						screenResolutionForPreviewX = (int) (viewHeight * surfaceRatio);
					} else
					{
						// The surface is taller than the view. Keep the width, extend the height.
						screenResolutionForPreviewY = (int) (cameraHeight / cameraWidth * viewWidth);
					}
					break;
			}
			// The view is relaid only when its size changes, which avoids repeated layout passes
			// from surfaceChanged.
			if ((layoutWidth != screenResolutionForPreviewX) || (layoutHeight != screenResolutionForPreviewY))
			{
				// Scaling the surface view
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
				layoutParams.gravity = Gravity.CENTER;
				layoutParams.width = screenResolutionForPreviewX;
				layoutWidth = screenResolutionForPreviewX;
				layoutParams.height = screenResolutionForPreviewY;
				layoutHeight = screenResolutionForPreviewY;
				surfaceView.setLayoutParams(layoutParams);
				surfaceView.requestLayout();
				synchronized (this)
				{
					// The cache is nulled to force a recomputation against the new
					// screenResolution; that call also refreshes framingRect, which is read below.
					framingRectInPreview = null;
					framingRectInPreview = getFramingRectInPreview();
					CaptureActivity captureActivity = activity;
					int orientation = captureActivity.screenOrientation;
					isPortrait = ((orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) || (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT));
					// For example, in portrait at 1080x2160 with density 3, framingTop is 540 and
					// topMargin is 210, so with a zero bottom margin the scan line is 330 pixels
					// high.
					framingTop = framingRect.top;
					FrameLayout.LayoutParams layoutParamsLine = (FrameLayout.LayoutParams) captureActivity.scanLineView.getLayoutParams();
					if (isPortrait)
					{
						// Portrait uses narrow 5dp side margins and a 70dp top margin; landscape
						// swaps them.
						layoutParamsLine.leftMargin = layoutParamsLine.rightMargin = Math.round(5 * captureActivity.getResources().getDisplayMetrics().density);
						layoutParamsLine.topMargin = Math.round(70 * captureActivity.getResources().getDisplayMetrics().density);
					}
					else
					{
						layoutParamsLine.leftMargin = layoutParamsLine.rightMargin = Math.round(70 * captureActivity.getResources().getDisplayMetrics().density);
						layoutParamsLine.topMargin = Math.round(5 * captureActivity.getResources().getDisplayMetrics().density);
					}
					// The scan line spans the area above the framing square, less its margins; where the
					// square starts at the top, as in landscape, that area is empty and the height 0.
					layoutParamsLine.height = Math.max(0, framingTop - layoutParamsLine.topMargin - layoutParamsLine.bottomMargin);
					captureActivity.scanLineView.setLayoutParams(layoutParamsLine);
					captureActivity.scanLineView.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Runs on every surface change, but adjustSurfaceLayout returns early when the screen size
		// is unchanged.
		adjustSurfaceLayout();
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder)
	{
		Camera cam = camera;
		if (cam != null)
		{
			try
			{
				// Attaches the preview to this surface; an IOException is only printed, which
				// leaves the preview without a display.
				cam.setPreviewDisplay(holder);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder)
	{
	}
}
