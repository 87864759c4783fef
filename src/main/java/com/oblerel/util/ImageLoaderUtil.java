/*
 * Lazily builds one shared holder of display options and an ImageLoaderConfiguration for Universal
 * Image Loader. The configuration only takes effect once passed to ImageLoader.init, and the
 * displayImage methods forward to the library's ImageLoader with this class's options. The first
 * getInstance call runs the constructor, which also sets the static conf.
 */
package com.oblerel.util;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.oblerel.common.OblerelApplication;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class ImageLoaderUtil {
	
	private static ImageLoaderUtil instance;
	
	private static Object LOCK = new Object();
	
	private DisplayImageOptions options;
	
	private static ImageLoaderConfiguration conf;
	
	/**
	 * Checks once without the lock and again inside it, so concurrent first calls build only one
	 * instance.
	 */
	public static ImageLoaderUtil getInstance() {
		if(null == instance) {
			synchronized (LOCK) {
				if(null == instance) {
					instance = new ImageLoaderUtil();
				}
			}
		}
		return instance;
	}

	private ImageLoaderUtil() {
		super();
		// Images are kept on disk but not in memory, and decoded as RGB_565 at 2 bytes per pixel
		// instead of 4.
		options =new DisplayImageOptions.Builder()
			.cacheInMemory(false)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		
		File cacheDir =  StorageUtil.getCacheDirectory(OblerelApplication.getContext(), "images");
		ImageLoaderConfiguration.Builder config =new ImageLoaderConfiguration.Builder(OblerelApplication.getContext());
		// Thread priority is NORM_PRIORITY - 2, which is 3. The memory cache is 2 * 1024 * 1024
		// bytes, or 2 MiB. LIFO loads the most recent requests first.
		config.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.threadPoolSize(3)
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.imageDownloader(new BaseImageDownloader(OblerelApplication.getContext()))
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.tasksProcessingOrder(QueueProcessingType.LIFO);
		if (cacheDir!=null) {
			HLog.i("cacheDir-->"+cacheDir);
			// The disk cache names files by URI hash code and is set to 50 * 1024 * 1024 bytes (50
			// MiB) and 50 files.
			config.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
			.diskCache(new UnlimitedDiskCache(cacheDir))
			.diskCacheSize(50 * 1024 * 1024)
			.diskCacheFileCount(50);
			
		}
		conf = config.build();
	}
	
	/**
	 * 显示图像
	 * @param uri 远程资源路径
	 * @param imageView	ImageView
	 */
	public void displayImage(String uri,ImageView imageView){
		ImageLoader.getInstance().displayImage(uri, imageView, options);
	}
	
	/**
	 * 显示图像
	 * @param uri 远程资源路径
	 * @param imageView ImageView
	 * @param listener	回调函数
	 */
	public void displayImage(String uri,ImageView imageView,ImageLoadingListener listener){
		ImageLoader.getInstance().displayImage(uri, imageView, options, listener);
	}
	
	/**
	 * 获取ImageLoader的默认配置
	 * @return ImageLoaderConfiguration
	 */
	public ImageLoaderConfiguration getImageLoaderConfig(){
		return conf;
	}
}
