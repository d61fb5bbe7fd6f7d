/*
 * Callback for request results: subclasses must implement onSuccess and onFailed, while the two
 * onThread hooks default to doing nothing.
 */
package com.pelletia.jusgo.http.okhttp.callback;

public abstract class NetResponseListener {
    public abstract void onSuccess(NetResponse response);

    public abstract void onFailed(NetResponse response);

    public void onThreadSuccess(NetResponse response) {

    }

    public void onThreadFailed(NetResponse response) {

    }
}
