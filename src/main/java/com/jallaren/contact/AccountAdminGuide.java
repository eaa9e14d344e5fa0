/*
 * Shows a list of account actions chosen by whether ContactCommon.mContactAccount holds an
 * account. The list is rebuilt on every resume, so returning from login or account creation shows
 * the new state. Each row pairs an icon with a title string, and a click is dispatched by that
 * title id to the login, create, switch or change screen, or to log off. Logging off clears the
 * stored password, the login flag and the in-memory account, then rebuilds the list.
 */
package com.jallaren.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.jallaren.antivirus.util.JallaRenSharedPreferences;
import com.jallaren.antivirus.util.NQSPFManager;
import com.jallaren.antivirus.util.NQSPFManager.EnumContact;
import com.jallaren.contactbackup.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Account administration: log in or create an account when logged off; switch account, change
 * the password or log off when logged in.
 */
public class AccountAdminGuide extends Activity {
	/**
	 * Set to each instance as it is created, so other code can reach this screen statically.
	 */
	public static Activity mAccountAdminGuide = null;

	/**
	 * Each row is {icon drawable, title string}; clickEntry uses the title id as the action key.
	 */
	private static final int[][] LOGGED_OFF = {
			{R.drawable.contacts_login_passport, R.string.label_login_backup_account},
			{R.drawable.contacts_create_passport, R.string.label_create_backup_account}};

	private static final int[][] LOGGED_IN = {
			{R.drawable.contacts_switch_passport, R.string.text_swtich_backup_account},
			{R.drawable.contacts_modifi_password, R.string.label_change_password},
			{R.drawable.contacts_exit_passport, R.string.text_logoff}};

	private ListView mListView;

	private int[][] mEntries;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_admin_guide);
		mAccountAdminGuide = this;
		mListView = (ListView) findViewById(R.id.account_admin_guide_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// mEntries is set in onResume before the list can be clicked, and the adapter's
				// rows follow its order, so position indexes it directly.
				clickEntry(mEntries[position][1]);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		initList();
	}

	private void initList() {
		mEntries = TextUtils.isEmpty(ContactCommon.mContactAccount) ? LOGGED_OFF : LOGGED_IN;
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int[] entry : mEntries) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("icon", entry[0]);
			row.put("title", getString(entry[1]));
			data.add(row);
		}
		mListView.setAdapter(new SimpleAdapter(this, data, R.layout.account_admin_guide_item,
				new String[] {"icon", "title"},
				new int[] {R.id.account_admin_guide_item_icon, R.id.account_admin_guide_item_title}));
	}

	private void clickEntry(int title) {
		switch (title) {
		case R.string.label_login_backup_account:
			startActivity(new Intent(this, ContactAccountLogin.class).putExtra("isFromAAG", true));
			break;
		case R.string.label_create_backup_account:
			startActivity(new Intent(this, ContactAccountCreate.class));
			break;
		case R.string.text_swtich_backup_account:
			startActivity(new Intent(this, ContactAccountSwitch.class));
			break;
		case R.string.label_change_password:
			startActivity(new Intent(this, ContactAccountChange.class));
			break;
		// Any title not matched above, which here can only be text_logoff, logs off.
		default:
			logOff();
			break;
		}
	}

	private void logOff() {
		JallaRenSharedPreferences<EnumContact> spf = NQSPFManager.getInstance(this).mContactSpf;
		// Only the login flag and password are cleared, and user stays stored. With user_state
		// false, AutoBackupReceiver skips automatic backup.
		spf.putBoolean(EnumContact.user_state, false);
		spf.putString(EnumContact.password, "");
		ContactCommon.mContactAccount = "";
		Toast.makeText(this, R.string.text_succ_logoff, Toast.LENGTH_SHORT).show();
		initList();
	}
}
