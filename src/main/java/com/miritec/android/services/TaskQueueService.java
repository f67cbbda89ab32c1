/*
 * Runs ServiceRequest operations on a fixed-size thread pool and sends each result to the
 * ResultReceivers attached to that request. addTask packs the request into an intent and may take
 * a shared partial wake lock before startService. onStart then either attaches or detaches a
 * listener on an already pending equal request, or asks the subclass for a RequestOperation,
 * submits it and records the returned future against the request. When a task ends, afterExecute
 * posts a CompletionRunnable to the main handler, which sends the result to every receiver,
 * releases the wake lock if needed and schedules an idle stop once no task remains.
 */
package com.miritec.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.util.Log;

import com.miritec.android.services.requestservice.ServiceRequest;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class TaskQueueService extends Service {

    /**
     * 30 seconds as milliseconds, i.e. 30000, returned by getIdleDelay unless a subclass overrides
     * it.
     */
    private static final long idleDelayMillis = TimeUnit.SECONDS.toMillis(30L);

    public static final String TAG = "TQS"; // Task queue service log tag

    public static final String ACTION_REMOVE = "taskservice.action.remove";

    public static final String EXTRA_REQUEST = "taskservice.extra.request";
    public static final String EXTRA_ERROR_CODE = "taskservice.extra.code";

    /**
     * Key used both as an intent extra and as a value inside the request, marking starts that hold
     * the shared wake lock and must release it when they finish.
     */
    public static final String SHOULD_HOLD_WAKELOCK = "should_hold_wakelock";

    /**
     * Result code for any failure; onReceiveResult then reads EXTRA_ERROR to choose the callback.
     */
    public static final int REQUEST_ERROR = -1;
    public static final String EXTRA_ERROR = "taskservice.extra.error";
    public static final String EXTRA_ERROR_CONN = "taskservice.extra.conncode";
    public static final int ERROR_CONN = 1;
    public static final int ERROR_DATA = 2;

    /**
     * Static, so it switches verbose logging for every subclass at once.
     */
    public static boolean debugLogging = false;

    /**
     * Runs on a pool thread; any exception it throws becomes an ERROR_DATA result instead of
     * failing the future.
     */
    public interface RequestOperation {
        Bundle performOperation(Context inContext, ServiceRequest request);
    }



    /**
     * The no-argument constructor builds a Handler on the calling thread, so callbacks arrive on
     * that thread's Looper.
     */
    public static abstract class RequestListener extends ResultReceiver {

        public RequestListener() {
            this(new Handler());
        }

        public RequestListener(Handler handler) {
            super(handler);
        }

        public abstract void onRequestConnectionError(ServiceRequest request, int statusCode);

        public abstract void onRequestDataError(ServiceRequest request);
        public abstract void onRequestFinished(ServiceRequest request, Bundle resultData);

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The class loader must be set before getParcelable so the ServiceRequest can be
            // unparcelled when the bundle crossed a process.
            resultData.setClassLoader(ServiceRequest.class.getClassLoader());

            ServiceRequest request = resultData.getParcelable(EXTRA_REQUEST);

            // An EXTRA_ERROR other than ERROR_CONN or ERROR_DATA, including a missing one read as
            // 0, fires no callback; a cancelled task, for example, sends -1 with no EXTRA_ERROR.
            if(resultCode == REQUEST_ERROR) {
                switch(resultData.getInt(EXTRA_ERROR)) {
                    case ERROR_CONN:
                        onRequestConnectionError(request, resultData.getInt(EXTRA_ERROR_CONN));
                        break;
                    case ERROR_DATA:
                        onRequestDataError(request);
                        break;
                }
            } else {
                onRequestFinished(request, resultData);
            }

        }

    }



    private Handler handler;

    private TaskThreadPool threadPool; // Manages thread count and execution

    /**
     * Keyed by ServiceRequest, so matching relies on its equals and hashCode; a key present here
     * marks the request as pending.
     */
    private Map<ServiceRequest, List<ResultReceiver>> requestReceivers; // Receivers attached to service requests
    /**
     * Empty means no task is queued or running, which is what the idle stop checks.
     */
    private Map<Runnable, ServiceRequest> runnableRequests; // Lookup for matching requests with their future result

    private boolean redeliver; // Whether the start intent is redelivered if the service is killed

    /**
     * Shared by every instance and caller in the process and reference counted, so each acquire
     * needs exactly one release.
     */
    private static volatile PowerManager.WakeLock wakeLock = null;

    /**
     * Passed to stopSelf, which does nothing if a newer start has arrived since.
     */
    int lastStartId;

    /**
     * Acquiring before startService keeps the device awake until the service handles the intent;
     * the matching release happens in requestFinished.
     */
    protected static void startWithWakeLock(Context context, Intent intent) {
        if(intent.getBooleanExtra(SHOULD_HOLD_WAKELOCK, false)) {
            getWakeLock(context.getApplicationContext()).acquire();
            if(debugLogging) Log.v(TAG, "addTask: wakelock acquire");
        }
        context.startService(intent);
    }

    public static void addTask(Context context, ServiceRequest request, Class<? extends TaskQueueService> serviceClass) {

        // Set up intent
        if(request == null) {
            throw new IllegalArgumentException("ServiceRequest cannot be null.");
        }

        final Intent addIntent = new Intent(context, serviceClass);
        addIntent.putExtra(EXTRA_REQUEST, request);

        // The request's own flag decides whether the intent asks for the wake lock.
        Boolean shouldHoldWakelock = request.getBoolean(SHOULD_HOLD_WAKELOCK);
        addIntent.putExtra(SHOULD_HOLD_WAKELOCK, shouldHoldWakelock);

        startWithWakeLock(context, addIntent);
    }

    /**
     * Hands every finished task back to the main handler; afterExecute runs on the worker thread,
     * so it touches neither map itself.
     */
    private class TaskThreadPool extends ThreadPoolExecutor {

        public TaskThreadPool(int poolSize,
                              int maximumPoolSize,
                              long keepAliveTime,
                              TimeUnit unit,
                              LinkedBlockingQueue<Runnable> workQueue) {

            super(poolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        @Override
        protected void afterExecute(Runnable runnable, Throwable t) {
            // For tasks from submit, t is normally null because the FutureTask captures
            // exceptions, which is why CompletionRunnable also reads the future.
            super.afterExecute(runnable, t);

            // Execute after the request is finished, i.e. notify callbacks
            handler.post(new CompletionRunnable(runnable, t));
        }

    }

    /**
     * Used by starts that submit no task, so the wake lock is still balanced and the idle stop may
     * still be scheduled.
     */
    private void finishFromIntent(Intent startIntent) {
        requestFinished(startIntent.getBooleanExtra(SHOULD_HOLD_WAKELOCK, false));
    }

    private class OperationCallable implements Callable<Object> {

        private final RequestOperation operation;
        private ServiceRequest request;

        public OperationCallable(ServiceRequest request, RequestOperation operation) {
            this.operation = operation;
            this.request = request;
        }

        public Bundle runOperation() throws Exception {
            Bundle resultBundle = null;
            try {
                resultBundle = operation.performOperation(TaskQueueService.this, request);
            } catch(Exception e) {
                // Failures are logged and turned into a data error result rather than an
                // ExecutionException, so they reach receivers as result code -1.
                Log.e(TAG, "OperationCallable error: ", e);
                resultBundle = new Bundle();
                resultBundle.putInt(EXTRA_ERROR, ERROR_DATA);
            }
            return resultBundle;
        }

        @Override
        public Object call() throws Exception {
            return runOperation();
        }

    }

    /**
     * Runs on the handler thread, so it reads and changes the maps without locking.
     */
    private class CompletionRunnable implements Runnable {

        private final Runnable task;
        private Throwable error;

        public CompletionRunnable(Runnable futureTask, Throwable error) {
            this.task = futureTask;
            this.error = error;
        }

        @Override
        public void run() {

            // Find the matching request for this task
            ServiceRequest request = runnableRequests.remove(task);

            // onStart records the future on this same thread before returning, so a post from
            // afterExecute cannot run before that entry exists.
            if(request == null) {
                throw new IllegalArgumentException("Empty request, cannot finish");
            }

            // Receivers waiting for this request
            List<ResultReceiver> receivers = requestReceivers.remove(request);

            // With the receivers entry removed, an equal request started after this point is
            // treated as new and submitted again.
            Bundle resultBundle = null;

            // If no error thrown during execution, attempt to read the result (if available)
            if(error == null && task instanceof Future) {
                try {
                    Future<?> future = (Future<Bundle>) task;
                    // Does not block, since the task had already completed when afterExecute
                    // posted this runnable.
                    resultBundle = (Bundle) future.get();

                } catch (InterruptedException e) {
                    // Restores the interrupt flag; resultBundle stays null, so receivers get an
                    // empty bundle.
                    Thread.currentThread().interrupt();
                } catch(CancellationException e) {
                    error = e;
                } catch(ExecutionException e) {
                    error = e;
                }
            }

            if(resultBundle == null)
                resultBundle = new Bundle();

            // If a Throwable was thrown somewhere during execution, report the error result code
            int resultCode = -1;
            if(error == null) {
                // Success needs the operation to store EXTRA_ERROR_CODE with a value other than
                // -1: a bundle with code 0 yields 0 and onRequestFinished, while one without it
                // yields -1 and, lacking EXTRA_ERROR, no listener callback.
                resultCode = resultBundle.getInt(EXTRA_ERROR_CODE, -1);
            }

            // Always set request in result bundle
            resultBundle.putParcelable(EXTRA_REQUEST, request);

            // Pass the result to receiver
            if(receivers != null) {
                for (ResultReceiver receiver : receivers) {
                    if (receiver != null) {
                        // Every receiver is sent the same bundle instance.
                        receiver.send(resultCode, resultBundle);
                    }
                }
            }

            onRequestEnded(request.getType());
            // The flag was stored in the request by onStart, so this release matches the acquire
            // made for this start.
            requestFinished(request.getBoolean(SHOULD_HOLD_WAKELOCK).booleanValue());
        }

    }

    /**
     * Each path of onStart that returns normally reaches here exactly once, directly or through
     * CompletionRunnable, keeping acquires and releases paired.
     */
    private void requestFinished(boolean shouldHoldWakelock) {
        // Release wake lock first if needed
        if (shouldHoldWakelock) {
            getWakeLock(getApplicationContext()).release();
            if(debugLogging) Log.v(TAG, "requestFinished: wakelock release");
        }

        // If all requests finished stop.
        if(runnableRequests.isEmpty()) {
            // Wait for the idle timeout before stopping.
            handler.postDelayed(stopIfIdle, getIdleDelay());
        }
        else if(debugLogging) {
            Log.v(TAG, "requestFinished: runnables in queue = " + runnableRequests.size());
        }
    }

    /**
     * Re-checks emptiness because a task may have been submitted during the delay; onStart also
     * removes pending posts on each new start.
     */
    private final Runnable stopIfIdle = new Runnable()
    {
        @Override
        public void run()
        {
            if(debugLogging)
                Log.e(TAG, "stopIfIdle " + lastStartId + " " + runnableRequests.size());
            if(runnableRequests.isEmpty())
                stopSelf(lastStartId);
        }
    };

    /**
     * Subclasses override this to run requests in parallel; zero or less makes onCreate throw.
     */
    protected int getMaxThreads() {
        return 1;
    }

    protected long getIdleDelay() {
        return idleDelayMillis;
    }

    @Override
    public IBinder onBind(Intent inIntent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize thread pool
        int maxThreads = getMaxThreads();
        if(maxThreads <= 0) throw new IllegalArgumentException("Maximum number of threads must be strictly positive");

        // Equal core and maximum sizes with an unbounded queue give a fixed pool: extra tasks wait
        // in the queue and the zero keep-alive never shrinks it.
        threadPool = new TaskThreadPool(maxThreads, maxThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

        if(debugLogging) Log.v(TAG, "Creating new thread pool, size = " + maxThreads);

        // Created on the main thread, so posted completions run on the same thread as onStart.
        handler = new Handler();
        runnableRequests = new HashMap<Runnable, ServiceRequest>();
        requestReceivers = new HashMap<ServiceRequest, List<ResultReceiver>>();
    }

    @Override
    public void onDestroy() {
        if(debugLogging) Log.v(TAG, "thread pool shutdown: " + threadPool.toString());
        // Interrupts running operations; queued ones never run, so their receivers are never
        // called.
        threadPool.shutdownNow();
    }

    /**
     * Synchronized so the lazy creation happens once across threads; callers pass the application
     * context.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.setReferenceCounted(true);
        }
        return wakeLock;
    }

    @Override
    public void onStart(Intent startIntent, int startId) {

        // If we receive the onStart call we're not idle, so cancel the pending idle stop
        handler.removeCallbacks(stopIfIdle);

        ServiceRequest request = startIntent.getParcelableExtra(EXTRA_REQUEST);

        if (request == null) {
            finishFromIntent(startIntent);
            return;
        }

        // Set the class loader used to unparcel the request
        request.setClassLoader(ServiceRequest.class.getClassLoader());

        // Handle request listener
        ResultReceiver listener = request.getListener();
        // A start whose request equals a pending one with a listener only attaches that listener,
        // or with ACTION_REMOVE detaches it; nothing is submitted, so two addTask calls with equal
        // requests while the first runs give one operation and two callbacks.
        if(ACTION_REMOVE.equals(startIntent.getAction()) || (listener != null && requestReceivers.containsKey(request))) {
            if (ACTION_REMOVE.equals(startIntent.getAction())) {
                removeReceiver(listener, request);
            }
            else {
                addReceiver(listener, request);
            }

            finishFromIntent(startIntent);
            return;
        }

        // A null operation means this type is not handled, and the start just finishes.
        RequestOperation requestOperation = getOperation(request.getType());

        // If there is no operation, nothing happens
        if (requestOperation == null) {
            finishFromIntent(startIntent);
            return;
        }

        // Pass the request to the implemented class
        onRequestStarted(request.getType());

        Callable<?> actualCallable = new OperationCallable(request, requestOperation);

        // Set if this request should release the wake lock
        boolean shouldHoldWakelock = startIntent.getBooleanExtra(SHOULD_HOLD_WAKELOCK, false);
        // Stored in the request because CompletionRunnable sees only the request when deciding
        // whether to release.
        request.putBoolean(SHOULD_HOLD_WAKELOCK, Boolean.valueOf(shouldHoldWakelock));

        addReceiver(listener, request);

        Future<?> result = threadPool.submit(actualCallable);

        // ThreadPoolExecutor.submit returns a FutureTask, which is also the Runnable later passed
        // to afterExecute, so it can serve as the lookup key.
        if(!(result instanceof Runnable)) {
            throw new IllegalArgumentException("thread executor broken on platform");
        }

        runnableRequests.put((Runnable) result, request);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getBooleanExtra(SHOULD_HOLD_WAKELOCK, false)) {
            final PowerManager.WakeLock wakeLock = getWakeLock(getApplicationContext());
            // Acquires when the lock is not held, as for a start not made through
            // startWithWakeLock, or on redelivery, when the lock taken in the killed process is
            // gone.
            if (!wakeLock.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) {
                if(debugLogging) Log.v(TAG, "onStartCommand: wakelock acquire");
                wakeLock.acquire();
            }
        }

        lastStartId = startId;

        onStart(intent, startId);

        return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    // Add passed receiver to the pending request
    private void addReceiver(ResultReceiver listener, ServiceRequest request) {
        // Null listeners are ignored; a request's list is created with its first receiver.
        if (listener != null) {
            if(requestReceivers.containsKey(request)) {
                List<ResultReceiver> existingReceiver = requestReceivers.get(request)
                    ;
                if(existingReceiver != null) {
                    existingReceiver.add(listener);
                }
                else {
                    List<ResultReceiver> receivers = new LinkedList<ResultReceiver>();
                    receivers.add(listener);
                    requestReceivers.put(request, receivers);
                }
            }
            else {
                List<ResultReceiver> receivers = new LinkedList<ResultReceiver>();
                receivers.add(listener);
                requestReceivers.put(request, receivers);
            }
        }
    }

    // Handle removing the listener
    private void removeReceiver(ResultReceiver listener, ServiceRequest request) {
        // Detaching leaves the task running; it still reports to any remaining receivers.
        if(listener != null && requestReceivers.containsKey(request)) {
            List<ResultReceiver> existingReceiver = requestReceivers.get(request);
            if(existingReceiver != null) {
                existingReceiver.remove(listener);
            }
        }
    }

    /**
     * Hooks run on the main thread; onRequestStarted runs only when getOperation returned an
     * operation, and onRequestEnded after its result is sent.
     */
    public abstract void onRequestStarted(int type);
    public abstract RequestOperation getOperation(int type);
    public abstract void onRequestEnded(int type);

}
