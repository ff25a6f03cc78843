// Stand-in for the JobDispatcher driver: the part that hands jobs to a scheduler.
package com.firebase.jobdispatcher;

public interface Driver {

	void schedule(Job job);

	void cancel(String tag);
}
