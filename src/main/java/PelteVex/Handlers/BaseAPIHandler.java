/*
 * Holds one Retrofit service per handler and rebuilds it when the server's api_url setting
 * changes, so subclasses only name the interface through serviceClass and then call getService for
 * each request. Callbacks are posted to the main looper, which lets them touch the progress dialog
 * and show alerts directly. The progress dialog is shared state: showProgress replaces it, and
 * dismissProgress closes it and clears the field. handleError calls dismissProgress first.
 */
package PelteVex.Handlers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import definitions.ServerSettingHandler;

import java.util.concurrent.Executor;

import misc.BaseServiceHandler;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the new-API handlers: builds the Retrofit service T on the server_info api_url and
 * delivers its callbacks on the main thread.
 */
public abstract class BaseAPIHandler<T> {
    private Context context;
    private ProgressDialog progress;
    /**
     * Cached proxy; service_url records the api_url it was built with, and the two are always set
     * together.
     */
    private T service;
    private String service_url;

    public BaseAPIHandler(Context context) {
        this.context = context;
    }

    protected abstract Class<T> serviceClass();

    public Context getContext() {
        return context;
    }

    /**
     * Built again only when api_url changed since the last call.
     */
    public T getService() {
        String api_url = ServerSettingHandler.server_info(context).optString("api_url");
        // Comparing with service_url makes a server switch take effect on the next call, while an
        // unchanged URL keeps reusing the same proxy.
        if (service == null || !api_url.equals(service_url)) {
            // Retrofit does not detect Android under Robolectric, so the main thread executor is
            // given explicitly.
            final Handler main_handler = new Handler(Looper.getMainLooper());
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(api_url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        @Override
                        public void execute(Runnable command) {
                            // Each Retrofit callback runs as a message on the main thread, after
                            // any main-thread work already in progress.
                            main_handler.post(command);
                        }
                    })
                    .build();
            service = retrofit.create(serviceClass());
            service_url = api_url;
        }
        return service;
    }

    protected void showProgress(int title, DialogInterface.OnShowListener onShowListener) {
        progress = new ProgressDialog(context);
        progress.setTitle(title);
        progress.setOnShowListener(onShowListener);
        progress.show();
    }

    protected void dismissProgress() {
        if (progress != null && progress.isShowing())
            progress.dismiss();
        // Cleared even when the dialog was not showing, so a repeated dismiss does nothing.
        progress = null;
    }

    /**
     * The alert is shown only when the listener's onFailure returns true (its default).
     */
    protected void handleError(int title, String msg, BaseServiceHandler.OnResultReadyListener<?> listener, int code) {
        dismissProgress();
        // The listener gets the resolved title text, the message and the code, and decides whether
        // the alert appears.
        if (listener.onFailure(context.getString(title), msg, code)) {
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
