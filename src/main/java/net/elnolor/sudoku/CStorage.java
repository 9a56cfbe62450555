/*
 * Holds a board's model and per-cell arrays, and rebuilds the user's entered characters from the
 * save file that ActivitySudoku writes. getStorage never throws: a missing file, missing tag or
 * bad number is logged, and the storage is returned with m_resolved as far as it got.
 */
package net.elnolor.sudoku;

import java.io.File;
import java.io.FileReader;

import net.elnolor.utils.S;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CStorage {
	private static Logger logger = LoggerFactory.getLogger(S.log.sudoku);

	CObj pObj = new CObj();
    
	final CObj getObj() {
		return pObj;
	}
	// arrays of data and controls for a puzzle
	char[][]   m_resolved		= null;		// current letter the user has placed on the board
	boolean[][] m_wrong			= null;		// true, flag the tile red if user has a wrong letter

	//+Sudoku support
	boolean[][] m_selected		= null;		// if selected
    boolean[][] m_wrongDigitInCellLine      = null;     //only for sudoku not null if wrong digit in row column or cell
	//-Sudoku support

    CStorage(){
    }


    /**
     * Expects "<sz>N</sz><resolved>...</resolved>" with N*N characters after <resolved>; for
     * example, N=9 needs 81.
     */
    static CStorage getStorage()
     {
        CStorage storage = new CStorage();
        String sRestore = ActivitySudoku.getSaveFilePath();

        File fRestore = new File(sRestore);

        try {

            if ( !fRestore.exists()){ throw new Exception("no restore");}

            FileReader reader = new FileReader(fRestore);

            // The buffer is sized from the file's length, so the whole file is expected in a
            // single read.
            long len = fRestore.length();

            char[] buf = new char[(int) len];

            // Read in the characters
            reader.read(buf);

            reader.close();

            String str = new String(buf);
            String sValue;

            String beg = new String("<sz>");

            int tagB;
            int tagE;

            tagB = str.indexOf("<sz>");
            if( -1 == tagB ) { throw new Exception("sz not found"); }

            tagE = str.indexOf("</sz>");
            if(-1 == tagE ) { throw new Exception("sz not found"); }

            sValue = str.substring(tagB + beg.length(), tagE);

            if ( 0 == sValue.length())
            {
                throw new Exception("sValue isEmpty");
            }

            int sz = Integer.parseInt(sValue);
            // A size of 0 is rejected; a non-numeric size throws from parseInt and is caught
            // below.
            if (0 == sz) { throw new Exception("invalid value"); }


            beg = new String("<resolved>");

            tagB = str.indexOf("<resolved>");
            if( -1 == tagB ) { throw new Exception("resolved not found"); }

            tagE = str.indexOf("</resolved>");
            if(-1 == tagE ) { throw new Exception("resolved not found"); }

            sValue = str.substring(tagB + beg.length(), tagE);

            if ( 0 == sValue.length())
            {
                throw new Exception("sValue isEmpty");
            }


            storage.m_resolved     = new char [ sz ][ sz ];

            int l = 0;

            // Fills x in the outer loop and y inner, the order onSaveMenu writes; too few
            // characters throw and leave the remaining cells as char 0.
            for (int x = 0; x < sz; x++)
            for (int y = 0; y < sz; y++)
            {
                 storage.m_resolved[x][y] = sValue.charAt(l++);
            }


        } catch (Exception e) {

            logger.error( "loading error", e);
        }

        return storage;
     }


}
