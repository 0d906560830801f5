/*
 * Lets the user pick contacts' email addresses and adds the chosen ones to a recipient list. A
 * controller in the shared model loads the contacts, and OnStateChanged shows a spinner and then
 * fills the adapter. A contacts observer flags changes, and each resume asks for a refresh. The
 * select button merges valid, new addresses into a target list and leaves through back, which
 * resets the controller to CREATED.
 */
package com.ralrorel.ralrorel.activities;

import android.database.ContentObserver;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.controller.AOSModel;
import com.ralrorel.ralrorel.controller.EmailSelectorController;
import com.ralrorel.ralrorel.controller.EmailSelectorListAdapter;
import com.ralrorel.ralrorel.helpers.AppHelper;
import com.ralrorel.ralrorel.listeners.StateListener;

import java.util.ArrayList;

public class EmailSelectorActivity extends AppActivity implements StateListener {
	private AOSModel model = null;
	private EmailSelectorListAdapter listAdapter = null;
	private ListView list = null;
	private Button selectButton = null;
	private ProgressBar progressBarGetContacts = null;
	private MyContentObserver contactObserver = null;
	private static final String TAG = "EmailSelectorActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.w(TAG, String.format("onCreate %s", toString()));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emailselector);
		model = AOSModel.getInstance();
		if (model == null) {
			AppHelper.reloginApp(this);
		} else {
			findViews();
			setListeners();
			// The spinner starts hidden; OnStateChanged shows it while contacts load.
			progressBarGetContacts.setVisibility(View.GONE);
			listAdapter = new EmailSelectorListAdapter(this,
					R.layout.emailselectoritem);
			list.setAdapter(listAdapter);
			model.getEmailSelectorController().setEmailSelectorActivity(this);
			EmailSelectorController.EmailSelectorStates state = model
					.getEmailSelectorController().getState();
			// CREATED is the state onBackPressed leaves behind, so a new screen after an earlier
			// visit flags contacts as changed before onResume refreshes them.
			if (state == EmailSelectorController.EmailSelectorStates.CREATED) {
				model.getEmailSelectorController().setContactsChangedStatus();
			}
			contactObserver = new MyContentObserver();
			// It is registered on the application context with descendants included, so changes
			// under any contact URI trigger it; onDestroy unregisters it on the same context.
			getApplicationContext()
					.getContentResolver()
					.registerContentObserver(
							ContactsContract.Contacts.CONTENT_URI, true,
							contactObserver);

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// When onCreate took the relogin path, model is null and there is nothing to refresh.
		if (model != null) {
			model.getEmailSelectorController().RefreshContacts();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		model.getEmailSelectorController().setState(
				EmailSelectorController.EmailSelectorStates.CREATED);
	}

	private void setListeners() {
		selectButton.setOnClickListener(new SelectButtonOnClickListener());
		list.setOnItemClickListener(new ListOnItemClickListener());

	}

	@Override
	protected void onDestroy() {
		// The relogin path in onCreate registers no observer.
		if (contactObserver != null) {
			getApplicationContext().getContentResolver().unregisterContentObserver(
					contactObserver);
		}
		super.onDestroy();
	}

	private void findViews() {
		list = (ListView) findViewById(R.id.contactsListView);
		selectButton = (Button) findViewById(R.id.selectButton);
		progressBarGetContacts = (ProgressBar) findViewById(R.id.progressBarGetContacts);
	}

	class ListOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String email = listAdapter.getItem(position).Email;
			// A selected row can always be deselected, but an unselected row is selected only if
			// its address passes isValidEmail; for a malformed address the message shows and the
			// row stays unselected.
			if (listAdapter.isSelected(position) || AppHelper.isValidEmail(
					email)) {
				listAdapter.setSelected(position,
						!listAdapter.isSelected(position));
				listAdapter.notifyDataSetChanged();
			} else {
				AppHelper.showMessage(EmailSelectorActivity.this, getString(R.string.email_is_not_valid));
			}
		}
	}

	class SelectButtonOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			ArrayList<EmailSelectorListAdapter.Contact> selectedMails;
			// The target is the file browser controller's list when one exists, otherwise the
			// model's list; selected contacts are appended to the returned list.
			if (model.getShareWebAccessController().getFileBrowserController() == null) {
				selectedMails = model.getEmails();
			} else {
				selectedMails = model.getShareWebAccessController()
						.getFileBrowserController().getEmails();
			}
			for (int i = 0; i < listAdapter.getCount(); i++) {
				if (listAdapter.isSelected(i)) {
					String email = listAdapter.getItem(i).Email;
					boolean alreadyInList = false;
					// The match is exact, case-sensitive string equality over the whole list, so
					// an address differing only in letter case is added as new.
					for (EmailSelectorListAdapter.Contact contact : selectedMails) {
						alreadyInList |= email.equals(contact.Email);
					}
					if (!alreadyInList && AppHelper.isValidEmail(email)) {
						selectedMails.add(listAdapter.getItem(i));
					}
				}
			}
			// Calls this activity's onBackPressed, which closes the screen and resets the
			// controller to CREATED.
			onBackPressed();
		}
	}

	private class MyContentObserver extends ContentObserver {
		public MyContentObserver() {
			// No Handler is given, so onChange runs on the thread that delivers the notification,
			// not the UI thread; it only flags the controller.
			super(null);

		}

		@Override
		public void onChange(boolean selfChange) {
			model.getEmailSelectorController().setContactsChangedStatus();
			super.onChange(selfChange);
		}
	}

	@Override
	public void OnStateChanged() {
		EmailSelectorController.EmailSelectorStates state = model
				.getEmailSelectorController().getState();
		switch (state) {
		// EMAILS_STARTED shows the spinner; EMAILS_FINISHED hides it and passes the loaded
		// contacts to the adapter's cloneData. Other states change nothing.
		case EMAILS_STARTED:
			progressBarGetContacts.setVisibility(View.VISIBLE);
			break;
		case EMAILS_FINISHED:
			progressBarGetContacts.setVisibility(View.GONE);
			listAdapter.cloneData(model.getEmailSelectorController()
					.getContacts());
			break;
		default:
			break;
		}

	}
}
