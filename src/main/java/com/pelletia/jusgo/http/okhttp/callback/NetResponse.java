/*
 * Holds one request outcome passed from NetRequest to its listeners; result is typed Object, so
 * callers cast it.
 */
package com.pelletia.jusgo.http.okhttp.callback;

/**
 * 网络请求结果：成功时为返回的内容，失败时为异常信息
 */
public class NetResponse {
    private final Object result;

    public NetResponse(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }
}
