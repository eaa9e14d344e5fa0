/*
 * Shows the operation-log entries (category 5) in a list and lets the user delete them. onCreate
 * sets a portrait layout with no title bar. Each onResume reloads the list: it opens a LogEngine
 * database in the app's files directory, reads the operation items, closes it and binds a new
 * LogListAdapter. The options menu offers a clean entry only while the loaded list has items.
 * Choosing it asks for confirmation, then clears category 5 in the database and reloads the list.
 */
package com.jallaren.antivirus.log;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.jallaren.contactbackup.R;

import java.util.Vector;

public class LogOperateActivity extends ListActivity implements View.OnClickListener {
    private LogListAdapter mLogLVAdapter;
    private Vector<LogItem>logVector;
    private static final int MENU_ID_LOG_CLEAN = Menu.FIRST;   

    /**
     * Builds an explicit intent for this activity with no extras, so callers need not know the
     * class.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LogOperateActivity.class);
        return intent;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLogLVAdapter = null;
        logVector = null;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.log_threat);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		initRes();
	}
    
    protected void onResume(){
    	super.onResume();
    	// Reloading on every resume means entries written while this screen was hidden show up
    	// when it returns.
    	initListView();
    }


    private void initRes() {
        
    }

    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

    }
    
    private void initListView() {
        LogEngine logEngine = new LogEngine();
        // The database stays open only for this one read; the vector keeps the items after
        // closeDB.
        logEngine.openDB(this.getFilesDir().getPath());
        logVector = logEngine.getOperateItem();
        logEngine.closeDB();
        
        // category 5: operation log
        mLogLVAdapter = new LogListAdapter(this, logVector, 5);
        setListAdapter(mLogLVAdapter);
        
    }
    
    @Override
    public void onClick(View v) {

    }

    private void clickCleanLog() {
        DialogInterface.OnClickListener dialogListner =
            new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Runs only for the positive button; the negative button has no listener and
                    // just closes the dialog.
                    doCleanLog();
                }
            };
        new AlertDialog.Builder(this).setTitle(R.string.label_log)
                .setMessage(R.string.text_clean_log_tip)
                .setPositiveButton(R.string.label_ok, dialogListner)
                .setNegativeButton(R.string.label_cancel, null).show();
    }
    
    private void doCleanLog() {
        LogEngine logEngine = new LogEngine();
        logEngine.openDB(this.getFilesDir().getPath());
        logEngine.clearLogsByCategory(5);
        logEngine.closeDB();
        // The database is already empty here; initListView then reads it again and binds a fresh
        // adapter.
        logVector.clear();
        initListView();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it is shown, so the clean item appears or disappears as
        // the list changes. Without clear, items would pile up.
        menu.clear();
        // A null vector (before the first load or after onDestroy) counts as empty.
        if ( logVector != null && logVector.size() > 0) {
            menu.add(0, MENU_ID_LOG_CLEAN, 0, R.string.text_clean_log);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_LOG_CLEAN:
                clickCleanLog();
                break;
            default:
                break;

        }
        // Returns true for every item id, including ids it does not handle.
        return true;

    }
}
