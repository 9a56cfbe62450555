/*
 * Starts the platform speech recognizer and puts what it heard into an EditText. StartActivity
 * launches the recognizer for a result with REQUEST_RETURN_CODE_VR; the calling activity's
 * onActivityResult has to pass the returned Intent to SetVoiceRecognitionResult. That method
 * writes a single match straight into the field, opens a pick-one dialog for several matches, and
 * shows a toast when nothing was recognized. A device without a recognizer gets a message box
 * instead of an exception.
 */
package net.elnolor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import net.elnolor.utils.S;
import net.elnolor.utils.U;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CVoiceRecognition {

    /**
     * Request code the caller's onActivityResult must match before handing the data to
     * SetVoiceRecognitionResult.
     */
    public final static int REQUEST_RETURN_CODE_VR = 41;

    
    public static void StartActivity(Activity activity, boolean bLong)
    {
        int n_time;

        // bLong true gives a 10000 ms minimum speech length, false gives 4000 ms.
        if(bLong)
        {
        	n_time = 10000; 
        } 
        else 
        {
        	n_time = 4000;
        }

        StartActivity(activity, n_time);

    }    


    /*
     * Launch the Android's built-in voice recognition activity
     */
    public static void StartActivity(android.app.Activity activity, long waitMSecs) { 
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Passed as a long extra, the type EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS is read as.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, waitMSecs );
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.msg_speak_now));

        try {
            // The recognized text does not come back here; it arrives later in the activity's
            // onActivityResult.
            activity.startActivityForResult(intent, REQUEST_RETURN_CODE_VR);
        } catch (ActivityNotFoundException e) {
            Logger logger = LoggerFactory.getLogger(S.log.activityMain);
            logger.error("Voice recognition error", e);
            U.msgBox(activity, R.string.msg_feature_unavailable, R.string.msg_vr_not_installed);
        }
    }

    // Protected
    protected static void ShowVRResultsDialog(final android.app.Activity a, final EditText ed_, final ArrayList<String> matches)
    {
        
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(a);
        
        builder.setTitle(a.getString(R.string.msg_search_did_you_mean));
        builder.setIcon(R.drawable.ic_btn_speak_now);
        String[] aMatches = matches.toArray(new String[0]);
        // The first match starts checked; tapping any entry closes the dialog and copies that
        // exact string into the field.
        builder.setSingleChoiceItems(aMatches, 0, // checked item: the first one
                new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.cancel();
                        ed_.setText(matches.get( item ));
                    }
                }        
        );
        
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // close dialog and clear the field
                        dialog.cancel();
                        // Cancel empties the field, discarding whatever text it held before.
                        ed_.setText( "" );
                    }
                }        
        );         
        
        // Dismissing with back goes through neither listener, so the field is left unchanged.
        builder.setCancelable(true);
        
        android.app.AlertDialog dlg = builder.create();
        
        dlg.show();


    }
    
    /*
     * Handle the results from the voice recognition activity.
     */
    public static void SetVoiceRecognitionResult(final android.app.Activity a, Intent i, EditText ed_) {
        // Strings the recognition engine thought it heard
        
        ArrayList<String> matches = null;
        // A null Intent, as when the recognizer returns no data, is treated the same as an empty
        // result list.
        if (i!=null)
            matches = i.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        
        if (matches == null || matches.size() == 0){ 
            Toast.makeText(a, a.getString(R.string.msg_speech_not_recognized_repeat), Toast.LENGTH_SHORT).show();
        } else {
            // With one match it is used directly; with, for example, three matches the user picks
            // one in the dialog.
            if(matches.size() > 1){
                ShowVRResultsDialog( a, ed_, matches );
            }else
                ed_.setText(matches.get(0)); 
        }
    } 
}
