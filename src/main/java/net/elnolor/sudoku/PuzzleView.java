/*
 * Shows one puzzle, either a 9x9 number grid or a crossword grid, together with an on-screen
 * keypad, inside the activity's RelativeLayout. The constructor creates the shared paints and the
 * storage arrays, attaches itself to the layout, and builds a SudokuView or a CrossWordView based
 * on storage.pObj.puzzleType. SizeChanged then works out the grid size and position and lays out
 * that view's keypad and clue tables. Both inner views share the outer selection (selX, selY,
 * selRect) and the static storage arrays. A tap on the grid goes through select(), and keypad
 * presses write characters into storage.m_resolved at the selected cell. verifypuzzle and
 * clearpuzzle reset that state for whichever inner view exists.
 */
package net.elnolor.sudoku;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.elnolor.ui.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The outer view has no onDraw of its own here. It holds the geometry, the selection and the check
 * and clear logic, and the two inner views use all of these.
 */
public class PuzzleView extends View
{
  private Logger logger = LoggerFactory.getLogger( "dmiv.MainView" );
  /**
   * Crossword heading that CrossWordView.init creates and initTables stretches to the full width;
   * it stays null for a number puzzle.
   */
  TextView title = null;
  /**
   * Display size with the action bar height already subtracted, set by SizeChanged. The crossword
   * keypad uses it as the limit while being dragged, and again when it is rebuilt after a language
   * switch.
   */
  int     displeyW=0,displeyH=0;

  private static final String VIEW_STATE = "viewState";
  private static final String SELX = "selX";
  private static final String SELY = "selY";
  /**
   * Pixel gap used in almost every layout sum below: grid inset, keypad spacing and list spacing.
   */
  private static final int    margin = 20;
  /**
   * Assigned to this view by setId at the end of the constructor.
   */
  private static final int    ID = 20;

  /**
   * Selects which letter string and which row layout the crossword keyboard uses; the language key
   * toggles between the two values.
   */
  static final int keyBoardTypeEng = 0;
  static final int keyBoardTypeRus = 1;

  /**
   * Button ids for the sudoku keypad's action keys, kept apart from the digit keys whose ids run
   * 0x31..0x39.
   */
  static final int mButtonSudokuClearID = 98;
  static final int mButtonSudokuNoteID = 99;
  static final int mButtonSudokuSolveRestartID = 100;

  static final int  uiColorCommon = Color.WHITE;
  static final int  uiColorEditField = Color.YELLOW;
  /**
   * Background of cells that verifypuzzle found mismatching.
   */
  static final int  uiColorWrong = 0xffe6aaaa;
  /**
   * Fill for the cells of the chosen crossword word and for its clue row in the table.
   */
  static final int  uiColorSelectedField = 0xffffffb4;
  static final int  uiColorBorder = 0xffa1a1a1;
  static final int  uiColorBorderSudoku = 0xff818181;
  static final int  uiColorBorderSudokuBold = Color.BLACK;


  /**
   * Paints are static and created only when still null in the constructor. Every instance
   * therefore shares them, including the text sizes that SizeChanged sets.
   */
  private static Paint background = null;
  private static Paint border = null;
  private static Paint wrongCellTextPaint = null;
  private static Paint edited = null;
  private static Paint foreground = null;
  private static Paint numberforeground = null;
  private static Paint wrongPaint = null;
  private static Paint selectedPaint = null;
  /**
   * Holds the entered characters and the flag grids, indexed [column][row]. The constructor reads
   * it right away, so it has to be assigned before a PuzzleView is built.
   */
  static CStorage storage = null;
  private static Paint borderSudoku = null;
  private static Paint borderSudokuBold = null;

  /**
   * szpuzzle is the side of the square grid in pixels, and szTile is szpuzzle divided by the cell
   * count; both are set in SizeChanged.
   */
  private float           szpuzzle = 0, szTile = 0;
  /**
   * Column and row of the cell being edited, or -1 when nothing is selected. Every keypad write
   * checks for -1 before it indexes m_resolved.
   */
  private int             selX = -1, selY = -1;
  /**
   * Top-left of the grid area within the main layout, used to place the field, the keypad and the
   * clue lists.
   */
  private float           startX=0, startY=0;
  /**
   * Pixel rectangle of the selected cell in grid coordinates, refilled by getRect and painted with
   * the edit colour.
   */
  private final Rect      selRect = new Rect();

  /**
   * Height of the most recently decoded clue-list header image, used to place each header directly
   * above its list.
   */
  private static int titleHeight = 0;

  /**
   * Crossword keyboard size. It is static and only computed while either value is still 0, so once
   * set it is kept for later instances.
   */
  private static int  wKeyBoard = 0;
  private static int hKeyBoard = 0;
  /**
   * Saved keyboard corner: index 0 for portrait, 1 for landscape. A value of (0,0) means nothing
   * was saved, and the default position is used.
   */
  private static PointF[] keyBoardPos = null;
  private static int keyBoardType = 0;

  private Button[] mButtonSudoku = null;
  private ImageButton mButtonSudokuClear = null;
  private ImageButton mButtonSudokuSolveRestart = null;
  private Button mButtonSudokuNote = null;

  /**
   * Each letter button takes the letter's char code as its view id, so a tap stores (char)id
   * directly. The strings hold 26 and 32 letters, which match the button loops and row splits in
   * initKeyBoard.
   */
  final String keyPadLettersEng = "qwertyuiopasdfghjklzxcvbnm";
  final String keyPadLettersRus = "йцукенгшщзхъфывапролджэячсмитьбю";

  private Button[] bns = null;
  private ImageButton bnBackspace = null;
  private ImageButton bnCheck = null;
  private ImageButton bnClear = null;
  private ImageButton bnLang = null;
  private ImageButton bnDrag = null;

  /**
   * Both layouts are found by resource id in the hosting activity and shared by whichever inner
   * view is built.
   */
  private RelativeLayout puzzleFieldLayout = null;
  private RelativeLayout keyPadLayout = null;

  /**
   * Event time of the last ACTION_DOWN on the crossword keypad, reset to 0 on ACTION_UP. It tells
   * a tap apart from a drag.
   */
  long timeClick = 0;

  /**
   * Parts of one clue list: the header image, the scroll container and the table of clue rows.
   */
  class STable
  {
    ImageView titleView = null;
    ScrollView scrlView = null;
    TableLayout table;

    STable( Context context )
    {
      titleView = new ImageView( context );
      scrlView = new ScrollView( context );
      table = new TableLayout( context );
    }
  };

  /**
   * Draws the 9x9 grid with givens, entries, conflicts and pencil notes, and runs the numeric
   * keypad beside or below it.
   */
  class SudokuView extends View
  {
    String sLogID = "dmiv.SudokuView";
    /**
     * True means the digit keys write answers; false means they toggle pencil notes in the
     * selected cell.
     */
    boolean bHintOff = true;

    /**
     * Pencil marks for one cell. Flag k stands for digit k+1.
     */
    class Notes
    {
      boolean[] mNotes = new boolean[9];
      public Notes()
      {
        for(int i= 0; i< 9; i++)
        {
          mNotes[i] = false;
        }
      }
    }

    public SudokuView(Context context)
    {
      super( context );
      // Without this, a plain View skips onDraw and the grid would never be painted.
      setWillNotDraw( false );
    }

    /**
     * Toggles one pencil mark in the selected cell. The caller must have checked that selX and
     * selY are not -1. For example, key '5' (0x35) gives d = 4, and DrawNotes later places that
     * mark in the middle of the cell's 3x3 layout.
     */
    public void setNote( char c )
    {
      // digit keys carry the character code of '1'..'9'
      int d = c - 0x31;

      if( m_noteCell[selX][selY].mNotes[d] )
      {
        m_noteCell[selX][selY].mNotes[d] = false;
      }
      else
      {
        m_noteCell[selX][selY].mNotes[d] = true;
      }
    }

    /**
     * Clears the marks of the selected cell only; used when that cell is erased.
     */
    public void clearNote()
    {
      for( int k = 0; k < 9 ; k++ )
      {
        m_noteCell[selX][selY].mNotes[k] = false;
      }
    }

    /**
     * Clears the marks of all 81 cells; used by Solve and Restart.
     */
    public void clearNotes()
    {
      for( int i = 0; i < 9; i++)
      {
        for( int j = 0; j < 9; j++ )
        {
          for( int k = 0; k < 9 ; k++ )
          {
            m_noteCell[i][j].mNotes[k] = false;
          }
        }
      }
    }

    /**
     * Flips between note mode and answer mode. The Note key's text turns red while notes are on,
     * so the user can see which mode is active.
     */
    public void NoteSwitch()
    {
      if( bHintOff )
      {
        bHintOff = false;
        mButtonSudokuNote.setTextColor( Color.RED );
      }
      else
      {
        bHintOff = true;
        mButtonSudokuNote.setTextColor( Color.WHITE );
      }
    }

    /**
     * Draws each mark in a 3x3 layout inside its cell, using column k%3 and row k/3, spaced
     * szTile/3 apart. For example, with szTile = 90, mark 6 (k = 5) sits at x offset 9 + 2*30 = 69
     * and in the middle row.
     */
    public void DrawNotes( Canvas canvas )
    {
      Paint.FontMetrics fmNumber = numberforeground.getFontMetrics();

      float x0 = szTile / 10;
      // ascent is negative, so subtracting (ascent + descent) moves the baseline down by roughly
      // one text height. Digits then start below the cell's top edge instead of above it.
      float y0 = szTile / 10 - ( fmNumber.ascent + fmNumber.descent );

      float delt = szTile / 3;

      for( int i = 0; i < 9; i++)
      {
        for( int j = 0; j < 9; j++ )
        {
          for( int k = 0; k < 9 ; k++ )
          {
            if( m_noteCell[i][j].mNotes[k] )
            {
              int x = k % 3;
              int y = k / 3;
              canvas.drawText( String.valueOf( k + 1 ), i * szTile + x0 + x * delt, j * szTile + y0 + y * delt, numberforeground );
            }
          }
        }
      }
    }

    /**
     * Grey keypad background with alpha 200, so the grid shows faintly through it.
     */
    int  mColorKeyBourd = Color.argb( 200, 117, 117, 117 );

