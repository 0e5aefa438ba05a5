/*
 * Keeps one ImageNode per image filename so each image can be written once and referenced from
 * every page that uses it. addEntry hands out names "img_1", "img_2", … from a counter that starts
 * at 1, and getRef finds a node by the image's filename; subclasses decide in get when to look up
 * and when to add.
 */
package com.caltator.pdf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class PdfImageRegistry {

	protected Map<String, ImageNode> m_imageRegistry = new HashMap<String, ImageNode>();

	private int m_refId = 1;

	protected ImageNode getRef(PdfImage image) {
		return m_imageRegistry.get(image.getFilename());
	}

	protected ImageNode addEntry(PdfImage image, int objId) {
		ImageNode node = new ImageNode();
		node.ref = "img_" + m_refId;
		node.objId = objId;
		m_refId++;
		// A second addEntry for the same filename replaces the earlier node but still uses up a
		// number: two calls give img_1 then img_2, and only img_2 stays registered.
		m_imageRegistry.put(image.getFilename(), node);
		return node;
	}

	public abstract ImageNode get(PdfImage image) throws IOException, PdfException;

	/**
	 * addEntry sets only ref and objId; height and width stay 0 here.
	 */
	public class ImageNode {
		String ref;
		int objId;
		int height;
		int width;
	}

}
