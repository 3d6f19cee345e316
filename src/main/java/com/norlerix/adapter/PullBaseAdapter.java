/*
 * Base for list adapters that load their rows off the UI thread. InitData and ShowMore each start
 * a thread that calls the subclass's LoadInitData or LoadShowMoreData, then post the result to
 * AdpHandler. AdpHandler runs the matching subclass hook and then the optional callback on the
 * thread that built the adapter. A load succeeds only when it returns a non-null object; on an
 * exception the message carries the exception text with success false.
 */
package com.norlerix.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.norlerix.app.AppContext;

import java.lang.ref.WeakReference;

public abstract class PullBaseAdapter extends BaseAdapter {
    /**
     * Rows per page; subclasses use it for query offsets and end-of-data checks.
     */
    public int pageSize = 10;
    protected LayoutInflater inflater;
    private AdpHandler handler;
    protected AppContext appContext;

    private PullAdapterCallBack callBack;

    public PullBaseAdapter(PullAdapterCallBack callBack, AppContext appContext) {
        this.callBack = callBack;
        this.appContext = appContext;
        inflater = LayoutInflater.from(appContext);
        // The Handler binds to the Looper of the constructing thread, so the adapter must be built
        // on a thread that has one.
        handler = new AdpHandler(this);
    }

    public void InitData() {
        Thread thread = new Thread() {
            public void run() {
                Message msg = handler.obtainMessage(0);
                msg.arg1 = 0;
                try {
                    Object obj = LoadInitData();
                    if (obj != null) {
                        msg.arg1 = 1;
                        msg.obj = obj;
                    }
                } catch (Exception e) {
                    msg.obj = e.getMessage();
                }

                handler.sendMessage(msg);
            }
        };
        thread.start();
    }

    public void ShowMore() {
        Thread thread = new Thread() {
            public void run() {
                Message msg = handler.obtainMessage(1);
                msg.arg1 = 0;
                try {
                    Object obj = LoadShowMoreData();
                    if (obj != null) {
                        msg.arg1 = 1;
                        msg.obj = obj;
                    }
                } catch (Exception e) {
                    msg.obj = e.getMessage();
                }
                handler.sendMessage(msg);
            }
        };
        thread.start();
    }

    static class AdpHandler extends Handler {
        /**
         * Held weakly, so a pending message does not keep a discarded adapter alive; once it is
         * collected the message is dropped.
         */
        WeakReference<PullBaseAdapter> reference;

        AdpHandler(PullBaseAdapter adapter) {
            reference = new WeakReference<PullBaseAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            PullBaseAdapter adapter = reference.get();
            if (adapter == null) {
                return;
            }
            boolean suc = false;
            if (msg.arg1 == 1 && msg.obj != null) {
                suc = true;
            }

            // what 0 marks an initial load and 1 a show-more load. The callback is told only
            // success or failure, not the data.
            switch (msg.what) {
                case 0:
                    adapter.onDataInited(suc, msg.obj);

                    if (adapter.callBack != null) {
                        adapter.callBack.onDataInited(suc);
                    }
                    break;
                case 1:
                    adapter.onShowMoreLoad(suc, msg.obj);

                    if (adapter.callBack != null) {
                        adapter.callBack.onShowMoreLoad(suc);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    protected abstract Object LoadInitData() throws Exception;

    protected abstract Object LoadShowMoreData() throws Exception;

    protected abstract void onDataInited(boolean suc, Object obj);

    protected abstract void onShowMoreLoad(boolean suc, Object obj);

    public static interface PullAdapterCallBack {

        public void onDataInited(boolean suc);

        public void onShowMoreLoad(boolean suc);

    }
}
