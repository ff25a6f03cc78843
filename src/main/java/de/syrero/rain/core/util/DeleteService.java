/*
 * Deletes a file tree named in the start intent, or trims the tile cache when no name is given, on
 * one worker thread per name. Start ids are queued in pending in arrival order and stopped
 * strictly in that order: a worker that finishes out of turn only flags its id, and finishing the
 * head drains the flagged ids behind it. The pending list and the thread map are guarded by lock.
 */
package de.syrero.rain.core.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import de.syrero.android.core.util.FlaggedInt;
import de.syrero.rain.core.RainConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeleteService extends Service implements RainConstants {

	private List<FlaggedInt> pending = new ArrayList<FlaggedInt>(1);

	private Object lock = new Object();

	private class DeleteThread extends Thread {

		private ArrayList<Integer> startIds;

		/**
		 * Stays true even if the thread's own interrupt status is later cleared.
		 */
		private boolean interrupted = false;

		private String fileName;

		public DeleteThread(String name, int startId) {
			super("DeleteThread_" + name);

			startIds = new ArrayList<Integer>(1);

			startIds.add(startId);

			this.fileName = name;
		}

		public void addStartId(int startId) {
			startIds.add(startId);
		}

		@Override
		public void interrupt() {
			super.interrupt();

			interrupted = true;
		}

		@Override
		public boolean isInterrupted() {
			return interrupted || super.isInterrupted();
		}

		@Override
		public void run() {

			try {
				if (fileName.length() > 0) {
					TileCache.deleteRecursive(new File(fileName));
				}
				else
				{
					TileCache.getInstance(DeleteService.this).trim();
				}

			} catch (Exception e) {
				Log.w("RainAlarm", e);
			} finally {
				synchronized (lock) {
					threads.remove(fileName);
					// Every start that joined this worker is finished here, after its name is
					// removed from the map so a new request for it starts a fresh thread.
					for (int startId : startIds) {
						finishStartId(startId);
					}
				}
			}

		}

	}

	/**
	 * Example: with pending 5, 6, 7 and 6 finishing first, 6 is flagged and false returned; when 5
	 * finishes it is removed and stopped, 6 follows, and 7 stays because it is unflagged. Only the
	 * head's stop result is returned.
	 */
	boolean finishStartId(int startId) {
		synchronized (lock) {
			int index = pending.indexOf(new FlaggedInt(startId));

			if (index == 0) {
				pending.remove(index);

				boolean res = false;

				try {
					res = stopSelfResult(startId);
				} catch (NullPointerException e) {
					Log.w("RainAlarm", "stopSelfResult null");
				}

				// check if further stops are pending that can be processed
				while (pending.size() > 0) {
					FlaggedInt fi = pending.get(0);

					if (!fi.isFlag()) {
						break;
					}

					pending.remove(0);

					try {
						stopSelfResult(fi.getValue());
					} catch (NullPointerException e) {
						Log.w("RainAlarm", "stopSelfResult null");
					}
				}

				return res;
			} else {
				FlaggedInt fi = pending.get(index);
				fi.setFlag();

				return false;
			}
		}
	}

	private HashMap<String, DeleteThread> threads = new HashMap<String, DeleteThread>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// interrupt all the threads
		synchronized (lock) {
			for (Thread thread : threads.values()) {

				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		synchronized (lock) {
			pending.add(new FlaggedInt(startId));

			if (intent != null) {
				// stopAll interrupts running workers but finishes only this start at once; each
				// worker's own ids are finished when it exits.
				if (intent.getBooleanExtra("stopAll", false)) {

					// interrupt all the threads
					synchronized (lock) {
						for (Thread thread : threads.values()) {

							if (thread != null && thread.isAlive()) {
								thread.interrupt();
							}
						}
					}

					finishStartId(startId);

					return START_STICKY;
				}

				String fileName = intent.getStringExtra("filename");
				if (fileName == null)
					fileName = "";

				// Named deletions ask the system to redeliver the intent if the process dies
				// before the delete ends; a trim just restarts the service.
				int state = START_STICKY;

				if (!fileName.isEmpty()) {
					state = START_REDELIVER_INTENT;
				}

				DeleteThread thread = threads.get(fileName);

				// A second request for a name already in progress joins that worker instead of
				// deleting twice.
				if (thread != null && thread.isAlive()) {
					thread.addStartId(startId);

					return START_STICKY;
				} else {
					thread = new DeleteThread(fileName, startId);

					threads.put(fileName, thread);

					thread.start();
				}

				return state;
			} else {
				// A null intent carries no work, so its id is finished straight away.
				finishStartId(startId);
			}

			return START_STICKY;
		}
	}
}
