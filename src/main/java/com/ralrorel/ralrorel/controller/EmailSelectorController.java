/*
 * Loads the device's email contacts in the background for the email selector screen and reports
 * progress through a four-value state; the attached activity is told of every change.
 * RefreshContacts moves to EMAILS_STARTED and starts a worker thread. The worker refills the
 * shared contact list only when it is marked as changed, then on the UI thread clears that mark,
 * moves to EMAILS_FINISHED, and leaves the screen with a message if the list is empty. An activity
 * must be attached before refreshing, since the worker uses it.
 */
package com.ralrorel.ralrorel.controller;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.ralrorel.ralrorel.R;
import com.ralrorel.ralrorel.activities.EmailSelectorActivity;
import com.ralrorel.ralrorel.helpers.AppHelper;

import java.util.ArrayList;

public class EmailSelectorController {
    private static final String TAG = "EmailSelectorController";
    public enum EmailSelectorStates {
        CREATED,
        EMAILS_STARTED,
        EMAILS_FINISHED,
        CLOSED
    }

    private AOSModel model = null;
    /**
     * Starts true so the first refresh always queries the contacts provider; later refreshes reuse
     * the list until setContactsChangedStatus is called.
     */
    private boolean contactsWereChanged = true;

    private final ArrayList<EmailSelectorListAdapter.Contact> contacts = new ArrayList<>();

    private EmailSelectorActivity emailSelectorActivity = null;
    public void setEmailSelectorActivity(EmailSelectorActivity emailSelectorActivity)
    {
        this.emailSelectorActivity = emailSelectorActivity;
    }
    public EmailSelectorActivity getEmailSelectorActivity() { return emailSelectorActivity;}


    private EmailSelectorStates state = EmailSelectorStates.CREATED;
    public EmailSelectorController(AOSModel _model){
        model = _model;
    }


    public ArrayList<EmailSelectorListAdapter.Contact> getContacts() {
        return contacts;
    }

    public void setState(EmailSelectorStates _state)
    {
        state = _state;

        if (getEmailSelectorActivity() != null)
        {
            getEmailSelectorActivity().OnStateChanged();
        }
    }

    public EmailSelectorStates getState()
    {
        return state;
    }

    /**
     * The projection order fixes the column indices collectEmails reads: 0 name, 1 address, 2
     * photo id.
     */
    private Cursor getEmailsCursor(Context context)
    {
        return context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA , ContactsContract.CommonDataKinds.Email.PHOTO_ID},
                ContactsContract.Data.MIMETYPE + " = ?",
                new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE },
                "display_name ASC");
    }

    /**
     * True when at least one email row exists; the cursor is closed even if the read throws.
     */
    public boolean isAnyEmailExist(Context context)
    {
        Cursor cr = getEmailsCursor(context);
        try {
            return cr.moveToNext();
        } finally {
            cr.close();
        }
    }

    public void setContactsChangedStatus()
    {
        contactsWereChanged = true;
    }

    public void RefreshContacts(){
        // The check and the state change happen on the calling thread, so while a load is running,
        // further calls start no second thread.
        if (getState() != EmailSelectorStates.EMAILS_STARTED) {
            setState(EmailSelectorStates.EMAILS_STARTED);
            EmailCollectorThread emailCollector = new EmailCollectorThread();
            emailCollector.start();
        }
    }
    class EmailCollectorThread extends Thread{
        @Override
        public void run() {

            if (contactsWereChanged) {
                collectEmails();
            }

            getEmailSelectorActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag and state are updated on the UI thread, after the worker has
                    // finished filling the list.
                    contactsWereChanged = false;
                    setState(EmailSelectorStates.EMAILS_FINISHED);

                    if (contacts.size()==0) {
                        AppHelper.showMessage(getEmailSelectorActivity(), getEmailSelectorActivity().getString(R.string.no_contacts));
                        getEmailSelectorActivity().onBackPressed();
                    }

                }
            });
        }
    }

    private void collectEmails() {
        contacts.clear();
        Cursor cr = getEmailsCursor(getEmailSelectorActivity());
        try {
            while (cr.moveToNext()) {
                contacts.add(new EmailSelectorListAdapter.Contact(cr.getString(0), cr.getString(1), cr.getLong(2)));
            }
        }
        finally {
            cr.close();
        }
    }
}
