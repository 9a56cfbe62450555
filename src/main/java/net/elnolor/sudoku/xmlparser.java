/*
 * Reads the puzzle XML file named by ActivitySudoku.getFilePath() into the shared CStorage object,
 * and hands that object to PuzzleView only after it has been filled. parse() first clears
 * PuzzleView.storage. It then reads the "v" attribute of the root's Category child to choose
 * sudoku or crossword handling, and appends one SElement per "sud", "ac" or "dn" child to
 * storage.pObj.m_list. The static FirstChildElement and NextSiblingElement wrappers delegate to
 * XmlHelpers and drive each loop over same-named siblings. Parse, I/O and parser-configuration
 * exceptions are logged and turn into a false result.
 */
package net.elnolor.sudoku;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.elnolor.replica.parser.XmlHelpers;
import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class xmlparser
{
  /**
   * Kinds of puzzle that parse() records in storage.pObj.puzzleType.
   */
  static enum puzzleType { eSudoku, eCrossword, eUnKnown }
  private Logger logger = LoggerFactory.getLogger(S.log.sudoku);

  public xmlparser()
  {
  }

  /**
   * Returns true only when the category is recognised and every entry was read; on any false
   * return, PuzzleView.storage is still null.
   */
  public boolean parse()
  {
    // Cleared before anything is read, so every early return and every caught exception leaves the
    // view without data.
    PuzzleView.storage = null;
    CStorage storage = CStorage.getStorage();

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    try
    {
      DocumentBuilder db = dbf.newDocumentBuilder();
      String sFilePath = ActivitySudoku.getFilePath();
      // A null or empty path counts as nothing to load, and returns before any file access.
      if(TextUtils.isEmpty(sFilePath))
        return false;
      File file = new File(sFilePath);
      Document d = db.parse(file);
      Element eRoot = d.getDocumentElement();
      Element eCategory = FirstChildElement(eRoot, "Category");
      // The category is matched case-insensitively, so "Sudoku" and "SUDOKU" both select the
      // sudoku branch.
      String sType = eCategory.getAttribute("v");
      if(sType.compareToIgnoreCase("sudoku") == 0)
      {
        //sudoku
        storage.pObj.puzzleType = puzzleType.eSudoku;
        Element eRoot2 = FirstChildElement(eRoot, "data");
        Element eSud = FirstChildElement(eRoot2, "sud");
        while (eSud != null)
        {
          String sSudoku = eSud.getAttribute("answ");
          String sVisible = eSud.getAttribute("visible");
          // Each row must carry exactly 9 answer characters and 9 visibility characters; the first
          // bad row empties the list, so no partial grid is kept.
          if (9 != sSudoku.length() || 9 != sVisible.length())
          {
            storage.pObj.m_list.clear();
            return false;
          }
          SElement object = new SElement(sSudoku, sVisible);
          storage.pObj.m_list.add(object);
          eSud = NextSiblingElement(eSud, "sud");
        }
      }
      else if(sType.compareToIgnoreCase("crosswords") == 0)
      {
        //crossword
        storage.pObj.puzzleType = puzzleType.eCrossword;
        Element eWidth = FirstChildElement(eRoot, "Width");
        // cDim holds the grid size, and only square grids are accepted; for example, Width 13 with
        // Height 15 returns false below.
        storage.pObj.cDim = Integer.valueOf(eWidth.getAttribute("v"));

        Element eHeight = FirstChildElement(eRoot, "Height");
        int height = Integer.valueOf(eHeight.getAttribute("v"));

        //double check them
        if (storage.pObj.cDim != height)
        {
          return false;
        }

        Element eRoot2 = FirstChildElement(eRoot, "across");
        Element eAc = FirstChildElement(eRoot2, "ac");
        while (eAc != null)
        {
          String sWord = eAc.getAttribute("word");
          String sDesc = eAc.getAttribute("desc");
          String sX = eAc.getAttribute("x");
          String sY = eAc.getAttribute("y");
          // The final true marks an across clue, while the down loop below passes false; the x and
          // y coordinates are passed on as raw strings.
          SElement object = new SElement(sWord, sDesc, sX, sY, true);
          storage.pObj.m_list.add(object);
          eAc = NextSiblingElement(eAc, "ac");
        }

        Element eDown = FirstChildElement(eRoot, "down");
        Element eDn = FirstChildElement(eDown, "dn");
        while (eDn != null)
        {
          String sWord = eDn.getAttribute("word");
          String sDesc = eDn.getAttribute("desc");
          String sX = eDn.getAttribute("x");
          String sY = eDn.getAttribute("y");
          SElement object = new SElement(sWord, sDesc, sX, sY, false);
          storage.pObj.m_list.add(object);
          eDn = NextSiblingElement(eDn, "dn");
        }
      }
      else
      {
        return false;//unknown type
      }

      PuzzleView.storage = storage;// this is the last code to run when data is ready, its the flag to update the visibility
      return true;
    }
    catch(SAXException e)
    {
      logger.error("parsing error", e);
      e.printStackTrace();
    }
    catch(IOException e)
    {
      logger.error("parsing error", e);
      e.printStackTrace();
    }
    catch(ParserConfigurationException e)
    {
      logger.error("parsing error", e);
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Static wrapper over XmlHelpers; the while loops above stop when it yields null.
   */
  public static Element FirstChildElement(Element element, String tagName)
  {
    return XmlHelpers.FirstChildElement(element, tagName);
  }

  /**
   * Same delegation for the next sibling with the given tag name; a null result ends each loop.
   */
  public static Element NextSiblingElement(Element element, String tagName)
  {
    return XmlHelpers.NextSiblingElement(element, tagName);
  }
}
