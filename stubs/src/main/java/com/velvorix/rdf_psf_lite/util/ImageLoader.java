/*
 * Stand-in for the map library's image loader: reads a class-path resource.
 */
package com.velvorix.rdf_psf_lite.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class ImageLoader {
	public static BufferedImage readImage(String path) throws IOException {
		URL url = ImageLoader.class.getClassLoader().getResource(path);
		if (url == null) {
			throw new IOException("Image resource " + path + " not found");
		}
		return ImageIO.read(url);
	}
}
