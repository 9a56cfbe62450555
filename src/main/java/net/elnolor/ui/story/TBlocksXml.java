/*
 * Parses blocks.xml from a stylesheet folder into a map from BLOCK name to TBlockXml, and applies
 * a named block's style to a view. create is the entry point. When the file is missing or fails to
 * parse, create returns an instance with an empty map, so apply does nothing and getBLOCK returns
 * null. Blocks keep the stylesheet folder so they can resolve font files against it.
 */
package net.elnolor.ui.story;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.elnolor.replica.parser.XmlHelpers;
import net.elnolor.utils.FileHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TBlocksXml {

	/**
	 * Logger
	 */
	private static Logger logger = LoggerFactory.getLogger( S.log.activityStory );


	public static enum BLOCK {
		HEADING, DATE, BODY, BREAKOUT, GALLERY, CAPTION, BANNER, BREAKINGNEWS, GALLERYCAPTION
	}

	private static final String TAG_BLOCK = "block";

	private Map<BLOCK, TBlockXml> blockMap;
	Context context;
	String styleSheetFolder;

	/**
	 * A null document or root element leaves an empty immutable map and a null folder, which gives
	 * the same empty result as a failed load.
	 */
	protected TBlocksXml(Context context, Document doc, String styleSheetFolder) {
		this.context = context;
		this.styleSheetFolder = styleSheetFolder;
		if (doc!=null) {
			Element eRoot = doc.getDocumentElement();
			if (eRoot!=null) {
				init(eRoot);
				return;
			}
		}
		blockMap = Collections.emptyMap();
	}
	
	private void init(Element eRoot) {
		// Sized to the number of BLOCK values, since each name is stored at most once.
		blockMap = new HashMap<BLOCK, TBlockXml>(BLOCK.values().length);
		Element eBlock = XmlHelpers.FirstChildElement(eRoot, TAG_BLOCK);
		// Walks the root's "block" child elements in document order until there is no next
		// sibling.
		for(;;eBlock = XmlHelpers.NextSiblingElement(eBlock, TAG_BLOCK)){
			if (eBlock==null) {
				break;
			}
			TBlockXml block = new TBlockXml(context, eBlock, styleSheetFolder);
			String name = block.get(TBlockXml.blockId);
			try {
				// The id is upper-cased to match an enum constant, so "heading" becomes HEADING.
				// Unknown or empty ids make valueOf throw, and those blocks are logged and
				// skipped. When ids repeat, the first block wins and later ones are ignored.
				BLOCK blk = BLOCK.valueOf(name.toUpperCase());
				if (!TextUtils.isEmpty(name) && !blockMap.containsKey(blk)) {
					blockMap.put(blk, block);
				}
			} catch(IllegalArgumentException x) {
                logger.warn("Unknown tag in blocks.xml",x);
			}
		}
	}
	
	/**
	 * Does nothing when blocks.xml had no block for this name.
	 */
	public void apply(View view, BLOCK block, int... o) {
		if (blockMap.containsKey(block)) {
			blockMap.get(block).apply(view, o);
		}
	}
	
	public TBlockXml getBLOCK(BLOCK block) {
		// Returns null when the block is absent, so callers must check the result.
		return blockMap.get(block);
	}

	/**
	 * blocks.xml parser
	 * @param context
	 * @param styleSheetFolder - folder where blocks.xml is stored
	 */
	public static TBlocksXml create(Context context, String styleSheetFolder) {
		String blocksXmlPath = styleSheetFolder + "/blocks.xml";
		if (!FileHelpers.exists(blocksXmlPath)) {
			// A missing file gives an empty instance rather than null.
			return new TBlocksXml(context, null, null);
		}
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities where the parser supports it
		try {
			// If the parser rejects these features, the failure is only logged at debug level and
			// parsing still goes ahead.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			logger.debug("xml parser does not support disabling external entities");
		}
	    DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
            Document doc = db.parse(new File(blocksXmlPath));
			return new TBlocksXml(context, doc, styleSheetFolder);
		} catch (SAXException e) {
            logger.error("error loading xml from file="+blocksXmlPath,e);
		} catch (IOException e) {
            logger.error("error loading xml from file="+blocksXmlPath,e);
		} catch (ParserConfigurationException e) {
            logger.error("error loading xml from file="+blocksXmlPath,e);
		}
		// Reached after any parse or I/O failure, which is logged above.
		return new TBlocksXml(context, null, null);
	}

}
