/*
 * Hosts a puzzle screen that is started with a puzzle file path and a save directory, parses the
 * puzzle, and shows either a PuzzleView or an error dialog. Both paths live in static fields, so
 * CStorage can find the save file through getSaveFilePath without a reference to the activity.
 * Leaving with Back writes the player's entered characters to that file in the <sz>/<resolved>
 * format that CStorage reads back.
 */
package net.elnolor.sudoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileWriter;

import net.elnolor.ui.R;
import net.elnolor.utils.FileHelpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitySudoku extends Activity {
	private static Logger logger = LoggerFactory.getLogger("dmiv.Activity");
	PuzzleView puzzleView = null;
	AlertDialog alert = null;
    private static final String CS_SUDOKU_URL = "SUDOKU_URL";
    private static final String CS_SAVE_PATH_ = "savepath";
    /**
     * Puzzle file path taken from the launch; set to null in onCreate when the named file does not
     * exist.
     */
    static String sFilePath;
    /**
     * Save directory; onCreate adds a trailing '/' when a non-null value lacks one.
     */
    static String sSavePath ;

    /**
     * Passes both paths as extras; onCreate reads them back under the same keys.
     */
    public static void StartActivity(Activity callingActivity, String path, String save_path)
    {
        final Intent sudokuIntent = new Intent(callingActivity, ActivitySudoku.class);
        sudokuIntent.setAction(Intent.ACTION_VIEW);
        sudokuIntent.putExtra(CS_SUDOKU_URL,path);
        sudokuIntent.putExtra(CS_SAVE_PATH_,save_path);
        callingActivity.startActivity(sudokuIntent);
    }

    /**
     * Joins the save directory with the puzzle's file name and ".save"; for example, "/saves/" and
     * "/x/p1.xml" give "/saves/p1.xml.save". Returns "" when there is no puzzle path.
     */
    public static String getSaveFilePath(){
        String sSaveFilePath_;

        if ( null == sFilePath)
            return "";

        File fSudoku = new File(sFilePath);
        if (null== fSudoku)
            return "";

        sSaveFilePath_ = sSavePath;
        sSaveFilePath_ = sSaveFilePath_.concat(fSudoku.getName());
        sSaveFilePath_ = sSaveFilePath_.concat(".save");

        logger.debug("getSaveFilePath: " + sSaveFilePath_);

        return sSaveFilePath_;
    }

    public static String getFilePath() {
        return sFilePath;
    }


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sudoku_main);
		getActionBar().hide();

        // The static paths are reset so values from an earlier instance don't carry into this one.
        sFilePath = null ;
        sSavePath = null ;

        // A fresh start reads the intent, while a recreated activity takes the paths saved by
        // onSaveInstanceState.
        if (null == savedInstanceState)
        {
            Bundle extras = null;

            Intent intent = getIntent();
            if (null != intent)
                extras = intent.getExtras();

            sFilePath = extras.getString(CS_SUDOKU_URL);
            sSavePath = extras.getString(CS_SAVE_PATH_);

        }else{

            sFilePath = savedInstanceState.getString(CS_SUDOKU_URL);
            sSavePath = savedInstanceState.getString(CS_SAVE_PATH_);
        }

        // A missing file is treated like no file, which later makes getSaveFilePath return "".
        if ( null != sFilePath && !FileHelpers.exists(sFilePath))
            sFilePath = null;

        // The trailing '/' lets getSaveFilePath append the file name directly.
        if ( null != sSavePath)
            if (sSavePath.charAt(sSavePath.length()-1) != '/')
            {
                sSavePath = sSavePath.concat("/");
            }

        logger.debug("sFilePath: " + (null != sFilePath ?  sFilePath : "null"));
        logger.debug("sSavePath: " + (null != sSavePath ?  sSavePath : "null"));


        // initialize() returns whether xmlparser.parse() succeeded, and a PuzzleView is built only
        // on success.
        final boolean isParsed = initialize();

		if (isParsed) {
			RelativeLayout mainView = (RelativeLayout) findViewById(R.id.mainid);
			mainView.setBackgroundResource(R.raw.bk_copybook);
			puzzleView = new PuzzleView(this);
			// construct the view.
		} else {
			// pop the error box
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Error");
			builder.setMessage("Can't display Game");
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			// The dialog can't be cancelled, so OK is the only way out; it closes the dialog and
			// finishes the activity.
			builder.setCancelable(false);
			builder.setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							alert.cancel();
							finish();

						}

					});
			alert = builder.create();
			alert.show();

		}

		// Log the current version string.
		logger.debug("current version: " + getVersionString());

	}

	boolean initialize() {
        xmlparser p = new xmlparser();
		return p.parse();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Do not rebuild the view.
		if (puzzleView != null) {
			// The existing view is resized in place instead of being recreated.
			puzzleView.SizeChanged(this);
		}
	}

    /**
     * Writes nothing unless both paths are set. Otherwise it overwrites the file with the board
     * size, then sz*sz resolved characters with x in the outer loop and y inner, the order
     * CStorage.getStorage reads; a 9-wide board writes 81 characters. Errors are logged, not
     * thrown.
     */
    protected void onSaveMenu(){

        if(null == sSavePath || 0 == sSavePath.length()) return;
        if(null == sFilePath || 0 == sFilePath.length()) return;

        String sSaveFile = getSaveFilePath();
        logger.debug("sSave: " + sSaveFile);

        try (FileWriter fw =  new FileWriter(sSaveFile, false)) {

            int sz = puzzleView.storage.getObj().getPuzzleSize();

            fw.write("<sz>");
              fw.append(String.valueOf(sz));
            fw.write("</sz>");
            fw.write("<resolved>");
            for (int x = 0; x < sz; x++)
            for (int y = 0; y < sz; y++)
            {
                char c = puzzleView.storage.m_resolved[x][y] ;
                fw.append(c);
            }
            fw.write("</resolved>");
        } catch (Exception e) {
            logger.error("saving error", e);
        }



    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CS_SUDOKU_URL, sFilePath);
        outState.putString(CS_SAVE_PATH_, sSavePath);
    }

    @Override
    public void onBackPressed() {
        // Saving runs after super.onBackPressed(), so progress is written as the screen closes.
        super.onBackPressed();
        onSaveMenu();
    }

    public static String getVersionString() {
        String sRet = "41";
        return sRet;
    }
}
