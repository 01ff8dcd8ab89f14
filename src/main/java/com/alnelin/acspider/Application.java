/*
 * Holds the process-wide singletons. onCreate records the instance and initialises the cookie
 * helper and the IM service. The Volley request queue is built lazily on first use.
 */
package com.alnelin.acspider;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.alnelin.acspider.im.EMChatIMService;
import com.alnelin.acspider.im.IMService;
import com.alnelin.util.CookiesHelper;

/**
 * 应用入口：保存全局的请求队列和IM服务
 */
public class Application extends android.app.Application {

    private static Application mInstance;
    private RequestQueue mRequestQueue;
    private EMChatIMService mIMService;

    /**
     * Returns null until onCreate has run.
     */
    public static Application getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        CookiesHelper.initCookiesHelper(this);
        mIMService = new EMChatIMService();
        mIMService.init(this);
    }

    public RequestQueue getRequestQueue() {
        // The queue is created on the first call and then reused by every caller.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this);
        }
        return mRequestQueue;
    }

    public IMService getIMService() {
        return mIMService;
    }
}
