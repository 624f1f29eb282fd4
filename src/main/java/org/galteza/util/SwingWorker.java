package org.galteza.util;

import javax.swing.SwingUtilities;

/**
 * Runs a piece of work on a background thread, then reports back on the
 * Swing event dispatch thread.
 * <p>
 * Subclasses put the work in {@link #construct}, which runs on a new thread
 * once {@link #start} is called, and may override {@link #finished}, which
 * is called on the event dispatch thread after <code>construct</code> returns
 * (whether or not it was interrupted).
 */
public abstract class SwingWorker {
	private Thread thread;
	private boolean started;

	/**
	 * Do the work, on the worker thread.
	 * @return the result of the work, or <code>null</code> (the callers of this
	 *   class keep their results themselves)
	 */
	public abstract Object construct();

	/**
	 * Called on the event dispatch thread once {@link #construct} has returned.
	 * This implementation does nothing; subclasses override it to hand the
	 * result to the user interface.
	 */
	public void finished() {
	}

	/**
	 * Start the worker thread. A worker runs once; later calls do nothing.
	 */
	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					construct();
				} finally {
					synchronized (SwingWorker.this) {
						thread = null;
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							finished();
						}
					});
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Interrupt the worker thread, if it is still running.
	 */
	public void interrupt() {
		Thread t;
		synchronized (this) {
			t = thread;
		}
		if (t != null) {
			t.interrupt();
		}
	}
}
