/*
 * Robolectric shadows that make drawn video and played audio observable to tests. Screen gives
 * each SurfaceView a holder whose canvas draws into a 320x240 bitmap owned by that view, so tests
 * can sample pixels; of() finds it through a region's first child. Speaker intercepts 16-bit
 * writes and raises one shared static peak, which tests reset and poll from another thread.
 */
package com.zendetro.r2.zsjt.sjsp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioTrack;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * STAND-INS for the device's screen and speaker, which Robolectric leaves mute: its SurfaceView
 * holder hands out no canvas and its AudioTrack drops 16-bit samples unseen. Use with
 * {@code @Config(shadows = {Devices.Screen.class, Devices.Speaker.class})} and
 * {@code @GraphicsMode(NATIVE)}.
 */
public class Devices {

	/** Each SurfaceView draws into its bitmap {@link #screen} (320x240), what the screen shows. */
	@Implements(SurfaceView.class)
	public static class Screen extends ShadowSurfaceView {

		/**
		 * One bitmap per shadow, so every SurfaceView keeps its own picture.
		 */
		public final Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);

		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				// Each lock wraps the same bitmap, so the last frame drawn stays on screen until
				// something else paints or erases it.
				return new Canvas(screen);
			}

			@Override
			public Rect getSurfaceFrame() {
				// Reporting the bitmap's size makes renderers fit their pictures to 320x240.
				return new Rect(0, 0, screen.getWidth(), screen.getHeight());
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		/** The screen of the surface that region shows, null when it shows none. */
		public static Bitmap of(ViewGroup region) {
			View v = region.getChildCount() > 0 ? region.getChildAt(0) : null;
			// The cast needs Screen registered in the test's shadow config; otherwise the
			// extracted shadow is of another type.
			return v instanceof SurfaceView ? ((Screen) Shadow.extract(v)).screen : null;
		}
	}

	/** Every AudioTrack plays into {@link #peak}: the loudest sample heard since it was reset. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {

		/**
		 * volatile because playback threads raise it while the test thread reads and resets it.
		 */
		public static volatile int peak;

		@Implementation
		protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
				boolean isBlocking) {
			for (int i = offsetInShorts; i < offsetInShorts + sizeInShorts; i++) {
				// Samples widen to int before Math.abs, so -32768 counts as 32768.
				peak = Math.max(peak, Math.abs(audioData[i]));
			}
			// Reporting every sample as written means the player never sees a short write.
			return sizeInShorts;
		}
	}
}