    /**
     * Kept in a field so each dialog button's listener can dismiss the dialog it belongs to.
     */
    AlertDialog alert = null;

    /**
     * Allocated in init; every note method indexes it without a null check.
     */
    Notes[][] m_noteCell = null;

    /**
     * Numeric keypad handler. ACTION_DOWN shows the pressed image and performs the key's action;
     * ACTION_UP puts back that button's normal image. It returns true so the button receives no
     * further default handling for these events.
     */
    private OnTouchListener fTouchKeyPad = new OnTouchListener()
    {
      @Override
      public boolean onTouch( View v, MotionEvent event )
      {
        int w = v.getWidth();
        int h = v.getHeight();

        int id = v.getId();

        logger.debug( "onTouchEvent" );

        switch( event.getAction() )
        {
          case MotionEvent.ACTION_DOWN:
          {
            InputStream  in;
            Bitmap  b;
            Drawable d;

            try
            {
              in = getContext().getResources().openRawResource( R.raw.btn_bkground_dn );
              b = BitmapFactory.decodeStream( in );
              // The image is scaled to the button's current size, so it fits whatever size
              // initKeyBoard gave the button.
              b = Bitmap.createScaledBitmap( b, w, h, false );
              d = new BitmapDrawable( getResources(), b );
              in.close();
              v.setBackgroundDrawable( d );

              switch( id )
              {
                case mButtonSudokuClearID:
                  if( -1 != selX && -1 != selY )
                  {
                    // Zero is the empty-cell value that onDraw skips. CheckSame runs afterwards
                    // because removing a digit can end a conflict elsewhere.
                    storage.m_resolved[selX][selY] = 0;
                    clearNote();
                    CheckSame();
                    // Inside SudokuView this field is the view itself, since the constructor
                    // assigns it before init runs.
                    if( sudokuView != null )
                      sudokuView.invalidate();
                  }
                  break;

                case mButtonSudokuNoteID:
                {
                  NoteSwitch();
                }
                break;

                case mButtonSudokuSolveRestartID:
                  // Solve is the neutral button, Restart the positive one and Cancel the negative
                  // one. Each listener dismisses the dialog through the alert field.
                  AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
                  builder.setMessage( "Do you want to Solve or Restart the puzzle?" );
                  builder.setNeutralButton( "Solve", new DialogInterface.OnClickListener()
                  {
                    public void onClick( DialogInterface dialog, int id )
                    {
                      // Notes are cleared first. verifypuzzle then writes the correct digit into
                      // every hidden cell and marks those that were wrong.
                      clearNotes();
                      verifypuzzle();
                      alert.dismiss();
                    }
                  } );
                  builder.setPositiveButton( "Restart", new DialogInterface.OnClickListener()
                  {
                    public void onClick( DialogInterface dialog, int id )
                    {
                      // Clears the entries in hidden cells and then all pencil marks.
                      clearpuzzle();
                      clearNotes();
                      alert.dismiss();
                    }
                  } );
                  builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener()
                  {
                    public void onClick( DialogInterface dialog, int id )
                    {
                      alert.dismiss();
                    }
                  } );

                  alert = builder.create();
                  alert.show();
                  break;

                default:
                  if( -1 != selX && -1 != selY )
                  {
                    // The view id is the digit's char code, '1'..'9', assigned in init.
                    char c = (char)id;

                    if( !bHintOff )
                    {
                      setNote( c );
                      invalidate();
                    }
                    else
                    {
                      // Pressing the digit already in the cell clears it. For example, a cell
                      // holding '7' becomes empty on a second tap of 7.
                      if( storage.m_resolved[selX][selY] == c )
                        storage.m_resolved[selX][selY] = 0;
                      else
                        storage.m_resolved[selX][selY] = c;

                      // Conflict flags are recomputed on every change, so red digits always match
                      // the current grid.
                      CheckSame();
                      invalidate();
                    }
                  }
                  break;
              }
            }
            catch (Exception e)
            {
              logger.debug( "onTouchEvent", e );
            }
          }
          break;

          case MotionEvent.ACTION_UP:
          {
            InputStream in;
            Bitmap  b;
            Drawable d;

            try
            {
              // Clear and Solve/Restart have their own images; every other key returns to the
              // plain background.
              switch( id )
              {
                case mButtonSudokuClearID:
                  in = getContext().getResources().openRawResource( R.raw.btn_clear );
                  break;

                case mButtonSudokuSolveRestartID:
                  in = getContext().getResources().openRawResource( R.raw.btn_restart );
                  break;

                default:
                  in = getContext().getResources().openRawResource( R.raw.btn_bkground );
                  break;
              }
              b = BitmapFactory.decodeStream( in );
              b = Bitmap.createScaledBitmap( b, w, h, false );
              d = new BitmapDrawable( getResources(), b );
              in.close();
              v.setBackgroundDrawable( d );
            }
            catch (Exception ex)
            {
              logger.debug( "onTouchEvent", ex );
            }
          }
          break;
        }

        return true;
      }
    };

    /**
     * Builds the notes, attaches the grid to the field layout, creates nine digit keys and three
     * action keys, then copies the given digits into m_resolved. Layout is left to initKeyBoard,
     * which SizeChanged calls later.
     */
    void init( Context context ) throws IOException
    {
      logger.debug( "init" );

      m_noteCell = new Notes[9][9];

      for(int i= 0; i< 9; i++)
        for(int j= 0; j< 9; j++)
          m_noteCell[i][j] = new Notes();

      puzzleFieldLayout = (RelativeLayout)((ActivitySudoku)context).findViewById(R.id.puzzleFieldLayoutID);
      puzzleFieldLayout.addView( sudokuView );
      // Raises the grid above the other children of its parent layout.
      puzzleFieldLayout.bringToFront();

      keyPadLayout = (RelativeLayout)((ActivitySudoku)context).findViewById(R.id.keyPadLayoutID);
      keyPadLayout.setBackgroundColor( mColorKeyBourd );

      mButtonSudoku = new Button[9];

      for( int i = 0; i < 9; i++)
      {
        mButtonSudoku[i] = new Button( context );
        mButtonSudoku[i].setOnTouchListener( fTouchKeyPad );
        // The id i + 0x31 is the char code of '1'..'9'. The keypad's default branch casts it
        // straight back to a char.
        mButtonSudoku[i].setId( i+0x31 );
        String s = String.valueOf( i + 1 );
        mButtonSudoku[i].setText( s );
        mButtonSudoku[i].setTextColor( 0xFFFFFFFF );
        // Top and bottom padding is removed so the digit still fits once initKeyBoard shrinks the
        // button to half its width in height.
        mButtonSudoku[i].setPadding( mButtonSudoku[i].getPaddingLeft(), 0, mButtonSudoku[i].getPaddingRight(), 0 );
      }

      mButtonSudokuClear = new ImageButton( context );
      mButtonSudokuClear.setOnTouchListener( fTouchKeyPad );
      mButtonSudokuClear.setId( mButtonSudokuClearID );

      mButtonSudokuSolveRestart = new ImageButton( context );
      mButtonSudokuSolveRestart.setOnTouchListener( fTouchKeyPad );
      mButtonSudokuSolveRestart.setId( mButtonSudokuSolveRestartID );

      mButtonSudokuNote = new Button( context );
      mButtonSudokuNote.setOnTouchListener( fTouchKeyPad );
      mButtonSudokuNote.setId( mButtonSudokuNoteID );
      mButtonSudokuNote.setText( "Note" );
      mButtonSudokuNote.setTextColor( 0xFFFFFFFF );
      mButtonSudokuNote.setPadding( mButtonSudokuNote.getPaddingLeft(), 0, mButtonSudokuNote.getPaddingRight(), 0 );

      // Only givens are written here, so CheckSame and onDraw treat them like entries. Hidden
      // cells keep whatever m_resolved already held, because storage is static.
      for( int i = 0; i < 9; i++ )
        for( int j = 0; j < 9; j++ )
        {
          if( storage.getObj().IsVisible( i, j ) )
            storage.m_resolved[i][j] = storage.getObj().getSudokuDigit( i, j );
        }

      if( m_noteCell == null )
        m_noteCell = new Notes[9][9];
    }

