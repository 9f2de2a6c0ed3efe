/*
 * Holds one process-wide pool of four worker threads for queued jobs, plus a map from row ids to
 * open HttpURLConnections. The single instance is built in the static initializer and returned by
 * getInstance. Callers register a connection with addHttpToMap. cancelRequest later looks it up,
 * then disconnects and removes it on a separate thread.
 */
package com.obberix.android;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TazaThreadPoolExecutor {

	/**
	 * Core and maximum sizes are equal, so the pool keeps exactly four threads; with the unbounded
	 * queue, extra jobs wait instead of adding threads.
	 */
	private static final int CORE_POOL_SIZE = 4;

	private static final int MAXIMUM_POOL_SIZE = 4;

	/**
	 * Applies only to threads above the core size, and this pool has none, so it has no effect
	 * here.
	 */
	private static final int KEEP_ALIVE_TIME = 1;

	// Sets the time unit to seconds
	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

	private static TazaThreadPoolExecutor TazaThreadPoolInstance = null;

	private final BlockingQueue<Runnable> jobQueue;

	private final ThreadPoolExecutor jobExecutor;

	/**
	 * Guarded by the instance's monitor: the three accessors are synchronized, and cancelRequest
	 * locks the same instance.
	 */
	private HashMap<Long, HttpURLConnection> HttpMap=new HashMap<Long, HttpURLConnection>();
	public synchronized void addHttpToMap(Long rowId,HttpURLConnection http)
	{
		HttpMap.put(rowId, http);
	}
	
	public synchronized void removeHttpFromMap(Long rowId)
	{
		HttpMap.remove(rowId);
	}
	
	public synchronized HttpURLConnection getHttpFromMap(Long rowId)
	{
		return HttpMap.get(rowId);
	}
	
	
	private TazaThreadPoolExecutor() {

		// Instantiates the queue of Runnables as a LinkedBlockingQueue
		jobQueue = new LinkedBlockingQueue<Runnable>();

		// Instantiates a new thread pool executor
		jobExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE,
				MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT,
				jobQueue);
	}

	static {
                
		TazaThreadPoolInstance = new TazaThreadPoolExecutor();
	}

	public static TazaThreadPoolExecutor getInstance()
	{
            return TazaThreadPoolInstance;    
	}
	
	public void queueJob(Runnable r) {
		jobExecutor.execute(r);
	}

	public int getActiveCount() {
		return jobExecutor.getActiveCount();

	}

	/**
	 * Checks for a registered connection while holding the instance lock, then disconnects it on a
	 * new thread, so the caller does not wait on the disconnect. That thread looks the id up
	 * again; if the connection was removed in between, it only logs.
	 */
	public static void cancelRequest(Long rowId) {
		Commons.logIt("thread", "cancelRequest called");
		synchronized (TazaThreadPoolInstance) {
			Commons.logIt("thread", "cancelRequest synchronized " + rowId);
			HttpURLConnection os = TazaThreadPoolInstance.getHttpFromMap(rowId);
			if (os != null) {
				Commons.logIt("thread", "closing  " + os);
				Commons.logIt("thread", "os.close() ");

				Runnable runnable = new Runnable() {
					public void run() {
										
						HttpURLConnection os = TazaThreadPoolInstance
								.getHttpFromMap(rowId);
						if (os != null) {
							
							Commons.logIt("thread", "os.disconnect();");
							os.disconnect();
							TazaThreadPoolInstance.removeHttpFromMap(rowId);
						} else {
							Commons.logIt("thread", "os is null");
						}
					}

				};
				Thread cancelHttpThread = new Thread(runnable);
				cancelHttpThread.start();

			} else {
				Commons.logIt("thread", "cancelRequest synchronized null");
			}
		}

	}

}
