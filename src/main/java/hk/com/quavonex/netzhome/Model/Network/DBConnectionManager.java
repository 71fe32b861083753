/*
 * Runs web requests one at a time on a single background thread. addJob wraps a path and the
 * current user id into a Job and appends it to a queue under semaphoreQueue. WorkerThread takes
 * the oldest job, stores it in currentJob, and sends it through the shared AQuery with dbCallback.
 * It then waits on semaphoreWorks until the callback hands the JSON to the job's listener and
 * clears currentJob. sharedManager creates the single instance and must be called before any job
 * is added, because it is the only place aq is set.
 */
package hk.com.quavonex.netzhome.Model.Network;

import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import hk.com.quavonex.netzhome.Model.Common;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DBConnectionManager {

    private static String TAG = "DBManager";
    /**
     * Lazily created by sharedManager; every caller shares this instance and its queue.
     */
    private static DBConnectionManager manager = null;
    private static WorkerThread workerThread = null;
    private static AQuery aq;
    private DBConnectionListener listener;

    /**
     * Guards queue; addJob also notifies on it to wake a worker that is idling.
     */
    private final Object semaphoreQueue = new Object();
    /**
     * The worker waits on this lock until the callback has cleared currentJob.
     */
    private final Object semaphoreWorks = new Object();

    /**
     * The job whose request is in flight; the callback reads it to route the result, because one
     * callback object serves every request.
     */
    private Job currentJob = null;
    private AjaxCallback dbCallback = new AjaxCallback<JSONObject>() {

        @Override
        public void callback(String url, JSONObject jsonObject, AjaxStatus status) {

            Log.d(TAG,"finish: " + currentJob.path);
            // onResult runs before currentJob is cleared, so the worker does not start the next
            // request until the listener returns.
            currentJob.listener.onResult(currentJob.path, jsonObject);
            synchronized (semaphoreWorks) {
                currentJob = null;
                semaphoreWorks.notify();
            }
        }

        @Override
        public void failure(int code, String message) {
            super.failure(code, message);
            Log.e(TAG,message);
        }
    };


    /**
     * FIFO of pending jobs, read and written only while holding semaphoreQueue.
     */
    private ArrayDeque<Job> queue = new ArrayDeque<>();

    private DBConnectionManager ()
    {
        Log.d(TAG,"new manager");
        if (workerThread==null) {
            workerThread = new WorkerThread();
            workerThread.start();
        }
    }

    /**
     * The AQuery is stored only on the first call; an aq passed on any later call is ignored.
     */
    static public DBConnectionManager sharedManager(AQuery aq) {
        if (manager==null) {
            manager = new DBConnectionManager();
            DBConnectionManager.aq = aq;
        }
        return manager;
    }

    public void addJob(String path) {
        // Uses whatever listener setListener last stored, which is null if it was never called.
        addJob(path, listener);
    }

    public void addJob(String path, DBConnectionListener listener) {
        Map<String, String> params = new HashMap<>();
        // The user id is read when the job is queued, not when it is sent.
        params.put("userId", Common.UserID);
        Job job = new Job(path, params, listener);
        synchronized (semaphoreQueue) {
            queue.add(job);
            semaphoreQueue.notify();
        }
    }

    public void setListener(DBConnectionListener listener) {
        this.listener = listener;
    }

    private class Job {
        public Map<String, String> params;
        public String path;
        public DBConnectionListener listener;

        public Job (String path, Map<String, String> params, DBConnectionListener listener) {
            this.params = params;
            this.path = path;
            this.listener = listener;
        }
    }

    private class WorkerThread extends Thread  {
        @Override
        public void run() {
            super.run();
            while (true) {

                Job job;
                synchronized (semaphoreQueue) {
                    // poll returns null when the queue is empty, which sends the loop to the timed
                    // wait below.
                    job = queue.poll();
                }
                if (job!=null) {
                    Log.i(TAG,"Pop: " + job.path);
                    // Set before the request is sent, so the callback can already see this job if
                    // the reply arrives quickly.
                    currentJob = job;
                    // The job path is appended to a fixed base address, so a path of "room/list"
                    // is requested as that base followed by "room/list".
                    String requestUrl = "https://app.smarthome.example/" + job.path;
                    aq.ajax(requestUrl, job.params, JSONObject.class, dbCallback);

                    // block until the callback signals that this job has finished (it clears
                    // currentJob under the same lock, so a reply that came first is not waited for)
                    synchronized (semaphoreWorks) {
                        try {
                            while (currentJob == job)
                                semaphoreWorks.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    synchronized (semaphoreQueue) {
                        try {
                            // The one-second timeout covers a notify from addJob that arrives
                            // after poll but before wait, so such a job waits at most about a
                            // second.
                            semaphoreQueue.wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }

    public interface DBConnectionListener{
        /**
         * url receives the job's relative path as given to addJob, not the full request address.
         */
        void onResult(String url, JSONObject result);
    }
}
