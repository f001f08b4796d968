/*
 * Shows a one-button message dialog chosen by the "dialog_type" intent extra and closes itself
 * once that dialog goes away. The dialog is not cancelable, so its button is the only way out, and
 * dismissal routes through onDismiss to finish the activity.
 */
package com.code.lockscreen;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.code.lockscreen.app.SavedData;

public class DialogActivity extends AppCompatActivity
        implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        SavedData.s_activityManager.mainOnCreate(this);
        
        Intent it = this.getIntent();
        // A missing extra reads as 0 and falls to the default case, as does any value other than 1
        // or 2; then no builder is made, no dialog is shown and nothing here calls finish.
        final int dlgType = it.getIntExtra("dialog_type", 0);
        
        AlertDialog.Builder builder = null;
        switch (dlgType)
        {
            case 1:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("将\"直接进入系统\"设为开启");
                break;
            case 2:
                builder = new AlertDialog.Builder(this);
                builder.setMessage("设为无");
                break;
            default:
                break;
        }
        
        if (builder != null)
        {
            // The button gets no click listener; the dialog dismisses itself on the click, which
            // reaches onDismiss below.
            builder.setPositiveButton("我知道了", null);
            builder.setOnDismissListener(this);
            builder.setCancelable(false);
            builder.show();
        }
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                this.finish();
                break;
            
            default:
                break;
        }
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Finishing on dismiss keeps this otherwise empty activity from being left on screen
        // behind the closed dialog.
        this.finish();
    }
}