    /**
     * Lays out the keypad. In landscape it sits right of the grid as a 3-column block: digits in
     * three rows, then Clear, Solve/Restart and Note. In portrait it sits below the grid as one
     * row of nine keys, each a tile wide, over three double-width keys.
     */
    void initKeyBoard( int w, int h)
    {
      logger.debug( "initKeyBoard" );
      InputStream  in;
      Bitmap  b;
      Drawable d;

      // The views are re-added on every call. Their RelativeLayout params then exist for the casts
      // below, and a repeated call does not add duplicates.
      keyPadLayout.removeAllViews();

      for( int i = 0; i < 9; i++)
        keyPadLayout.addView( mButtonSudoku[i] );

      keyPadLayout.addView( mButtonSudokuClear );
      keyPadLayout.addView( mButtonSudokuSolveRestart );
      keyPadLayout.addView( mButtonSudokuNote );

      RelativeLayout.LayoutParams params;

      int szWButton, szHButton;

      params = (RelativeLayout.LayoutParams)keyPadLayout.getLayoutParams();
      logger.debug( "params before:" + String.valueOf( params.leftMargin ) + ";" + String.valueOf( params.topMargin ) + ";" + String.valueOf( params.width ) + ";" + String.valueOf( params.height ) );

      if( !isPortraitView( w, h ) )
      {
        // Landscape example: w = 1280, h = 720 gives szpuzzle = 680 and startX ≈ 86.7. That makes
        // leftMargin 786, width 394, szWButton (394 - 80) / 3 = 104, szHButton 52 and height 4*52
        // + 100 = 308.
        params.leftMargin = (int)( startX + szpuzzle + margin );
        params.topMargin = (int)startY;
        params.width = w - params.leftMargin - 5 * margin;

        szWButton = ( params.width - 4 * margin ) / 3;
        szHButton = szWButton / 2;

        params.height = 4 * szHButton + 5 * margin;
      }
      else
      {
        // Portrait keys are one tile wide, so the row of nine spans the grid width. They are half
        // as tall as they are wide.
        szWButton = (int)szTile;
        szHButton = szWButton / 2;

        params.leftMargin = (int)startX;
        params.topMargin = (int)( startY + szpuzzle ) + margin;
        params.width = (int)szpuzzle;
        params.height = 2 * szHButton + margin * 3;
      }

      logger.debug( "params after:" + String.valueOf( params.leftMargin ) + ";" + String.valueOf( params.topMargin ) + ";" + String.valueOf( params.width ) + ";" + String.valueOf( params.height ) );

      keyPadLayout.setLayoutParams( params );

      try
      {
        in = getContext().getResources().openRawResource( R.raw.btn_bkground );
        b = BitmapFactory.decodeStream( in );
        b = Bitmap.createScaledBitmap( b, szWButton, szHButton, false );
        d = new BitmapDrawable( getResources(), b );
        in.close();

        if( !isPortraitView( w, h ) )
        {
          for( int i = 0; i < 9; i++)
          {
            // Digit i goes to row i/3 and column i%3. For example, digit 5 (i = 4) lands in the
            // middle of the 3x3 block.
            int j = i / 3;
            int k = i % 3;

            params = (RelativeLayout.LayoutParams)mButtonSudoku[i].getLayoutParams();

            params.leftMargin = k * szWButton + k * margin + margin;
            params.topMargin = j * szHButton + j * margin + margin;
            params.width = szWButton;
            params.height = szHButton;
            mButtonSudoku[i].setLayoutParams( params );
            mButtonSudoku[i].setBackgroundDrawable( d );
            mButtonSudoku[i].setTextSize( TypedValue.COMPLEX_UNIT_PX, szHButton / 2 );
          }

          params = (RelativeLayout.LayoutParams)mButtonSudokuClear.getLayoutParams();
          params.leftMargin = margin + 0 * szWButton + 0 * margin;
          // The three action keys share a fourth row below the digit rows.
          params.topMargin = margin + 3 * szHButton + 3 * margin;
          params.width = szWButton;
          params.height = szHButton;
          mButtonSudokuClear.setLayoutParams( params );

          in = getContext().getResources().openRawResource( R.raw.btn_clear );
          b = BitmapFactory.decodeStream( in );
          b = Bitmap.createScaledBitmap( b, szWButton, szHButton, false );
          d = new BitmapDrawable( getResources(), b );
          in.close();
          mButtonSudokuClear.setBackgroundDrawable( d );

          params = (RelativeLayout.LayoutParams)mButtonSudokuSolveRestart.getLayoutParams();
          params.leftMargin = margin + 1 * szWButton + 1 * margin;
          params.topMargin = margin + 3 * szHButton + 3 * margin;
          params.width = szWButton;
          params.height = szHButton;
          mButtonSudokuSolveRestart.setLayoutParams( params );

          in = getContext().getResources().openRawResource( R.raw.btn_restart );
          b = BitmapFactory.decodeStream( in );
          b = Bitmap.createScaledBitmap( b, szWButton, szHButton, false );
          d = new BitmapDrawable( getResources(), b );
          in.close();
          mButtonSudokuSolveRestart.setBackgroundDrawable( d );

          params = (RelativeLayout.LayoutParams)mButtonSudokuNote.getLayoutParams();
          params.leftMargin = margin + 2 * szWButton + 2 * margin;
          params.topMargin = margin + 3 * szHButton + 3 * margin;
          params.width = szWButton;
          params.height = szHButton;
          mButtonSudokuNote.setLayoutParams( params );

          in = getContext().getResources().openRawResource( R.raw.btn_bkground );
          b = BitmapFactory.decodeStream( in );
          b = Bitmap.createScaledBitmap( b, szWButton, szHButton, false );
          d = new BitmapDrawable( getResources(), b );
          mButtonSudokuNote.setBackgroundDrawable( d );
          mButtonSudokuNote.setTextSize( TypedValue.COMPLEX_UNIT_PX, szHButton / 2 );
          in.close();
        }
        else
        {
          for( int i = 0; i < 9; i++)
          {
            params = (RelativeLayout.LayoutParams)mButtonSudoku[i].getLayoutParams();
            // Keys are laid out left to right with a 1-pixel gap for each index.
            params.leftMargin = i * szWButton + i;
            params.topMargin = 0 + margin;
            params.width = szWButton;
            params.height = szHButton;
            mButtonSudoku[i].setLayoutParams( params );
            mButtonSudoku[i].setBackgroundDrawable( d );
            mButtonSudoku[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, szHButton/2);
          }

          // The three action keys are twice as wide as a digit key.
          szWButton *= 2;

          params = (RelativeLayout.LayoutParams)mButtonSudokuClear.getLayoutParams();
          // The action keys are centred on the 1/4, 2/4 and 3/4 points of the grid width. For
          // example, szpuzzle = 680 and key width 150 give w4 = 170 and left edges 95, 265 and
          // 435.
          int w4 = (int)szpuzzle / 4;

          params.leftMargin = w4 - szWButton / 2;
          params.topMargin = szHButton + margin + margin;
          params.width = szWButton;
          params.height = szHButton;
          mButtonSudokuClear.setLayoutParams( params );

          in = getContext().getResources().openRawResource( R.raw.btn_clear );
          b = BitmapFactory.decodeStream( in );
          b = Bitmap.createScaledBitmap( b, szWButton, szHButton, false );
          d = new BitmapDrawable( getResources(), b );
          mButtonSudokuClear.setBackgroundDrawable( d );
          in.close();

          params = (RelativeLayout.LayoutParams)mButtonSudokuSolveRestart.getLayoutParams();
          params.leftMargin = 2 * w4 - szWButton/2;
          params.topMargin = szHButton + margin + margin;
          params.width = szWButton;
          params.height = szHButton;
          mButtonSudokuSolveRestart.setLayoutParams( params );

          in = getContext().getResources().openRawResource( R.raw.btn_restart );
          b = BitmapFactory.decodeStream( in );
          b = Bitmap.createScaledBitmap( b, szWButton, szHButton, false );
          d = new BitmapDrawable( getResources(), b );
          mButtonSudokuSolveRestart.setBackgroundDrawable( d );
          in.close();

          params = (RelativeLayout.LayoutParams)mButtonSudokuNote.getLayoutParams();
          params.leftMargin = 3 * w4 - szWButton/2;
          params.topMargin = szHButton + margin + margin;
          params.width = szWButton;
          params.height = szHButton;
          mButtonSudokuNote.setLayoutParams( params );

          in = getContext().getResources().openRawResource( R.raw.btn_bkground );
          b = BitmapFactory.decodeStream( in );
          b = Bitmap.createScaledBitmap( b, szWButton, szHButton, false );
          d = new BitmapDrawable( getResources(), b );
          mButtonSudokuNote.setBackgroundDrawable( d );
          mButtonSudokuNote.setTextSize( TypedValue.COMPLEX_UNIT_PX, szHButton / 2 );
          in.close();
        }
      }
      catch( IOException ex )
      {
        ex.printStackTrace();
      }
    }

    /**
     * Rebuilds m_wrongDigitInCellLine. A non-empty cell is flagged when another cell in its row,
     * column or 3x3 box holds the same character, and both cells of each pair get the flag.
     * bChecked skips cells that are already flagged as a partner. This loses nothing: a flag only
     * ever turns on, and each pair is found from whichever end is scanned first.
     */
    public void CheckSame()
    {
      boolean[][] bChecked = new boolean[9][9];

      for( int x = 0; x < 9 ; x++ )
      {
        for( int y = 0; y < 9 ; y++ )
        {
          // Every flag is cleared first, so a conflict that has gone away loses its red colour.
          storage.m_wrongDigitInCellLine[x][y] = false;
          bChecked[x][y] = false;
        }
      }
      for( int x = 0; x < 9 ; x++ )
      {
        for( int y = 0; y < 9 ; y++ )
        {
          if( !bChecked[x][y] )
          {
            bChecked[x][y] = true;
            // Empty cells (value 0) never conflict, even though many cells share that value.
            if( 0 == storage.m_resolved[x][y] )
              continue;
            // Varying the first index at a fixed y walks one horizontal line of the grid, since
            // the first index is the column.
            for( int xx = 0; xx < 9; xx++ )
            {
              if( xx != x )
                if( storage.m_resolved[xx][y] == storage.m_resolved[x][y] )
                {
                  storage.m_wrongDigitInCellLine[x][y] = true;
                  storage.m_wrongDigitInCellLine[xx][y] = true;
                  bChecked[xx][y] = true;
                }
            }
            for( int yy = 0; yy < 9; yy++ )
            {
              if( yy != y )
                if( storage.m_resolved[x][yy] == storage.m_resolved[x][y] )
                {
                  storage.m_wrongDigitInCellLine[x][y] = true;
                  storage.m_wrongDigitInCellLine[x][yy] = true;
                  bChecked[x][yy] = true;
                }
            }
            // Box corners come from integer division. For example, cell (4,7) gives a box spanning
            // columns 3..5 and rows 6..8.
            int x3 = x / 3;
            int y3 = y / 3;

            for( int xx = x3 * 3; xx < x3*3 + 3; xx++ )
            {
              for( int yy = y3 * 3; yy < y3*3 + 3; yy++ )
              {
                // Cells in the box on the same row or column were already compared by the two
                // loops above.
                if( yy != y )
                  if( xx != x )
                  if( storage.m_resolved[xx][yy] == storage.m_resolved[x][y] )
                  {
                    storage.m_wrongDigitInCellLine[x][y] = true;
                    storage.m_wrongDigitInCellLine[xx][yy] = true;
                    bChecked[xx][yy] = true;
                  }
              }
            }
          }
        }
      }
    }

