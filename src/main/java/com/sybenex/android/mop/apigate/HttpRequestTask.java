/*
 * Abstract unit of work for HttpRequestTaskQueueExecutor: it holds its params, and process must
 * start its work and report once to the given listener so the executor can move on.
 */
package com.sybenex.android.mop.apigate;

public abstract class HttpRequestTask {

    private static final String TAG = HttpRequestTask.class.getSimpleName();

    private NcJSONObject mParams;

    public HttpRequestTask(NcJSONObject params)
    {
        this.mParams = params;
    }

    public NcJSONObject getParams() {
        return this.mParams;
    }

    protected abstract void process(BaseHttpRequest.Listener listener);
}
