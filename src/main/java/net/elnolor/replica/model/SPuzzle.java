/*
 * Reads the file and chunk attributes of the first puzzle child of the given element; with no such
 * child both fields stay null.
 */
package net.elnolor.replica.model;

import net.elnolor.replica.parser.XmlHelpers;

import org.w3c.dom.Element;

public class SPuzzle {

  public static final String TAG_NAME = "puzzle";

  public String file;
  public String chunk;

  public SPuzzle(Element ePuzzles) {
    Element ePuzzle = XmlHelpers.FirstChildElement(ePuzzles, TAG_NAME);

    if (ePuzzle != null) {
      file = ePuzzle.getAttribute("file");
      chunk = ePuzzle.getAttribute("chunk");
    }
  }

  public boolean useChunk() {
    // True only for a non-null, non-empty chunk.
    return chunk != null && chunk.length() > 0;
  }
}
