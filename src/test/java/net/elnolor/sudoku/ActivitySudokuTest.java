/*
 * Opens the sample issue in ActivityMain, taps the page hotspots for the sudoku ("pz1") and the
 * crossword ("pz2") and drives ActivitySudoku with synthetic touch events. Results are read from
 * the static PuzzleView.storage. open keeps the intent ActivityMain started in the started field,
 * so a test can rebuild the screen with it and check that entries survive. tapCell turns grid
 * coordinates into pixel positions from the layout width and the puzzle size.
 */
package net.elnolor.sudoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

import net.elnolor.AppTest;
import net.elnolor.replica.FileStructure;
import net.elnolor.replica.PublicationManager;
import net.elnolor.replica.model.Container;
import net.elnolor.replica.model.IssueKey;
import net.elnolor.replica.model.SIssue;
import net.elnolor.replica.model.SPage;
import net.elnolor.ui.ActivityMain;
import net.elnolor.ui.R;
import net.elnolor.utils.DateHelpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The issue's sudoku and crossword: input, the check, and the progress kept when left and reopened. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivitySudokuTest extends AppTest {
    /**
     * Set by openIssue, which must run before open.
     */
    private ActivityMain main;
    /**
     * Overwritten by every open call, so a rebuild reopens the puzzle opened last.
     */
    private Intent started;

    /** Taps the page's puzzle hotspot and runs the screen it starts (again with the same intent when asked). */
    private ActivitySudoku open(String hotSpotId) {
        SIssue issue = PublicationManager.getInstance(app()).getIssue(new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-01")));
        for (SPage page : issue.pages) {
            for (Container hotSpot : page.hotSpots) {
                if (hotSpotId.equals(hotSpot.id)) {
                    // Clicks every hotspot whose id matches, on every page of the issue.
                    main.onPageClicked(page.getPageKey(), hotSpot);
                }
            }
        }
        // The intent that the click started is kept for later rebuilds.
        started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ActivitySudoku.class, started).setup().get();
    }

    private static void touch(View view, int action, float x, float y) {
        // Both the down time and the event time are 0, and the meta state is 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void tapCell(ActivitySudoku puzzle, View grid, int x, int y) {
        // Tile size is (width - 1) / puzzle size. For example, a width of 451 with size 9 gives 50
        // px, so cell (2,0) is touched at (125, 25), the centre of the cell.
        float tile = (puzzle.findViewById(R.id.puzzleFieldLayoutID).getLayoutParams().width - 1)
                / (float) PuzzleView.storage.getObj().getPuzzleSize();
        touch(grid, MotionEvent.ACTION_DOWN, (x + 0.5f) * tile, (y + 0.5f) * tile);
    }

    /**
     * The id is passed as a char in the tests, so a key view is found by its character code, for
     * example '4' is 52. Each press sends a DOWN and then an UP at (1,1).
     */
    private static void key(ActivitySudoku puzzle, int id) {
        touch(puzzle.findViewById(id), MotionEvent.ACTION_DOWN, 1, 1);
        touch(puzzle.findViewById(id), MotionEvent.ACTION_UP, 1, 1);
    }

    /** Opens the reader on the sample issue and waits for its puzzles. */
    private void openIssue() throws Exception {
        startServer().grantSubscription(USER_ID);
        app().getSharedPreferences("iReplica_prefs", Activity.MODE_PRIVATE).edit()
                .putString("PUBNAME", "Gazette").putString("PUBDATE", "2024-05-01").commit();
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        IssueKey key = new IssueKey("Gazette", DateHelpers.dateFromString("2024-05-01"));
        File sudokuFile = new File(FileStructure.getInstance(app()).puzzlesFile(key, "sudoku1.xml"));
        // Waits up to 60 s for the sudoku file to reach the issue's puzzles folder.
        runUntil(() -> sudokuFile.exists(), 60000);
    }

    @Test
    public void puzzlesTakeInputCheckItAndKeepItWhenReopened() throws Exception {
        openIssue();

        // Sudoku: (2,0) takes its answer 4, (1,1) a 9, which its column already holds.
        ActivitySudoku sudoku = open("pz1");
        tapCell(sudoku, sudoku.puzzleView.sudokuView, 2, 0);
        key(sudoku, '4');
        tapCell(sudoku, sudoku.puzzleView.sudokuView, 1, 1);
        key(sudoku, '9');
        // The column conflict is flagged as soon as the 9 is entered, before any check.
        assertTrue(PuzzleView.storage.m_wrongDigitInCellLine[1][1]);
        sudoku.onBackPressed();
        // Rebuilt with the same intent. The values read next show that the input was kept after
        // leaving.
        sudoku = Robolectric.buildActivity(ActivitySudoku.class, started).setup().get();
        assertEquals('4', PuzzleView.storage.m_resolved[2][0]);
        assertEquals('9', PuzzleView.storage.m_resolved[1][1]);
        key(sudoku, 100); // solve
        // The solve asks for confirmation, and the neutral button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the work the confirmation posted to the main looper before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PuzzleView.storage.m_wrong[2][0]);
        // After solving, the correct 4 is not flagged, while the conflicting 9 is flagged and
        // replaced by the answer 7.
        assertTrue(PuzzleView.storage.m_wrong[1][1]);
        assertEquals('7', PuzzleView.storage.m_resolved[1][1]);

        // Crossword: the first cell starts "sea" down; "s" is right, "x" is not.
        ActivitySudoku crossword = open("pz2");
        tapCell(crossword, crossword.puzzleView.crossWordView, 0, 0);
        key(crossword, 's');
        // The second key lands in (0,1), the next cell down "sea", since the input moves on after
        // each letter.
        key(crossword, 'x');
        crossword.onBackPressed();
        crossword = Robolectric.buildActivity(ActivitySudoku.class, started).setup().get();
        assertEquals('s', PuzzleView.storage.m_resolved[0][0]);
        assertEquals('x', PuzzleView.storage.m_resolved[0][1]);
        key(crossword, 10); // check
        assertFalse(PuzzleView.storage.m_wrong[0][0]);
        assertTrue(PuzzleView.storage.m_wrong[0][1]);
        // The check flags the x and puts the right letter, e, in its place.
        assertEquals('e', PuzzleView.storage.m_resolved[0][1]);
    }

    @Test
    public void aTapWithinTheHighlightedWordKeepsItAndARecreatedScreenReopensItsPuzzle() throws Exception {
        openIssue();
        // "sea" down is highlighted and the input moved to its second cell; its first cell also
        // starts "sun" across, and a tap there keeps "sea".
        ActivitySudoku crossword = open("pz2");
        tapCell(crossword, crossword.puzzleView.crossWordView, 0, 0);
        key(crossword, 's');
        tapCell(crossword, crossword.puzzleView.crossWordView, 0, 0);
        // The third cell of "sea" down is selected, not the third of "sun" across, so the word
        // selection is kept.
        assertTrue(PuzzleView.storage.m_selected[0][2]);
        assertFalse(PuzzleView.storage.m_selected[2][0]);

        // Recreated by the system (after its process was ended), the screen opens its puzzle again.
        crossword = Robolectric.buildActivity(ActivitySudoku.class, started).setup().recreate().get();
        // After the recreate, the screen has built its puzzle view again.
        assertNotNull(crossword.puzzleView);
    }
}