    /**
     * Paints cell backgrounds with this priority: givens in the border grey, then cells
     * verifypuzzle marked wrong, then crossword-selected cells (m_selected may be null here).
     * After that come the edit highlight, the digits, the grid lines and finally the notes on top.
     */
    @Override
    protected void onDraw( Canvas canvas )
    {
      super.onDraw( canvas );

      Paint.FontMetrics fm = foreground.getFontMetrics();

      float x = szTile / 2;
      // foreground centres text horizontally. Subtracting half of (ascent + descent) centres the
      // glyphs vertically about the tile middle.
      float y = szTile / 2 - ( fm.ascent + fm.descent ) / 2;

      for( int i = 0; i < 9; i++)
      {
        for( int j = 0; j < 9; j++)
        {
          if( storage.getObj().IsVisible( i, j ) )
            canvas.drawRect( i * szTile, j * szTile, (i + 1) * szTile, (j + 1) * szTile, border );
          else
          if( storage.m_wrong[i][j] )
            canvas.drawRect( i * szTile, j * szTile, (i + 1) * szTile, (j + 1) * szTile, wrongPaint );
          else if( (storage.m_selected != null) && storage.m_selected[i][j] )
            canvas.drawRect( i * szTile, j * szTile, (i + 1) * szTile, (j + 1) * szTile, selectedPaint );

          if( selX == i && selY == j )
            canvas.drawRect( selRect, edited );

          // Conflicting digits use the red text paint; others use black.
          if( 0x0 != storage.m_resolved[i][j] )
          {
            if( storage.m_wrongDigitInCellLine[i][j] )
              canvas.drawText( String.valueOf( storage.m_resolved[i][j] ), i * szTile + x, j * szTile + y, wrongCellTextPaint );
            else
              canvas.drawText( String.valueOf( storage.m_resolved[i][j] ), i * szTile + x, j * szTile + y, foreground );
          }
        }
      }

      // Each thin line is drawn twice, one pixel apart, so every cell edge is 2 pixels wide. Ten
      // lines give both outer borders.
      for(int i = 0;i < 10;i++)
      {
        canvas.drawLine( 0, i * szTile, szpuzzle, i * szTile, borderSudoku );
        canvas.drawLine( 0, 1 + i * szTile, szpuzzle, 1 + i * szTile, borderSudoku );
        canvas.drawLine( i * szTile, 0, i * szTile, szpuzzle, borderSudoku );
        canvas.drawLine( 1 + i * szTile, 0, i * szTile + 1, szpuzzle, borderSudoku );
      }
      // i = 0, 3, 6 and 9 add the 3-pixel black lines around the boxes.
      for(int i = 0;i < 10;i += 3)
      {
        canvas.drawLine( 0, i * szTile, szpuzzle, i * szTile, borderSudokuBold );
        canvas.drawLine( i * szTile, 0, i * szTile, szpuzzle, borderSudokuBold );
      }

      // Notes go last so no background fill covers them.
      DrawNotes( canvas );
    }

    /**
     * ACTION_DOWN has no break and falls into ACTION_MOVE's return true, so the press is consumed
     * and the rest of the gesture keeps arriving. Coordinates are local to this view, which
     * matches select's tile grid.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
      logger.debug( "onTouchEvent" );

      switch( event.getAction() )
      {
        case MotionEvent.ACTION_DOWN:
          float x = event.getX();
          float y = event.getY();
          select( x, y );

        case MotionEvent.ACTION_MOVE:
          return true;
        default:
          return super.onTouchEvent( event );
      }
    }
  }

  /**
   * Index 0 is the across list and index 1 the down list, as createTables builds them.
   */
  STable[] sTables = null;

  /**
   * Draws the crossword grid with clue numbers, keeps the chosen word highlighted in both the grid
   * and the clue tables, and runs a draggable letter keyboard.
   */
  class CrossWordView extends View
  {
    String sLogID = "dmiv.CrossWordView";
    /**
     * Raw screen point from the previous drag step, so each ACTION_MOVE shifts the keypad by the
     * finger's change in position.
     */
    PointF dragPoint = new PointF();

    public CrossWordView(Context context)
    {
      super( context );
      setWillNotDraw( false );
    }

    /**
     * Attaches the grid, adds the title, creates the selection grid if missing, and builds both
     * clue tables. The keypad layout gets the same touch listener as the keys, so dragging its
     * background moves it.
     */
    void init( Context context, RelativeLayout layout ) throws IOException
    {
      puzzleFieldLayout = (RelativeLayout)((ActivitySudoku)context).findViewById(R.id.puzzleFieldLayoutID);
      puzzleFieldLayout.addView( crossWordView );
      puzzleFieldLayout.bringToFront();

      storage.getObj().setNumber();

      title = new TextView( context );
      title.setText( storage.getObj().title );
      title.setGravity( Gravity.CENTER );

      layout.addView( title );

      int sz = storage.getObj().getPuzzleSize();

      // Allocated once and sized to the puzzle. The selection methods below index it without a
      // null check.
      if( storage.m_selected == null )
      {
        storage.m_selected = new boolean[sz][sz];
        for( int i=0; i< sz; i++)
          for( int j=0; j< sz; j++)
            storage.m_selected[i][j] = false;
      }

      if( selectedPaint == null )
      {
        selectedPaint = new Paint();
        selectedPaint.setColor( uiColorSelectedField );
      }

      createTables( context, layout );

      keyPadLayout = (RelativeLayout)((ActivitySudoku)context).findViewById(R.id.keyPadLayoutID);
      keyPadLayout.setBackgroundColor( Color.argb( 200, 0, 0, 0 ) );

      // Taps on the empty keypad area reach fTouchKeyPad with the layout's own id, which the
      // handler maps to 0.
      keyPadLayout.setOnTouchListener( fTouchKeyPad );

      keyPadLayout.bringToFront();
    }

    /**
     * Creates both clue lists, each with a header image and a table inside a scroll view. Each row
     * is clickable, with its id set to its position in the element list. The table id is 0 or 1,
     * which fRowClick reads to choose the direction.
     */
    public void createTables( Context context, RelativeLayout layout ) throws IOException
    {
      logger.debug( "createTables" );

      sTables = new STable[2];

      for( int nTable = 0; nTable < 2; nTable++ )
      {
        sTables[nTable] = new STable( context );

        InputStream in = context.getResources().openRawResource( (nTable == 0) ? R.raw.x_tbl_across : R.raw.x_tbl_down );
        Bitmap bitmap = BitmapFactory.decodeStream( in );

        sTables[nTable].titleView.setImageBitmap( bitmap );
        // Overwritten on each pass, so both headers are placed using the height of the second
        // image.
        titleHeight = bitmap.getHeight();
        in.close();

        layout.addView( sTables[nTable].titleView );
        sTables[nTable].table.setId( nTable );

        List<SElement> list = storage.getObj().getElementListFor( nTable == 0 );
        int sz = list.size();

        for( int i1 = 0; i1 < sz; i1++)
        {
          TableRow tRow = new TableRow( context );
          tRow.setClickable( true );

          tRow.setOnClickListener( fRowClick );
          tRow.setId( i1 );

          TextView textNumber = new TextView( context );

          textNumber.setTextColor( Color.BLACK );
          textNumber.setTextSize( 21.0f );
          textNumber.setText( String.valueOf( list.get( i1 ).number ) );
          textNumber.setGravity( Gravity.LEFT );

          // Weights 2 and 9 give the number column about 2/11 of the row width and the clue text
          // the rest.
          tRow.addView( textNumber, new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT, 2.0f ) );

          TextView text = new TextView( context );

          text.setSingleLine( false );
          text.setTextColor( Color.BLACK );
          text.setTextSize( 21.0f );
          text.setText( list.get( i1 ).sDesc );
          text.setTypeface( null, Typeface.BOLD );
          text.setGravity( Gravity.LEFT );

          tRow.addView( text, new TableRow.LayoutParams( 0, TableRow.LayoutParams.WRAP_CONTENT, 9.0f ) );

          sTables[nTable].table.addView( tRow );
        }

        // The scroll view is added to the layout before the table goes inside it; initTables later
        // reads its layout params as RelativeLayout params.
        layout.addView( sTables[nTable].scrlView );
        sTables[nTable].scrlView.addView( sTables[nTable].table );
      }
    }

    /**
     * Sizes and places both clue lists and their headers. It does nothing if the tables are not
     * built yet. In landscape the across list goes left of the grid and the down list right of it;
     * in portrait both sit below the grid, each half the width. For example, portrait w = 720 and
     * szpuzzle = 680 give topMargin 720, width 320 and a down list starting at x = 380.
     */
    public void initTables( int w, int h )
    {
      if( sTables == null )
          return;
      if( sTables[0] == null || sTables[0].scrlView == null )
          return;
      if( sTables[1] == null || sTables[1].scrlView == null )
          return;

      RelativeLayout.LayoutParams paramsAcross = (RelativeLayout.LayoutParams)sTables[0].scrlView.getLayoutParams();
      RelativeLayout.LayoutParams paramsDown = (RelativeLayout.LayoutParams)sTables[1].scrlView.getLayoutParams();

      if( !isPortraitView( w, h ) )
      {
        paramsAcross.leftMargin = margin;
        paramsAcross.topMargin = margin;
        paramsAcross.width = (int)( startX - margin - margin );
        paramsAcross.height = h - 2 * margin;

        paramsDown.leftMargin = (int)( startX + szpuzzle + margin );
        paramsDown.topMargin = margin;
        paramsDown.width = paramsAcross.width;
        paramsDown.height = h - 2 * margin;
      }
      else
      {
        paramsAcross.leftMargin = margin;
        paramsAcross.topMargin = (int)( szpuzzle + margin + margin );
        paramsAcross.width = w / 2 - margin - margin;
        paramsAcross.height = h - paramsAcross.topMargin - margin;

        paramsDown.leftMargin = paramsAcross.width + margin + margin + margin;
        paramsDown.topMargin = (int)( szpuzzle + margin + margin );
        paramsDown.width = w / 2 - margin - margin;
        paramsDown.height = h - paramsAcross.topMargin - margin;
      }

      sTables[0].scrlView.setLayoutParams( paramsAcross );
      sTables[1].scrlView.setLayoutParams( paramsDown );

      // Child 0 of every row is the clue-number view, and its width is set to the list width.
      int sz = sTables[0].table.getChildCount();
      for( int i = 0; i < sz; i++)
      {
        TableRow tRow = (TableRow)sTables[0].table.getChildAt( i );
        TextView text = (TextView)tRow.getChildAt( 0 );

        text.setWidth( paramsAcross.width );
      }

      int sz1 = sTables[1].table.getChildCount();
      for( int i = 0; i < sz1; i++)
      {
        TableRow tRow = (TableRow)sTables[1].table.getChildAt( i );
        TextView text = (TextView)tRow.getChildAt( 0 );

        text.setWidth( paramsDown.width );
      }

      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)title.getLayoutParams();
      params.width = w;
      title.setLayoutParams( params );

