/*
 * Map surface that is its own GLSurfaceView.Renderer and passes GL callbacks, lifecycle calls and
 * touches on to a MapViewRenderer. Drawing happens only on request: the renderer context's
 * invalidate posts an invalidate, and the overridden invalidate turns that into requestRender.
 * onResume must be forwarded before the GL surface is created, or onSurfaceCreated throws. Each
 * handled MotionEvent is copied into one reused TouchEvent and its location list, then handed to
 * the renderer.
 */
package ch.admin.babs.alertswiss.view.map;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ch.admin.babs.alertswiss.shared.map.MapViewRenderer;
import ch.admin.babs.alertswiss.shared.map.TouchAction;
import ch.admin.babs.alertswiss.shared.map.TouchEvent;
import ch.admin.babs.alertswiss.shared.map.TouchLocation;

import mapcore.MapRendererContext;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView that shows the map. Forwards lifecycle events and touch events to a MapViewRenderer instance
 */
public class MapView extends GLSurfaceView implements GLSurfaceView.Renderer {

	/** set once onResume was called */
	boolean resumed = false;

	/**
	 * Last action mapped from a MotionEvent; null when the action is not one of those handled.
	 */
	TouchAction touchAction = null;

	ArrayList<TouchLocation> touchLocations;

	TouchEvent touchEvent;
	MapViewRenderer renderer;


	public MapView(final Context context, AttributeSet attrs) {
		super(context, attrs);

		// The list object is kept for the view's lifetime and refilled in place on each touch
		// rather than replaced.
		touchLocations = new ArrayList<TouchLocation>(10);
		touchEvent = new TouchEvent(touchLocations, touchAction);
		touchLocations.add(new TouchLocation(0, 0));

		// make view transparent:
		getHolder().setFormat(PixelFormat.TRANSLUCENT);

		setEGLContextClientVersion(2);
		// 8 bits each for red, green, blue and alpha, a 16 bit depth buffer and an 8 bit stencil
		// buffer.
		setEGLConfigChooser(8, 8, 8, 8, 16, 8); // enable 32bit color depth
		setRenderer(this);
		// Frames are drawn only after requestRender, not continuously.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		renderer = MapViewRenderer.create(new MapRendererContext(context) {
			@Override
			public void invalidate() {
				// postInvalidate can be called from any thread; it ends in the invalidate override
				// below, which calls requestRender.
				MapView.this.postInvalidate();
			}

		}, getResources().getDisplayMetrics().density);
		if (MapView.isAndroid4ShadersEnabled()) {
			renderer.setUseAndroid4Shaders(true);
		}
	}

	private void pauseRenderer() {
		renderer.doPause();
	}

	private void startBitmapLoader() {
		renderer.runBitmapLoaderThread();
	}

	private void startTimerThread() {
		renderer.runTimerThread();
	}

	public MapViewRenderer getMapViewRenderer() {
		return renderer;
	}

	@Override
	public void invalidate() {
		// Besides the normal view invalidation, this schedules one GL frame.
		super.invalidate();
		// trigger redraw
		requestRender();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		renderer.onDrawFrame();
	}

	@Override
	public void onPause() {
		// must run in gl thread
		queueEvent(this::pauseRenderer);
	}

	@Override
	public void onResume() {
		// set resumed and start threads
		resumed = true;
		// Every onResume call starts nine new threads: eight that each run the renderer's bitmap
		// loader and one that runs its timer.
		for (int i = 0; i < 8; i++) {
			new Thread(this::startBitmapLoader).start();
		}
		new Thread(this::startTimerThread).start();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		renderer.onSurfaceChanged(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		renderer.onSurfaceCreated();
		// Checked after the renderer has set up the surface.
		if (!resumed) {
			throw new IllegalStateException(
					"MapView not resumed! You have to forward the onResume/onPause events from your fragment/activity to the MapView!");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// getAction is not masked, so pointer down and up events of extra fingers carry index
		// bits, fall to default and are not forwarded.
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				touchAction = TouchAction.MOVE;
				break;

			case MotionEvent.ACTION_DOWN:
				touchAction = TouchAction.DOWN;
				// Stops parent containers from intercepting the rest of the gesture; released
				// again on up or cancel.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touchAction = TouchAction.UP;
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
			default:
				touchAction = null;
		}

		if (touchAction != null) {
			touchEvent.setAction(touchAction);
			// Holds the coordinates of every current pointer, in pointer index order.
			touchLocations.clear();
			for (int i = 0; i < event.getPointerCount(); i++) {
				touchLocations.add(new TouchLocation(event.getX(i), event.getY(i)));
			}
			renderer.onTouchEvent(touchEvent);
		}

		// Every touch is consumed, handled or not.
		return true;
	}

	/**
	 * Whether the renderer should use the android 4 shaders.
	 */
	public static boolean isAndroid4ShadersEnabled() {
		return false;
	}
}
