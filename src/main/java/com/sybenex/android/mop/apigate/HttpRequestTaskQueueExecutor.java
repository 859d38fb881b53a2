/*
 * Runs queued HttpRequestTasks strictly one after another. When a task finishes, with success or
 * error, its HttpResponse is added to a shared list and the next task starts. When the queue is
 * empty, the listener gets all responses in completion order.
 */
package com.sybenex.android.mop.apigate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class HttpRequestTaskQueueExecutor {

    private static final String TAG = HttpRequestTaskQueueExecutor.class.getSimpleName();

    private BlockingQueue<HttpRequestTask> mRequestQueue = new LinkedBlockingQueue<>();

    /**
     * Grows over the whole run and is handed to onComplete as this same list instance.
     */
    private List<HttpResponse> mResponseList = new ArrayList<>();

    private OnCompleteListener mListener;
    public interface  OnCompleteListener {
        void onComplete(List<HttpResponse> response);
    }

    private void executeInternal() {
        // Takes the head task; the next one only starts from inside this task's callback, so tasks
        // never overlap.
        HttpRequestTask task = mRequestQueue.poll();
        task.process(new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                executeNextQueueIfNeeded(response);
            }

            @Override
            public void onError(HttpResponse response) {
                executeNextQueueIfNeeded(response);
            }
        });
    }

    private void executeNextQueueIfNeeded(HttpResponse response) {
        // Success and error are treated alike: both add the response and advance the queue.
        mResponseList.add(response);

        if(mRequestQueue.isEmpty()) {
            if(mListener != null) mListener.onComplete(mResponseList);
        }
        else {
            executeInternal();
        }
    }

    public void add(HttpRequestTask task) {
        mRequestQueue.add(task);
    }

    public void execute(OnCompleteListener listener) {
        mListener = listener;

        // With nothing queued the listener is called at once with a new empty list.
        if(mRequestQueue == null || mRequestQueue.size() == 0) {
            if(mListener != null) mListener.onComplete(new ArrayList<HttpResponse>());
        }
        else {
            executeInternal();
        }
    }
}
