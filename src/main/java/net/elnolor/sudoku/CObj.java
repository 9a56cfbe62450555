/*
 * Holds one parsed puzzle, either a sudoku or a crossword, as a list of SElement, and answers
 * per-cell queries for the board. For a sudoku, the list has one element per 3x3 block, ordered
 * left to right and then top to bottom, each with nine digits and a nine-character visibility mask
 * in row-major order inside the block. For a crossword, each element is a word with a zero-based
 * start, a direction and a clue, and cell queries scan every word. setNumber and getElementListFor
 * assign the numbers and table rows that the other lookups rely on.
 */
package net.elnolor.sudoku;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CObj {

	private static final Logger logger = LoggerFactory.getLogger("CObj");

	// type of puzzle
	xmlparser.puzzleType puzzleType;

	public boolean IsVisible(int x, int y) {

		if (puzzleType == xmlparser.puzzleType.eSudoku) {
		    // Gives the block index and the index within the block; for example, x=4, y=5 gives
		    // block 1+3*1=4 and digit 3*(5%3)+4%3=7.
		    int index_cell = (x / 3) + 3 * (y / 3);
			String sVisible = m_list.get(index_cell).sVisible;

			int index_digit =(y * 3 + x
			                          - (x / 3 * 3)
			                          - (y / 3 * 3 * 3));

			boolean bIsvisible = false;
            // Only '1' shows the cell; any other character hides it.
            if(sVisible.charAt(index_digit) == '1')
            	bIsvisible = true;
			return bIsvisible;
		}

		// a cell covered by any word is not visible
		for (SElement pE : m_list) {
			int sz = pE.sWord.length();
			if (pE.across) {
				if (x < pE.x || x >= pE.x + sz || y != pE.y)
					continue;
			}
			else {
				if (y < pE.y || y >= pE.y + sz || x != pE.x)
					continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns the number of a word that starts at the cell, or "" if none does.
	 */
	public String getNumber(int x, int y) {
		for (SElement pE : m_list) {
			if (pE.x == x && pE.y == y)
				return String.valueOf(pE.number);
		}
		return "";
	}

    List<SElement> m_list = new ArrayList<SElement>();
	String title = null;
	int cDim;


	/**
	 * Sorts words by start row and then column, and numbers each start cell from 1; the next word
	 * sharing that start gets the same number. For example, across and down words both at (0,0)
	 * get 1, and a word at (3,0) gets 2. Elements that already hold a nonzero number are skipped.
	 */
	public void setNumber() {
		Collections.sort(m_list,new Comparator<SElement>() {
			@Override
			public int compare(SElement lhs, SElement rhs) {
				return lhs.compare(rhs);
			}
		});
		int val = 1;
		int sz = m_list.size();
		for (int i = 0; i < sz; i++) {
			SElement pi = m_list.get(i);
			if (pi.number != 0)
				continue;
			pi.number = val++;
			m_list.set(i, pi);
			for (int j = i + 1; j < sz; j++) {
				SElement pj = m_list.get(j);
				if (pi.x == pj.x && pi.y == pj.y) {
					pj.number = pi.number;
					m_list.set(j, pj);
					break;
				}
			}
		}

	}

	public class Range {
		int x = 0;
		int y = 0;
		int length = 0;
	}
	
	/**
	 * Slot 0 gets an across word covering the cell and slot 1 a down word; a slot stays null when
	 * no word covers the cell, and the later word in the list wins when several do.
	 */
	public SElement [] getElement(int x, int y) {
			logger.debug("getElement >>");
			SElement[] pNew = new SElement[2];

			for (SElement pE : m_list) {
				int sz = pE.sWord.length();
				if (pE.across) {
					if (x >= pE.x && x < pE.x + sz && y == pE.y)
						pNew[0] = pE;
				}
				else {
					if (y >= pE.y && y < pE.y + sz && x == pE.x)
						pNew[1] = pE;
				}
			}
			return pNew;
		}

	/**
	 * Relies on the row values set by getElementListFor for the same direction; returns null when
	 * no element matches.
	 */
	public SElement getSelectionElementFromTableRow(int rowIndex, boolean bAcross) {
		for (SElement element : m_list) {
			// we search only table row with matching selection element
			if (element.across ^ bAcross) continue;
			if (element.row == rowIndex) {
				return element;
			}
		}
		return null;
	}

	public List<SElement> getElementListFor(boolean bAcross) {
		// filter list to display only table row for selection element with matching direction
		List<SElement> list = new ArrayList<SElement>();
		int i = 0;
		for (SElement pE : m_list) {
			if (pE.across ^ bAcross) continue;
			list.add(pE);
			// The row is the element's position in the returned list and is overwritten on each
			// call.
			pE.row = i++;
		}
		return list;
	}
	
	
	public char getCrosswordChar(int x, int y) {
		
			logger.debug("getCrosswordChar >>");
			for (SElement pE : m_list) {
				int sz = pE.sWord.length();
				if (pE.across) {
					if (x < pE.x || x >= pE.x + sz || y != pE.y) continue;
					return pE.sWord.charAt(x - pE.x);
				}
				else {
				if (y < pE.y || y >= pE.y + sz || x != pE.x) continue;
					return pE.sWord.charAt(y - pE.y);
				}
			}
			// Char 0 marks a cell that no word covers.
			return (char) 0;
		}


    /**
     * Uses the same block and in-block indexing as IsVisible and returns the character as stored.
     */
    public char getSudokuDigit(int x, int y){

           int index = (x / 3) + 3 * (y / 3);
           SElement pE = m_list.get(index);
           String s=pE.sSudoku;
           int sudoku_index = (y * 3 + x
                               - (x / 3 * 3)
                               - (y / 3 * 3 * 3));

            String ch = s.substring(sudoku_index,sudoku_index+1);

            return ch.charAt(0) ;

        }

	public final int getSizeDirection(boolean bAcross) {
		int number = 0;
		for (SElement pE : m_list) {
			if (pE.across ^ bAcross) continue;
			number++;
		}
		return number;
	}

	/**
	 * Sudoku boards are always 9 wide; crosswords use cDim.
	 */
	public final int getPuzzleSize() {
		if (puzzleType == xmlparser.puzzleType.eSudoku)
			return 9;
		return cDim;
	}

}
