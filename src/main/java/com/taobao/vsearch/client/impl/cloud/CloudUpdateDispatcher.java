/*
 * Runs update tasks on an executor and collects their responses in completion order into one
 * CloudUpdateResponse. Callers submit every task first, then call takeResponse or takeCompleted
 * once; submitted futures are tracked in pending and removed as they are collected. The timeout
 * bounds each wait for the next finished task, not the batch as a whole.
 */
package com.taobao.vsearch.client.impl.cloud;

import com.taobao.vsearch.client.response.CloudUpdateResponse;
import com.taobao.vsearch.client.response.UpdateResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class CloudUpdateDispatcher<T extends UpdateResponse> {

    private final CompletionService<T> completionService;

    private Set<Future<T>> pending = new HashSet<Future<T>>();

    private long startTime;

    private long timeout = 1000;

    public CloudUpdateDispatcher(Executor executor, long timeout) {
        this(System.currentTimeMillis(), executor, timeout);
    }

    public CloudUpdateDispatcher(long startTime, Executor executor, long timeout) {
        this.startTime = startTime;
        this.completionService = new ExecutorCompletionService<T>(executor);
        // A timeout of zero or below keeps the 1000 ms default.
        if (timeout > 0) {
            this.timeout = timeout;
        }
    }

    public void submit(Callable<T> task) {
        Future<T> f = completionService.submit(task);
        pending.add(f);
    }
    
    public List<T> takeCompletedOrError(CloudUpdateResponse blankUr, boolean returnError) throws IOException {
        List<T> errorResp = null;

        int taskNum = pending.size();
        int getNum = 0;

        while (getNum < taskNum) {
            try {
                // Each pass polls once and counts toward taskNum even when the poll times out, so
                // the loop ends after at most taskNum waits; with 3 tasks and a 1000 ms timeout it
                // waits at most about 3000 ms, and a task still running then is not collected and
                // stays in pending.
                Future<T> task = completionService.poll(timeout, TimeUnit.MILLISECONDS);
                getNum++;
                if (task == null) {
                    continue;
                }
                pending.remove(task);
                T response = task.get();
                if (response.getException() != null && returnError) {
                    if (errorResp == null)
                        errorResp = new LinkedList<T>();
                    errorResp.add(response);
                }
                blankUr.addUpdateResponse(response);
            } catch (InterruptedException e) {
                throw new IOException("completionService interrupted!", e);
            } catch (ExecutionException e) {
                throw new IOException("Future.get error", e);
            }
        }

        return errorResp;
    }

    public void takeCompleted(CloudUpdateResponse blankUr) throws IOException {
        takeCompletedOrError(blankUr, false);
    }

    public CloudUpdateResponse takeResponse() throws IOException {
        CloudUpdateResponse cur = new CloudUpdateResponse();
        List<T> errorResp = takeCompletedOrError(cur, true);
        long usedTime = System.currentTimeMillis() - startTime;
        if (errorResp != null) {
            // The status is the negative count of failed replies, for example -2 when two of five
            // tasks returned an exception, and 0 when none did.
            cur.getResponseHeader().add("status", -errorResp.size());
        } else {
            cur.getResponseHeader().add("status", 0);
        }
        cur.getResponseHeader().add("QTime", usedTime);
        cur.setElapsedTime(usedTime);
        return cur;
    }

    public long getStartTime() {
        return startTime;
    }
}
