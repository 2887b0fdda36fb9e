/*
 * Builds Universal Image Loader display options that cache in memory and on disk. The options show
 * a single placeholder while loading, on failure and for an empty URI. Both getters run init
 * first, so the loader is configured before the options are used. Only the first call applies a
 * configuration.
 */
package lk.bhasha.puvath.controller;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Display options for the image loader. Each getter also configures the given loader the first
 * time, since nothing else in the app does. Only these two overloads: callers pass a literal null
 * as the placeholder, which must bind to the Drawable one.
 */
public class ImageConfigs {

	/**
	 * Cached in memory and on disk; the placeholder (may be null) shows while loading and on failure.
	 */
	public static DisplayImageOptions getImageThumbConfigs(Context context, ImageLoader imageLoader, Drawable placeholder) {
		init(context, imageLoader);
		return new DisplayImageOptions.Builder().showImageOnLoading(placeholder).showImageOnFail(placeholder)
				.showImageForEmptyUri(placeholder).cacheInMemory(true).cacheOnDisk(true).build();
	}

	public static DisplayImageOptions getImageThumbConfigs(Context context, ImageLoader imageLoader, int placeholderResId) {
		init(context, imageLoader);
		return new DisplayImageOptions.Builder().showImageOnLoading(placeholderResId).showImageOnFail(placeholderResId)
				.showImageForEmptyUri(placeholderResId).cacheInMemory(true).cacheOnDisk(true).build();
	}

	private static void init(Context context, ImageLoader imageLoader) {
		// isInited keeps later calls from configuring again. The configuration is the library's
		// default built from the context.
		if (!imageLoader.isInited()) {
			imageLoader.init(new ImageLoaderConfiguration.Builder(context).build());
		}
	}

	/**
	 * Deletes the images cached on disk. The loader must be configured for that, so until some
	 * screen has asked for display options nothing is cleared.
	 */
	public static void clearDiskCache() {
		// Checks the shared singleton. A loader configured through getImageThumbConfigs counts
		// here only if it is that same instance.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().clearDiskCache();
		}
	}
}
