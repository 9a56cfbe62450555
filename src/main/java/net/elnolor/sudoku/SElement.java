/*
 * Stores one puzzle entry: either a sudoku block's digit and visibility strings, or a crossword
 * word with its clue, start cell and direction.
 */
package net.elnolor.sudoku;

public class SElement {
	int x = 0;			// position on the board
	int y = 0;
	int number= 0;
	int row = 0;
	public String sSudoku;
	public String sVisible; // 0 or 1 vector value

	public String sWord; // the actual word
	public String sDesc; // the description of the word
	boolean across;
	public SElement(String _sSudoku, String _sVisible)
	{
		sSudoku      = _sSudoku;
		sVisible 	= _sVisible;
	}

	public SElement(String _sWord, String _sDesc, String _sX, String _sY, boolean _across) {
		sWord 	= _sWord;
		sDesc  	= _sDesc;
		// Positions arrive one-based and are stored zero-based, so "1","1" becomes (0,0).
		x 	  	= Integer.valueOf(_sX).intValue() - 1;
		y 	  	= Integer.valueOf(_sY).intValue() - 1;
		across	= _across;
	}

	/**
	 * Orders by row y and then column x, returning -1, 0 or 1.
	 */
	public int compare(SElement rhs){
		int result;
		if (y == rhs.y)
		{
			if (x == rhs.x) result = 0;
			else if (x < rhs.x) result = -1;
			else result = 1;
		}
		else
		{
			if (y < rhs.y) result = -1;
			else result = 1;
		}
		return result;
	}
}
