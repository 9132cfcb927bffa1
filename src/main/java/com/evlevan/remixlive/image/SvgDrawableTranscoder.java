/*
 * The second Glide step after SvgDecoder: it records the parsed SVG into a Picture and wraps that
 * in a PictureDrawable. Such a drawable needs a software layer on the view, which
 * SvgSoftwareLayerSetter provides.
 */
package com.evlevan.remixlive.image;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

/**
 * Glide transcoder rendering an SVG document into a drawable
 */
public final class SvgDrawableTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {

	@Override
	public Resource<PictureDrawable> transcode(Resource<SVG> toTranscode) {
		Picture picture = toTranscode.get().renderToPicture();
		return new SimpleResource<>(new PictureDrawable(picture));
	}

	@Override
	public String getId() {
		return "";
	}
}
