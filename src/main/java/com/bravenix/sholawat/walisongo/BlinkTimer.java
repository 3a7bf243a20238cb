package com.bravenix.sholawat.walisongo;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running is set; the screen starts it by
 * posting runnable itself, so runnable reposts itself until stop().
 */
public class BlinkTimer {

	/**
	 * Bound to the looper of the thread that creates the timer, so task runs on that thread.
	 */
	final Handler handler = new Handler();

	final Runnable runnable;

	/**
	 * Milliseconds between runs, as postDelayed takes them.
	 */
	long interval = 500L;

	boolean running;

	public BlinkTimer(final Runnable task) {
		this.runnable = new Runnable() {

			@Override
			public void run() {
				// stop() clears this first, so a run already queued does nothing and the chain
				// ends.
				if (BlinkTimer.this.running) {
					task.run();
					BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.interval);
				}
			}
		};
	}

	public void stop() {
		this.running = false;
		this.handler.removeCallbacks(this.runnable);
	}
}
