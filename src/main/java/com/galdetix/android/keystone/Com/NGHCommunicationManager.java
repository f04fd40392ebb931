package com.galdetix.android.keystone.Com;

import android.content.Context;
import android.media.ResourceBusyException;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Request/response queue over FTDIManager. Requests wait in order and one is in flight at a time:
 * it is handed to insertFrameToSend, and the next received frame that is not an ALERT answers it.
 * Answers carry other keys than their commands, so they are matched by order alone. Results and
 * timeouts are reported on this manager's own dispatch thread; ALERT frames go to the alert
 * listener on the serial read thread.
 */
public class NGHCommunicationManager {
    private static final String TAG = "NGHCommunicationManager";
    static final long RESPONSE_TIMEOUT_MS = 3000;

    private final FTDIManager mFTDIManager;
    private final LinkedList<Request> requests = new LinkedList<>();
    private final LinkedBlockingQueue<FCFrame> responses = new LinkedBlockingQueue<>();
    private Request inFlight;
    private volatile OnAlertListener alertListener;

    public NGHCommunicationManager(Context context, FTDIManager ftdiManager) {
        mFTDIManager = ftdiManager;
        mFTDIManager.registerCmdReceiveListener(this::onCommandReceived);
        Thread dispatchThread = new Thread(this::dispatch, TAG);
        dispatchThread.setDaemon(true);
        dispatchThread.start();
    }

    /**
     * Queues the command and returns at once; listener gets the answer, or success false with a
     * null response when the hub is not connected or does not answer within RESPONSE_TIMEOUT_MS.
     * A request whose key is already queued or in flight is refused.
     */
    public void sendCommandWithResponse(FCFrame command, OnCommandResultListener listener) throws ResourceBusyException {
        String key = command.getKeys().get(0);
        synchronized (requests) {
            if ((inFlight != null && inFlight.key.equals(key)) || requests.stream().anyMatch(r -> r.key.equals(key))) {
                throw new ResourceBusyException("a " + key + " request is already waiting");
            }
            requests.add(new Request(key, command, listener));
            requests.notifyAll();
        }
    }

    /**
     * Drops every request not yet sent; their listeners are not called.
     */
    public void resetRequestsQueue() {
        synchronized (requests) {
            requests.clear();
        }
    }

    public void resetRequestsQueue(String key) {
        synchronized (requests) {
            requests.removeIf(r -> r.key.equals(key));
        }
    }

    /**
     * Drops received frames that no request has taken yet.
     */
    public void resetResponsesQueue() {
        responses.clear();
    }

    public void setAlertListener(OnAlertListener onAlertListener) {
        alertListener = onAlertListener;
    }

    private void onCommandReceived(FCFrame frame) {
        List<String> keys = frame.getKeys();
        if (!keys.isEmpty() && FCFrame.FRAME_TYPE_NOTIFY_ALERT.equals(keys.get(0))) {
            OnAlertListener listener = alertListener;
            if (listener != null) {
                listener.onAlert(frame);
            }
            return;
        }
        responses.offer(frame);
    }

    private void dispatch() {
        while (true) {
            Request request;
            synchronized (requests) {
                try {
                    while (requests.isEmpty()) {
                        requests.wait();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                request = requests.removeFirst();
                inFlight = request;
            }
            FCFrame response = null;
            try {
                mFTDIManager.insertFrameToSend(request.command);
                response = responses.poll(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (IllegalStateException e) {
                Log.w(TAG, request.key + " not sent: " + e.getMessage());
            } catch (InterruptedException e) {
                return;
            } finally {
                synchronized (requests) {
                    inFlight = null;
                }
            }
            try {
                request.listener.onResult(response != null, request.command, response);
            } catch (RuntimeException e) {
                // A failing listener must not stop the queue for the requests behind it.
                Log.e(TAG, "result listener of " + request.key + " failed", e);
            }
        }
    }

    private static class Request {
        final String key;
        final FCFrame command;
        final OnCommandResultListener listener;

        Request(String key, FCFrame command, OnCommandResultListener listener) {
            this.key = key;
            this.command = command;
            this.listener = listener;
        }
    }

    public interface OnCommandResultListener {
        void onResult(boolean success, FCFrame command, FCFrame response);
    }

    public interface OnAlertListener {
        void onAlert(FCFrame alert);
    }
}
