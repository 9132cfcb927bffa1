/*
 * A Glide decoder that parses an input stream into an AndroidSVG document. It ignores the
 * requested width and height and leaves rendering to SvgDrawableTranscoder.
 */
package com.evlevan.remixlive.image;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Glide decoder of an SVG document from its stream
 */
public final class SvgDecoder implements ResourceDecoder<InputStream, SVG> {

	@Override
	public Resource<SVG> decode(InputStream source, int width, int height) throws IOException {
		try {
			return new SimpleResource<>(SVG.getFromInputStream(source));
		} catch (SVGParseException e) {
			// Parse errors are wrapped in an IOException, the only checked exception decode
			// declares, and the cause is kept.
			throw new IOException("Cannot load SVG from stream", e);
		}
	}

	@Override
	public String getId() {
		// Glide uses this id in cache keys to tell decoders apart.
		return "SvgDecoder.com.evlevan.remixlive.image";
	}
}
