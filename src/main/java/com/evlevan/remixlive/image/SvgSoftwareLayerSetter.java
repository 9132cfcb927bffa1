package com.evlevan.remixlive.image;

import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

/**
 * Draws the loaded SVG of an ImageView on a software layer (a Picture cannot be drawn on a hardware canvas)
 */
public final class SvgSoftwareLayerSetter<T> implements RequestListener<T, PictureDrawable> {

	@Override
	public boolean onException(Exception e, T model, Target<PictureDrawable> target, boolean isFirstResource) {
		// The cast means this listener works only on requests loaded into an ImageView; any other
		// target throws ClassCastException.
		ImageView view = ((ImageViewTarget<?>) target).getView();
		// The load failed, so the view goes back to its default layer type.
		view.setLayerType(View.LAYER_TYPE_NONE, null);
		// Returning false lets Glide go on and set the error drawable or resource itself.
		return false;
	}

	@Override
	public boolean onResourceReady(PictureDrawable resource, T model, Target<PictureDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
		ImageView view = ((ImageViewTarget<?>) target).getView();
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		return false;
	}
}
