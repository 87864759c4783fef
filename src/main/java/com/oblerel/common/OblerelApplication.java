/*
 * Runs once per process before any activity: keeps the application context in a static field and
 * sets up the shared Volley queue, the image loader and the push service.
 */
package com.oblerel.common;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblerel.data.RequestManager;
import com.oblerel.util.ImageLoaderUtil;

import cn.jpush.android.api.JPushInterface;

/**
 * 应用入口：初始化网络请求队列、图片加载器和极光推送
 */
public class OblerelApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext returns null until this line runs.
        context = getApplicationContext();
        // The queue is created here, before any screen can add a request to it.
        RequestManager.init(this);
        ImageLoader.getInstance().init(ImageLoaderUtil.getInstance().getImageLoaderConfig());
        JPushInterface.init(this);
    }
}