      params = (RelativeLayout.LayoutParams)sTables[0].titleView.getLayoutParams();
      params.leftMargin = paramsAcross.leftMargin;
      params.width = paramsAcross.width;
      // The header sits titleHeight pixels above its list, so it ends exactly where the list
      // begins.
      params.topMargin = paramsAcross.topMargin - titleHeight;
      sTables[0].titleView.setLayoutParams( params );

      params = (RelativeLayout.LayoutParams)sTables[1].titleView.getLayoutParams();
      params.leftMargin = paramsDown.leftMargin;
      params.width = paramsDown.width;
      params.topMargin = paramsDown.topMargin - titleHeight;
      sTables[1].titleView.setLayoutParams( params );
    }

    /**
     * Makes every clue row in both tables transparent again before another row is highlighted.
     */
    public void clearTableRows()
    {
      for( int r = 0; r < 2; r++ )
      {
        int sz = sTables[r].table.getChildCount();
        for( int i = 0; i < sz; i++)
        {
          TableRow tRow = (TableRow)sTables[r].table.getChildAt( i );
          tRow.setBackgroundColor( 0x00000000 );
        }
      }
    }

    /**
     * Picks the word under a tap and highlights its cells and clue row. A tap on the selected cell
     * where two words cross uses currentDirection: a horizontal run (1) takes element 1, a
     * vertical run (2) takes element 0. Otherwise the word starting at that cell is preferred, or
     * the only word present. Cells outside the grid and cells already in the selected word leave
     * the selection as it is.
     */
    public void selectTableRow( float x, float y )
    {
      logger.debug( "selectTableRow" );

      android.graphics.Point p = screen2num( x, y );
      int cDir = 0;

      // This compares against the selection from before the tap, which is why onTouchEvent calls
      // this method before select.
      if( p.x == PuzzleView.this.selX && p.y == PuzzleView.this.selY )
      {
        cDir = currentDirection();
      }
      else
      {
        int sz = storage.getObj().getPuzzleSize();
        if( p.x < 0 || p.x > sz - 1 ||
                p.y < 0 || p.y > sz - 1 ||
                storage.m_selected[p.x][p.y] )
          return;
      }

      SElement[] sElements = storage.getObj().getElement( p.x, p.y );

      // If no word covers the cell, the current highlight is kept.
      if( (sElements[0] != null) || (sElements[1] != null) )
      {
        SElement sElement;
        clearSelectedFields();
        clearTableRows();

        if( (cDir != 0 ) && (sElements[0] != null) && (sElements[1] != null) )
        {
          if( 1 == cDir )
            sElement = sElements[1];
          else
            sElement = sElements[0];
        }
        else
        if( (sElements[0] != null) && (sElements[1] != null) )
        {
          if( (sElements[1].x == p.x) && (sElements[1].y == p.y) )
            sElement = sElements[1];
          else
            sElement = sElements[0];
        }
        else
          sElement = sElements[(sElements[0] != null) ? 0 : 1];

        // The word's length sets how many cells from its start are marked. Across words run along
        // the first index, down words along the second.
        int length = sElement.sWord.length();

        TableRow tRow;

        if( sElement.across )
        {
          for(int i = 0; i < length; i++)
            storage.m_selected[sElement.x + i][sElement.y] = true;
          // sElement.row is used as the child index in the matching table, which equals the order
          // createTables added the rows in.
          tRow = (TableRow)sTables[0].table.getChildAt( sElement.row );
        }
        else
        {
          for(int i = 0; i < length; i++)
            storage.m_selected[sElement.x][sElement.y + i] = true;
          tRow = (TableRow)sTables[1].table.getChildAt( sElement.row );
        }

        // getChildAt returns null for an index past the last row; this check skips colouring in
        // that case.
        if (tRow != null)
        {
          tRow.setBackgroundColor( uiColorSelectedField );
        }

        invalidate();
      }
    }

    /**
     * Unmarks every cell of the selection grid before a new word is marked.
     */
    public void clearSelectedFields()
    {
      int sz = storage.getObj().getPuzzleSize();
      for(int i= 0; i< sz; i++)
        for(int j= 0; j< sz; j++)
        {
          storage.m_selected[i][j] = false;
        }
    }

    /**
     * Returns a point one pixel inside the cell, because select's bounds are strict. For example,
     * with szTile = 50, cell 3 maps to 151, which passes 151 > 150. The edge value 150 would match
     * no cell.
     */
    public android.graphics.Point num2Screen( int x, int y )
    {
      android.graphics.Point p = new android.graphics.Point();
      p.x = (int)( x * szTile + 1 );
      p.y = (int)( y * szTile + 1 );
      return p;
    }

    /**
     * Truncates to a cell index with no range check; callers must check bounds themselves.
     */
    public android.graphics.Point screen2num( float x, float y )
    {
      android.graphics.Point p = new android.graphics.Point();
      p.x = (int)( x / szTile );
      p.y = (int)( y / szTile );
      return p;
    }

    /**
     * Called when a clue row is tapped. `which` true means an across word. It marks that word's
     * cells and moves the edit cursor to its first cell through num2Screen and select.
     */
    public void highlightRow( int row, boolean which )
    {
      logger.debug( "highlightRow" );

      SElement sElement = storage.getObj().getSelectionElementFromTableRow( row, which );
      if( sElement != null )
      {
        clearSelectedFields();

        int length = sElement.sWord.length();
        if( which )
        {
          for(int i = 0; i < length; i++)
            storage.m_selected[sElement.x + i][sElement.y] = true;
        }
        else
        {
          for(int i = 0; i < length; i++)
            storage.m_selected[sElement.x][sElement.y + i] = true;
        }

        android.graphics.Point p = num2Screen( sElement.x, sElement.y );
        select( p.x, p.y );
      }
    }

    /**
     * Reports the direction of the current selection: 1 if a selected cell has a selected right
     * neighbour, 2 if it has one below, 0 if nothing or only a single cell is selected. The scan
     * goes column by column, and the first selected cell that has a neighbour decides.
     */
    public int currentDirection()
    {
      logger.debug( "currentDirection" );
      int sz = storage.getObj().getPuzzleSize();
      for(int x = 0; x < sz; x++)
      {
        for(int y = 0; y < sz; y++)
        {
          if( storage.m_selected[x][y] )
          {
            // The sz check comes first, so x + 1 and y + 1 are never used past the last cell.
            if( ( sz > x + 1 ) && storage.m_selected[x + 1][y] )
              return 1;
            else if( ( sz > y + 1 ) && storage.m_selected[x][y + 1] )
              return 2;
          }
        }
      }
      return 0;
    }

    /**
     * Keyboard handler for the keys and the keypad background. ACTION_DOWN records the time and
     * raw point. ACTION_MOVE drags the keypad once 100 ms have passed since the press. ACTION_UP
     * counts as a key stroke only if the press lasted under 800 ms, and always saves the keypad
     * position.
     */
    private View.OnTouchListener fTouchKeyPad = new View.OnTouchListener()
    {
      @Override
      public boolean onTouch( View v, MotionEvent event )
      {
        switch( event.getAction() )
        {
          case MotionEvent.ACTION_DOWN:
            timeClick = event.getEventTime();
            dragPoint.set( event.getRawX(), event.getRawY() );
            break;
          case MotionEvent.ACTION_UP:
            logger.debug( "ACTION_UP" );

            long lTick = event.getEventTime() - timeClick;
            timeClick = 0;

            // a short press is a key stroke, a long one ends a drag
            if( lTick < 800 )
            {
              logger.debug( "Tick count:" + String.valueOf( lTick ) );

              int id1 = v.getId();

              // A resource id has no fixed value, so the background's id is turned into 0 here for
              // the switch below.
              if( R.id.keyPadLayoutID == id1 )
                id1 = 0;

              switch( id1 )
              {
                // keypad background and drag button do nothing on a tap
                case 0x00000000:
                case 0x0000000d:
                  break;

                // Ids 8, 9, 10, 13 and 127 belong to the service buttons made in initKeyBoard.
                // Letter ids are letter char codes, which are all different from these.
                case 0x00000008: // backspace
                  if( ( -1 != selX ) && ( -1 != selY ) )
                  {
                    storage.m_resolved[selX][selY] = 0;
                    // After erasing, the cursor steps back one cell within the selected word, so
                    // repeated presses clear the word from the end.
                    selectPrev();
                  }
                  break;

                case 0x00000009:
                {
                  keyBoardType = (keyBoardType == keyBoardTypeEng)? keyBoardTypeRus : keyBoardTypeEng;
                  // The position is saved before the rebuild, because initKeyBoard places the
                  // keypad from keyBoardPos.
                  saveKeyBoardPos();
                  initKeyBoard( displeyW, displeyH );
                }
                break;

                // Shows the solution: mismatched cells are marked and filled in.
                case 0x0000000a: // enter == check
                  verifypuzzle();
                  break;

                case 0x0000007f: // delete == clear
                  clearpuzzle();
                  break;

                default:
                  if( ( -1 != selX ) && ( -1 != selY ) )
                  {
                    // The letter is stored as typed. verifypuzzle compares ignoring case, so
                    // lower-case entries match upper-case solutions.
                    storage.m_resolved[selX][selY] = (char)id1;
                    selectNext();
                  }
                  break;
              }
            }

            // Undoes the translucent drag look that ACTION_MOVE sets.
            keyPadLayout.setAlpha( 1.0f );
            keyPadLayout.setBackgroundColor( Color.argb( 200, 0, 0, 0 ) );

            saveKeyBoardPos();
            break;
          case MotionEvent.ACTION_MOVE:
            // Movement in the first 100 ms after the press is ignored, so a small shake during a
            // tap does not start a drag.
            if( event.getEventTime() - timeClick < 100 )
              break;

            logger.debug( "ACTION_MOVE" );
            float x = event.getRawX();
            float y = event.getRawY();
            float dx = x - dragPoint.x;
            float dy = y - dragPoint.y;

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)keyPadLayout.getLayoutParams();

            Rect outRect = new Rect();
            keyPadLayout.getDrawingRect( outRect );

            keyPadLayout.setAlpha( 0.6f );
            keyPadLayout.setBackgroundResource( R.raw.move_arrows );

            // Clamping uses the position from before this move. A pad that is already off an edge
            // is pulled back to it, for example leftMargin -15 gives dx = 15 and a new margin of
            // 0, so the pad can overshoot by at most one step.
            if( params.leftMargin < 0 )
              dx = -params.leftMargin;
            if( params.topMargin < 0 )
              dy = -params.topMargin;

            // The right and bottom limits are the display size from SizeChanged. If the pad is too
            // far right, dx is set so that its right edge lands on displeyW.
            if( (params.leftMargin + params.width) > displeyW )
            dx = displeyW - ( params.leftMargin + params.width );

            if( (params.topMargin + params.height) > displeyH )
              dy = displeyH - ( params.topMargin + params.height );

            params.leftMargin = (int)(params.leftMargin + dx );
            params.topMargin = (int)(params.topMargin + dy );

            dragPoint.set( x, y );

            keyPadLayout.setLayoutParams( params );
            break;
        }
        // The view's own handler also gets the event, for example for the button's pressed state,
        // but this listener still reports the event as handled.
        v.onTouchEvent( event );
        return true;
      }
    };

    /**
     * Rebuilds the whole keyboard for the current language: letter keys in three staggered rows
     * plus backspace, check, clear, language and drag keys. It then places the keypad at its saved
     * or default position. The old views are removed first, so repeated calls after a language
     * switch do not pile up buttons.
     */
    void initKeyBoard( int w, int h )
    {
      InputStream  in;
      Bitmap  b;

      keyPadLayout.removeAllViews();
      switch( keyBoardType )
      {
      case keyBoardTypeEng:
      {
        bns = new Button[26];
        for( int i = 0; i < 26; i++ )
        {
          bns[i] = new Button( getContext() );
          bns[i].setTextColor( uiColorCommon );
          String cs = keyPadLettersEng.substring( i, i + 1 );
          bns[i].setText( cs );
          // The char code becomes the id that the touch handler writes into the grid.
          bns[i].setId( keyPadLettersEng.charAt( i ) );

          keyPadLayout.addView( bns[i] );
          bns[i].setOnTouchListener( fTouchKeyPad );
        }
      }
      break;

      case keyBoardTypeRus:
      {
        bns = new Button[32];
        for( int i = 0; i < 32; i++ )
        {
          bns[i] = new Button( getContext() );
          bns[i].setTextColor( uiColorCommon );
          String cs = keyPadLettersRus.substring( i, i + 1 );
          bns[i].setText( cs );
          bns[i].setId( keyPadLettersRus.charAt( i ) );
          keyPadLayout.addView( bns[i] );
          bns[i].setOnTouchListener( fTouchKeyPad );
        }
      }
      break;

      default:
        break;
      }

      try
      {
        in = getContext().getResources().openRawResource( R.raw.backspace );
        b = BitmapFactory.decodeStream( in );
        in.close();

        bnBackspace = new ImageButton( getContext() );
        bnBackspace.setImageBitmap(b);
        bnBackspace.setId( 8 );
        bnBackspace.setOnTouchListener( fTouchKeyPad );
        keyPadLayout.addView( bnBackspace );

        in = getContext().getResources().openRawResource( R.raw.check );
        b = BitmapFactory.decodeStream( in );
        in.close();

          bnCheck = new ImageButton( getContext() );
        bnCheck.setImageBitmap(b);
        bnCheck.setId( 10 );
        bnCheck.setOnTouchListener( fTouchKeyPad );
        keyPadLayout.addView( bnCheck );

        in = getContext().getResources().openRawResource( R.raw.clear );
        b = BitmapFactory.decodeStream( in );
        in.close();

          bnClear = new ImageButton( getContext() );
        bnClear.setImageBitmap(b);
        bnClear.setId( 127 );
        bnClear.setOnTouchListener( fTouchKeyPad );
        keyPadLayout.addView( bnClear );

        in = getContext().getResources().openRawResource( R.raw.lang );
        b = BitmapFactory.decodeStream( in );
        in.close();

          bnLang = new ImageButton( getContext() );
        bnLang.setImageBitmap(b);
        bnLang.setId( 9 );
        bnLang.setOnTouchListener( fTouchKeyPad );
        keyPadLayout.addView( bnLang );

        in = getContext().getResources().openRawResource( R.raw.move_keyboard );
        b = BitmapFactory.decodeStream( in );
        in.close();

        bnDrag = new ImageButton( getContext() );
        bnDrag.setImageBitmap(b);
        bnDrag.setId( 13 );
        bnDrag.setOnTouchListener( fTouchKeyPad );
        keyPadLayout.addView( bnDrag );
      }
      catch( Exception ex )
      {
        logger.debug( "initKeyBoard error", ex );
      }

      // Default size is the grid width by a third of it. For example, szpuzzle = 680 gives 680 x
      // 226.
      if( ( 0 == wKeyBoard ) || ( 0 == hKeyBoard ) )
      {
        wKeyBoard = (int) szpuzzle;
        hKeyBoard = wKeyBoard / 3;
      }

      RelativeLayout.LayoutParams params;

      int bw;
      int bh;
      int bwService = wKeyBoard / 10;

      switch( keyBoardType )
      {
      case keyBoardTypeEng:
        // Eleven columns hold ten letters plus backspace. With wKeyBoard = 680: bw = 61, bh = 75,
        // indent = 15, bwService = 68. The first row's keys end at 610, and backspace sits at 619.
        bw = wKeyBoard / 11;
        bh = hKeyBoard / 3;

        int indent = bw / 4;
        for( int i = 0; i < 26; i++ )
        {
          params = (RelativeLayout.LayoutParams)bns[i].getLayoutParams();

          params.width = bw;
          params.height = bh;
          if( i <= 9 )
          {
            params.topMargin = 0;
            params.leftMargin = i * bw;

            if( 9 == i )
            {
              RelativeLayout.LayoutParams paramsBn = (RelativeLayout.LayoutParams)bnBackspace.getLayoutParams();

              paramsBn.width = bw;
              paramsBn.height = bh;
              paramsBn.topMargin = params.topMargin;
              paramsBn.leftMargin = wKeyBoard - bw;

              bnBackspace.setLayoutParams( paramsBn );
            }
          }
          else if( i <= 18)
          {
            // The second row is shifted by half a key (indent * 2 ≈ bw / 2), and check sits at its
            // right end.
            params.topMargin = bh;
            params.leftMargin = (i - 10) * bw + indent * 2;

            if( 18 == i )
            {
              RelativeLayout.LayoutParams paramsBn = (RelativeLayout.LayoutParams)bnCheck.getLayoutParams();

              paramsBn.width = bwService;
              paramsBn.height = bh;
              paramsBn.topMargin = params.topMargin;
              paramsBn.leftMargin = wKeyBoard - bwService;

              bnCheck.setLayoutParams( paramsBn );
            }
          }
          else
          {
            params.topMargin = bh * 2;
            // The third row starts after the language key at x = 0. Clear takes the last slot and
            // drag the slot before it; for example, the last letter ends at 6*61 + 68 + 61 = 495,
            // before drag at 544.
            params.leftMargin = (i - 19) * bw + bwService ;
            if( 25 == i )
            {
              RelativeLayout.LayoutParams paramsBn = (RelativeLayout.LayoutParams)bnLang.getLayoutParams();

              paramsBn.width = bwService;
              paramsBn.height = bh;
              paramsBn.topMargin = params.topMargin;
              paramsBn.leftMargin = 0;

              bnLang.setLayoutParams( paramsBn );

              paramsBn = (RelativeLayout.LayoutParams)bnClear.getLayoutParams();

              paramsBn.width = bwService;
              paramsBn.height = bh;
              paramsBn.topMargin = params.topMargin;
              paramsBn.leftMargin = wKeyBoard - bwService;

              bnClear.setLayoutParams( paramsBn );

              paramsBn = (RelativeLayout.LayoutParams)bnDrag.getLayoutParams();

              paramsBn.width = bwService;
              paramsBn.height = bh;
              paramsBn.topMargin = params.topMargin;
              paramsBn.leftMargin = wKeyBoard - bwService * 2;

              bnDrag.setLayoutParams( paramsBn );
            }
          }

          bns[i].setLayoutParams( params );
        }
        break;

      case keyBoardTypeRus:
        // Thirteen columns hold twelve letters plus backspace. With wKeyBoard = 680, bw = 52, so
        // the twelfth letter ends at 624, before backspace at 628.
        bw = wKeyBoard / 13;
        bh = hKeyBoard / 3;

        indent = bw / 4;
        for( int i = 0; i < 32; i++ )
        {
          params = (RelativeLayout.LayoutParams)bns[i].getLayoutParams();

          params.width = bw;
          params.height = bh;
          if( i <= 11 )
          {
            params.topMargin = 0;
            params.leftMargin = i * bw;

            if( 11 == i )
            {
              RelativeLayout.LayoutParams paramsBn = (RelativeLayout.LayoutParams)bnBackspace.getLayoutParams();

              paramsBn.width = bw;
              paramsBn.height = bh;
              paramsBn.topMargin = params.topMargin;
              paramsBn.leftMargin = wKeyBoard - bw;

              bnBackspace.setLayoutParams( paramsBn );
            }
          }
          else if( i <= 22)
          {
            params.topMargin = bh;
            params.leftMargin = (i - 12) * bw + indent * 2;

            if( 22 == i )
            {
              RelativeLayout.LayoutParams paramsBn = (RelativeLayout.LayoutParams)bnCheck.getLayoutParams();

              paramsBn.width = bwService;
              paramsBn.height = bh;
              paramsBn.topMargin = params.topMargin;
              paramsBn.leftMargin = wKeyBoard - bwService;

              bnCheck.setLayoutParams( paramsBn );
            }
          }
          else
          {
            params.topMargin = bh * 2;
            params.leftMargin = (i - 23) * bw + bwService ;
            if( 31 == i )
            {
              RelativeLayout.LayoutParams paramsBn = (RelativeLayout.LayoutParams)bnLang.getLayoutParams();

              paramsBn.width = bwService;
              paramsBn.height = bh;
              paramsBn.topMargin = params.topMargin;
              paramsBn.leftMargin = 0;

              bnLang.setLayoutParams( paramsBn );

              paramsBn = (RelativeLayout.LayoutParams)bnClear.getLayoutParams();

              paramsBn.width = bwService;
              paramsBn.height = bh;
              paramsBn.topMargin = params.topMargin;
              paramsBn.leftMargin = wKeyBoard - bwService;

              bnClear.setLayoutParams( paramsBn );

              paramsBn = (RelativeLayout.LayoutParams)bnDrag.getLayoutParams();

              paramsBn.width = bwService;
              paramsBn.height = bh;
              paramsBn.topMargin = params.topMargin;
              paramsBn.leftMargin = wKeyBoard - bwService * 2;

              bnDrag.setLayoutParams( paramsBn );
            }
          }

          bns[i].setLayoutParams( params );
        }
        break;

      default:
        break;
      }

      params = (RelativeLayout.LayoutParams)keyPadLayout.getLayoutParams();

      // The saved corner for the current orientation is used unless it is still (0,0). The default
      // puts the keypad's left edge level with the grid.
      if( isPortraitView( w, h ) )
      {
        if( ( 0 == keyBoardPos[0].x ) && ( 0 == keyBoardPos[0].y ) )
        {
          params.leftMargin = (int)startX;
          params.topMargin = w - hKeyBoard;
        }
        else
        {
          params.leftMargin = (int)keyBoardPos[0].x;
          params.topMargin = (int)keyBoardPos[0].y;
        }
      }
      else
      {
        if( ( 0 == keyBoardPos[1].x ) && ( 0 == keyBoardPos[1].y ) )
        {
          params.leftMargin = (int)startX;
          params.topMargin = h - hKeyBoard;
        }
        else
        {
          params.leftMargin = (int)keyBoardPos[1].x;
          params.topMargin = (int)keyBoardPos[1].y;
        }
      }
      params.width = wKeyBoard;
      params.height = hKeyBoard;

      keyPadLayout.setLayoutParams( params );
    }

    /**
     * Stores the keypad's current corner in the slot for the orientation that isPortraitView()
     * reports from this outer view's current width and height.
     */
    public void saveKeyBoardPos()
    {
      if( keyPadLayout != null )
      {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)keyPadLayout.getLayoutParams();

        if( isPortraitView() )
        {
          keyBoardPos[0].x = params.leftMargin;
          keyBoardPos[0].y = params.topMargin;
        }
        else
        {
          keyBoardPos[1].x = params.leftMargin;
          keyBoardPos[1].y = params.topMargin;
        }
      }
    }

    /**
     * Moves the cursor to the previous cell of the selected word: the left neighbour if it is
     * marked, otherwise the one above. select repaints when the cursor moves; otherwise the view
     * is repainted here so an erased letter disappears.
     */
    public void selectPrev()
    {
      android.graphics.Point p;

      if( selX -1 >= 0 )
        if( storage.m_selected[selX - 1][selY] )
        {
          p = num2Screen( selX - 1, selY );
          select( p.x, p.y );
          return;
        }

      if( selY -1 >= 0 )
        if( storage.m_selected[selX][selY - 1] )
        {
          p = num2Screen( selX, selY - 1 );
          select( p.x, p.y );
          return;
        }
      if( crossWordView != null )
        crossWordView.invalidate();
    }

    /**
     * Moves the cursor to the next cell of the selected word, checking right before down, so
     * typing runs through the word. At the word's end the cursor stays put and only a repaint
     * happens.
     */
    public void selectNext()
    {
      int sz = storage.getObj().getPuzzleSize();

      android.graphics.Point p;

      if( sz > selX + 1 )
        if( storage.m_selected[selX + 1][selY] )
        {
          p = num2Screen( selX + 1, selY  );
          select( p.x, p.y );
          return;
        }
      if( sz > selY + 1 )
        if(storage.m_selected[selX][selY + 1] )
        {
          p = num2Screen( selX, selY + 1 );
          select( p.x, p.y );
          return;
        }
      if( crossWordView != null )
        crossWordView.invalidate();
    }

    /**
     * Uses the same background priority as the number grid, but without conflict colouring. It
     * adds each cell's clue number in small bold text at the top left and draws sz + 1 doubled
     * lines with no bold box lines.
     */
    @Override
    protected void onDraw( Canvas canvas )
    {
      super.onDraw( canvas );

      int sz = storage.getObj().getPuzzleSize();
      Paint.FontMetrics fm = foreground.getFontMetrics();

      float x = szTile / 2;
      float y = szTile / 2 - ( fm.ascent + fm.descent ) / 2;

      Paint.FontMetrics fmNumber = numberforeground.getFontMetrics();

      float xN = szTile / 10;
      float yN = szTile / 10 - ( fmNumber.ascent + fmNumber.descent );

      for( int i = 0; i < sz; i++)
      {
        for( int j = 0; j < sz; j++)
        {
          if( storage.getObj().IsVisible( i, j ) )
            canvas.drawRect( i * szTile, j * szTile, (i + 1) * szTile, (j + 1) * szTile, border );
          else
          if( storage.m_wrong[i][j] )
            canvas.drawRect( i * szTile, j * szTile, (i + 1) * szTile, (j + 1) * szTile, wrongPaint );
          else if( (storage.m_selected != null) && storage.m_selected[i][j] )
            canvas.drawRect( i * szTile, j * szTile, (i + 1) * szTile, (j + 1) * szTile, selectedPaint );

          if( selX == i && selY == j )
            canvas.drawRect( selRect, edited );

          if( 0x0 != storage.m_resolved[i][j] )
            canvas.drawText( String.valueOf( storage.m_resolved[i][j] ), i * szTile + x, j * szTile + y, foreground );

          String s = storage.getObj().getNumber( i, j);

          // Only cells whose number string is non-empty get a label.
          if( s.length() != 0 )
            canvas.drawText( s, i * szTile + xN, j * szTile + yN, numberforeground );
        }
      }

      for(int i=0;i<sz + 1;i++)
      {
        canvas.drawLine( 0, i * szTile, szpuzzle, i * szTile, borderSudoku );
        canvas.drawLine( 0, 1 + i * szTile, szpuzzle, 1 + i * szTile, borderSudoku );
        canvas.drawLine( i * szTile, 0, i * szTile, szpuzzle, borderSudoku );
        canvas.drawLine( 1 + i * szTile, 0, i * szTile + 1, szpuzzle, borderSudoku );
      }
    }

    /**
     * selectTableRow runs before select because it needs the previous selX/selY to tell a repeat
     * tap on the same cell from a new one. ACTION_DOWN then falls through to return true, as in
     * the number grid.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
      logger.debug( "onTouchEvent" );

      switch( event.getAction() )
      {
        case MotionEvent.ACTION_DOWN:
          float x = event.getX();
          float y = event.getY();
          selectTableRow( x, y );
          select( x, y );

        case MotionEvent.ACTION_MOVE:
          return true;
        default:
          return super.onTouchEvent( event );
      }
    }

    /**
     * Table id 0 means the across list. Rows are cleared first and the tapped row is coloured
     * afterwards, since highlightRow only marks grid cells.
     */
    private View.OnClickListener fRowClick = new View.OnClickListener()
    {

      @Override
      public void onClick( View v )
      {
        TableLayout tLayout = (TableLayout)v.getParent();

        clearTableRows();
        if( tLayout.getId() == 0 )
          highlightRow( v.getId(), true );
        else
          highlightRow( v.getId(), false );
        v.setBackgroundColor( uiColorSelectedField );
      }
    };
  };

  /**
   * Only one of these is built, chosen by puzzle type. Shared methods such as select, clearpuzzle
   * and verifypuzzle test each one for null.
   */
  CrossWordView crossWordView = null;
  SudokuView sudokuView = null;

  /**
   * Uses this view's laid-out size. Before layout both values are 0, and a square counts as
   * landscape.
   */
  private boolean isPortraitView()
  {
    int w = getWidth();
    int h = getHeight();

    if( w < h )
      return true;
    else
      return false;
  }

  private boolean isPortraitView( int w, int h )
  {
    if( w < h )
      return true;
    else
      return false;
  }

  /**
   * Erases entries and wrong marks in every hidden cell while keeping givens, and clears all
   * conflict flags. Pencil notes and the crossword selection are not touched here. For a number
   * puzzle, note mode is switched back off.
   */
  void clearpuzzle()
  {
    int sz = storage.getObj().getPuzzleSize();

    for( int xRow = 0; xRow < sz; xRow++ )
    {
      for( int yRow = 0; yRow < sz; yRow++ )
      {
        storage.m_wrongDigitInCellLine[xRow][yRow] = false;
        if( !storage.getObj().IsVisible( xRow, yRow ) )
        {
          storage.m_wrong[xRow][yRow] = false;
          storage.m_resolved[xRow][yRow] = 0;
        }
      }
    }

    if( sudokuView != null )
    {
      if( ! sudokuView.bHintOff )
        sudokuView.NoteSwitch();
      sudokuView.invalidate();
    }

    if( crossWordView != null )
      crossWordView.invalidate();
  }

  /**
   * Compares every hidden cell with the solution, ignoring case. A mismatch, including an empty
   * cell, is marked wrong and overwritten with the correct character. For example, 'a' entered
   * where the solution is 'A' passes unmarked. Afterwards nothing is selected, and note mode is
   * switched off.
   */
  void verifypuzzle()
  {
    int sz = storage.getObj().getPuzzleSize();
    for( int xRow = 0; xRow < sz; xRow++ )
    {
      for( int yRow = 0; yRow < sz; yRow++ )
      {
        storage.m_wrongDigitInCellLine[xRow][yRow] = false;
        if( !storage.getObj().IsVisible( xRow, yRow ) )
        {
          char ch;
          if( xmlparser.puzzleType.eSudoku == storage.pObj.puzzleType )
            ch = storage.getObj().getSudokuDigit( xRow, yRow );
          else
            ch = storage.getObj().getCrosswordChar( xRow, yRow );

          char chLow = Character.toLowerCase( ch );
          char chResLow = Character.toLowerCase( storage.m_resolved[xRow][yRow] );

          if( chLow != chResLow )
          {
            storage.m_wrong[xRow][yRow] = true;
            storage.m_resolved[xRow][yRow] = ch;
          }
        }
      }
    }

    // Only the indices are reset; selRect keeps its old rectangle, but onDraw paints it only when
    // selX and selY match a cell.
    selY = selX = -1;

    if( crossWordView != null )
    {
      crossWordView.clearSelectedFields();
      crossWordView.clearTableRows();
      crossWordView.invalidate();
    }

    if( sudokuView != null )
    {
      if( ! sudokuView.bHintOff )
        sudokuView.NoteSwitch();

      sudokuView.invalidate();
    }
  }

  /**
   * Runs in this order: paints, storage arrays sized to the puzzle, attach to the main layout,
   * keypad position slots, the type-specific inner view, and then SizeChanged. SizeChanged depends
   * on the field layout and keys that init creates. Any exception is only logged, so a failure can
   * leave the view partly built.
   */
  public PuzzleView(Context context)
  {
    super( context );

    setFocusable( true );
    setFocusableInTouchMode( true );

    InputStream is = null;

    try
    {
      if( null == borderSudokuBold )
      {
        borderSudokuBold = new Paint();
        borderSudokuBold.setStrokeWidth( 3 );
        borderSudokuBold.setColor( uiColorBorderSudokuBold );
      }

      if( null == borderSudoku )
      {
        borderSudoku = new Paint();
        borderSudoku.setStrokeWidth( 1 );
        borderSudoku.setColor( uiColorBorderSudoku );
      }

      if( null == background )
      {
        background = new Paint();
        background.setColor( uiColorCommon );
      }

      if( null == foreground )
      {
        foreground = new Paint( Paint.ANTI_ALIAS_FLAG );
        foreground.setColor( Color.BLACK );
        foreground.setStyle( Paint.Style.FILL );
        foreground.setTextAlign( Paint.Align.CENTER );
      }

      if( null == numberforeground )
      {
        numberforeground = new Paint( Paint.ANTI_ALIAS_FLAG );
        numberforeground.setColor( Color.BLACK );
        numberforeground.setStyle( Paint.Style.FILL );
        numberforeground.setTextAlign( Paint.Align.LEFT );
        numberforeground.setTypeface( Typeface.DEFAULT_BOLD );
      }

      if( null == border )
      {
        border = new Paint();
        border.setStrokeWidth( 1 );
        border.setColor( uiColorBorder );
      }

      if( null == edited )
      {
        edited = new Paint();
        edited.setColor( uiColorEditField );
      }

      if( null == wrongPaint )
      {
        wrongPaint = new Paint();
        wrongPaint.setColor( uiColorWrong );
      }

      if( null == wrongCellTextPaint )
      {
        wrongCellTextPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        wrongCellTextPaint.setColor( Color.RED );
        wrongCellTextPaint.setStyle( Paint.Style.FILL );
        wrongCellTextPaint.setTextAlign( Paint.Align.CENTER );
      }

      // Each array is allocated only when missing, so a later PuzzleView reuses the entries, marks
      // and flags already in storage.
      int sz = storage.getObj().getPuzzleSize();

      if( storage.m_resolved == null )
      {
        storage.m_resolved = new char[sz][sz];
      }

      if( storage.m_wrong == null )
      {
        storage.m_wrong = new boolean[sz][sz];

        for( int i= 0; i< sz; i++)
          for( int j= 0; j< sz; j++)
            storage.m_wrong[i][j] = false;

      }

      if( storage.m_wrongDigitInCellLine == null )
      {
        storage.m_wrongDigitInCellLine = new boolean[sz][sz];

        for( int i= 0; i< sz; i++)
          for( int j= 0; j< sz; j++)
            storage.m_wrongDigitInCellLine[i][j] = false;

      }

      RelativeLayout layout = (RelativeLayout)((ActivitySudoku)context).findViewById( R.id.mainid);
      layout.addView( this );

      if( null == keyBoardPos )
      {
        keyBoardPos = new PointF[2];
        keyBoardPos[0] = new PointF( 0,0 );
        keyBoardPos[1] = new PointF( 0,0 );
      }

      if( xmlparser.puzzleType.eSudoku == storage.pObj.puzzleType )
      {
        sudokuView= new SudokuView(context);
        sudokuView.init( context );
      }
      else
      {
        crossWordView = new CrossWordView(context);
        crossWordView.init( context, layout );
      }

      // Must come after init, because it reads puzzleFieldLayout and lays out the keys that init
      // created.
      SizeChanged( context );

      ((ActivitySudoku)context).setContentView( layout );
    }
    catch (Exception ex)
    {
      logger.debug( "creating puzzle view error", ex );
    }
    finally
    {
      try
      {
        if( is != null )
        {
          is.close();
        }
      }
      catch(Exception ex)
      {
        logger.debug( "creating puzzle view error", ex );
      }
    }

    setId( ID );
  }

  /**
   * Works out the screen geometry: the square grid's side is the shorter screen dimension minus
   * two margins. For example, portrait 720x1280 with a 112-pixel action bar gives h = 1168,
   * szpuzzle = 680 and a number-grid szTile ≈ 75.6, with startX = 20. It then sizes the text,
   * places the field and lays out the keypad and lists.
   */
  public void SizeChanged(Context context)
  {
    logger.debug( "onSizeChanged" );

    WindowManager wm = (WindowManager) context.getSystemService( Context.WINDOW_SERVICE );

    Display display = wm.getDefaultDisplay();

    int h = display.getHeight();
    int w = display.getWidth();

    TypedValue tv = new TypedValue();
    int actionBarHeight = 0;
    if( context.getTheme().resolveAttribute( android.R.attr.actionBarSize, tv, true ) )
    {
      actionBarHeight = TypedValue.complexToDimensionPixelSize( tv.data, getResources().getDisplayMetrics() );
    }
    h -= actionBarHeight;

    displeyW = w;
    displeyH = h;

    // Because the action bar height is subtracted before this test, the orientation choice uses
    // the usable height.
    szpuzzle = isPortraitView( w, h ) ? w - ( margin * 2 ) : h - ( margin * 2 );

    if( xmlparser.puzzleType.eSudoku == storage.pObj.puzzleType )
    {
      szTile = szpuzzle / 9;

      if( isPortraitView( w, h ) )
      {
        startX = w / 2.0f - szpuzzle / 2;
        startY = margin;
      }
      else
      {
        // In landscape the number grid is centred on the first third of the width, leaving room
        // for the keypad on the right. For example, 1280x608 gives szpuzzle = 568, startX ≈ 142.7
        // and startY = 304 - 284 = 20.
        startX = w / 3.0f - szpuzzle / 2;
        startY = h / 2 - szpuzzle / 2;
      }
    }
    else
    {
      int sz = storage.getObj().getPuzzleSize();
      szTile = szpuzzle / sz;
      startX = w / 2.0f - szpuzzle / 2;
      startY = margin;
    }

    // Text sizes follow the tile size: answers at 75% and small clue or note numbers at 20%.
    foreground.setTextSize( szTile * 0.75f );
    wrongCellTextPaint.setTextSize( szTile * 0.75f );
    numberforeground.setTextSize( szTile * 0.20f );

    logger.debug( String.valueOf( startX ) + ";" + String.valueOf( startY ) + ";" + String.valueOf( szpuzzle ) );

    RelativeLayout.LayoutParams paramsField = (RelativeLayout.LayoutParams)puzzleFieldLayout.getLayoutParams();
    paramsField.leftMargin = (int)startX;
    paramsField.topMargin = (int)startY;
    // One pixel larger than szpuzzle, so a grid line drawn at coordinate szpuzzle still falls
    // within the field.
    paramsField.width = (int)szpuzzle + 1;
    paramsField.height = (int)szpuzzle + 1;
    puzzleFieldLayout.setLayoutParams( paramsField );

    if( xmlparser.puzzleType.eSudoku == storage.pObj.puzzleType )
    {
      sudokuView.initKeyBoard( w, h );
    }
    else if( xmlparser.puzzleType.eCrossword == storage.pObj.puzzleType )
    {
      crossWordView.initTables( w, h );
      crossWordView.initKeyBoard( w, h );
    }
    else
      logger.debug( "unknown puzzle" );

    // The tile size may have changed, so the selected cell's rectangle is rebuilt from its
    // indices.
    if( ( -1 != selX ) && ( -1 != selY ) )
      getRect( selX, selY, selRect );
  }

  /**
   * Maps a point in grid coordinates to a cell using strict bounds, so a point exactly on a grid
   * line selects nothing. For example, with szTile = 50, (120, 260) picks column 2 and row 5.
   * Points outside the grid and given cells are ignored; otherwise the selection moves and the
   * existing view is repainted.
   */
  public void select(float x,float y)
  {
    int newX = -1, newY = -1;

    int sz = storage.getObj().getPuzzleSize();

    for(int i=0; i< sz; i++)
    {
        if( ( x > i * szTile )&&
            ( x < (i+1) * szTile ) )
          newX = i;

        if( ( y > i * szTile )&&
            ( y < (i+1) * szTile ) )
          newY = i;

        if( ( -1 != newX ) && ( -1 != newY ) )
          break;
    }

    if( ( -1 == newX ) || ( -1 == newY ) )
        return;

    if( storage.getObj().IsVisible( newX, newY ) )
      return;

    selX = newX;
    selY = newY;
    getRect( selX, selY, selRect );

    if( crossWordView != null )
      crossWordView.invalidate();

    if( sudokuView != null )
      sudokuView.invalidate();
  }

  /**
   * Rounds the cell's edges and size to whole pixels. For example, with szTile = 75.5, cell 3 gets
   * left = round(226.5) = 227 and width round(75.5) = 76.
   */
  private void getRect(int x, int y, Rect rect)
  {
    int left =Math.round( x * szTile );
    int top =Math.round( y * szTile );

    rect.set( left, top, left + Math.round( szTile ), top + Math.round( szTile ) );
  }
}
