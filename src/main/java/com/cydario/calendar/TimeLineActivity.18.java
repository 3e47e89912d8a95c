package com.cydario.calendar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class TimeLineActivity extends AppCompatActivity
{
    enum SyncStatus
        {
        Enabled, Synchronizing, Problem, Disabled
        }

    private static final String[] readContactsPermission = {Manifest.permission.READ_CONTACTS};
    private int extraMargin;

    boolean useDarkTheme = false;
    int colorScheme = 0;
    private final ArrayList<Attendee> attendeeList;
    private AttendeeAdapter attendeeAdapter;
    private ListView attendeeListView;
    private TextView noAttendeeView;
    private TextView attendeeIconView;
    private TextView addAttendeeView;

    private final ArrayList<Attachment> attachmentList;
    private AttachmentAdapter attachmentAdapter;
    private ListView attachmentListView;
    private TextView noAttachmentView;
    private TextView attachmentIconView;
    private TextView addAttachmentView;

    private boolean pasteImageButtonShown;
    private Toolbar toolbar;
    private TextView searchDoneItem;
    private View searchSpaceItem;
    private EditText searchTextItem;
    private TextView searchResultItem;
    private ImageView searchForwardItem;
    private ImageView searchBackwardItem;
    private boolean customMenuItems;
    private boolean hasReadWriteCalendarPermission;
    private boolean hasReadContactsPermission;
    private boolean hasPostNotificationsPermission;
    SyncStatus syncStatus;

    AlertDialog alertDialogShownPrime;
    TimeLineView timeLineView;
    private View dialogViewShown;
    private boolean dialogViewChanged;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
        {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
            {
            case 0: // contact returned
                if (resultCode == Activity.RESULT_OK)
                    {
                    Uri result = null;
                    String name = "";
                    String email = "";
                    boolean securityProblem = false;
                    String[] projection;
                    Cursor cursor;

                    if (data != null)
                        result = data.getData();
                    if (result != null)  // got contact data
                        {
                        try
                            {
                            projection = new String[]{"display_name", "data1"};
                            cursor = getContentResolver().query(result, projection, null, null, null);
                            if(cursor != null)
                                {
                                if (cursor.moveToFirst())
                                    {
                                    int nameColumn = cursor.getColumnIndex("display_name");
                                    int emailColumn = cursor.getColumnIndex("data1");
                                    if ((nameColumn != -1) && (emailColumn != -1))
                                        {
                                        name = StringTools.convertLineBreaks(cursor.getString(nameColumn), null);
                                        email = StringTools.convertLineBreaks(cursor.getString(emailColumn), null);
                                        }
                                    }
                                cursor.close();
                                }
                            else
                                {
                                // A null cursor is treated like a failed query: result and name
                                // are set to null, so the "abort" message is shown below instead
                                // of the security message.
                                result = null;
                                name = null;
                                }
                            }
                        catch (final SecurityException ignored)
                            {
                            securityProblem = true;
                            }
                        catch (final Exception | Error ignored)
                            {
                            result = null;
                            name = null;
                            }
                        // A SecurityException while reading the contact means the contacts
                        // permission is missing, so the user is asked for it once; when the
                        // permission is already held, only the abort message is shown.
                        if(securityProblem)
                            {
                            Snack.makeText(this, R.string.general_security_problem_toast, Snack.Type.Error).show();
                            if(!hasReadContactsPermission)  // ask for the contacts permission after a short delay
                                {
                                // The permission request is delayed by 1000 ms so the error
                                // message can appear first; a rationale dialog is shown only when
                                // the system asks for one and no other primary dialog is open.
                                timeLineView.postDelayed(new Runnable()
                                    {
                                    public void run()
                                        {
                                        timeLineView.clearScrolledAndZoomedToToday();
                                        if(ActivityCompat.shouldShowRequestPermissionRationale(TimeLineActivity.this, Manifest.permission.READ_CONTACTS) && (alertDialogShownPrime == null))
                                            {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(TimeLineActivity.this, Calendar.getAlertDialogTheme(useDarkTheme, colorScheme));
                                            builder.setMessage(R.string.calendar_read_contacts_message).setCancelable(false).setPositiveButton(R.string.general_OK, new DialogInterface.OnClickListener()
                                                {
                                                public void onClick(DialogInterface dialog, int which)
                                                    {
                                                    // The dialog reference is cleared before the
                                                    // permission is requested, so a later request is not
                                                    // blocked by a dialog that is already closed.
                                                    alertDialogShownPrime = null;
                                                    ActivityCompat.requestPermissions(TimeLineActivity.this, readContactsPermission, 1);
                                                    }
                                                });
                                            AlertDialog alertDialog = builder.create();
                                            alertDialog.setTitle(getString(R.string.calendar_permission_title));
                                            alertDialogShownPrime = alertDialog;
                                            try
                                                {
                                                alertDialog.show();
                                                }
                                            catch(final Exception | Error ignored) {}
                                            }
                                        else
                                            ActivityCompat.requestPermissions(TimeLineActivity.this, readContactsPermission, 1);
                                        }
                                    }, 1000L);
                                }
                            else
                                Snack.makeText(this, R.string.general_add_attendee_abort_toast, Snack.Type.Error).show();
                            }
                        else
                            {
                            if (name != null && !name.isEmpty() && email != null && !email.isEmpty())  // got the data
                                {
                                if((attendeeAdapter != null) && (attendeeListView != null) && (noAttendeeView != null))
                                    {
                                    // The attendee list is copied before the adapter is cleared,
                                    // because clearing the adapter may also empty attendeeList if
                                    // it is the adapter's own backing list; addAll from the copy
                                    // then fills it again.
                                    final ArrayList<Attendee> copyAttendeeList = new ArrayList<>(attendeeList);

                                    // The first entry hides the placeholder text, shows the list,
                                    // and gives the icon and add button a top margin of
                                    // extraMargin so they line up with the list's first row.
                                    if(copyAttendeeList.size() == 0)  // attendee list is empty
                                        {
                                        noAttendeeView.setVisibility(View.GONE);  // no more "anonymous" attendee
                                        attendeeListView.setVisibility(View.VISIBLE);

                                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)attendeeIconView.getLayoutParams();
                                        layoutParams.setMargins(0, extraMargin, 0, 0);
                                        attendeeIconView.setLayoutParams(layoutParams);
                                        attendeeIconView.requestLayout();

                                        layoutParams = (LinearLayout.LayoutParams)addAttendeeView.getLayoutParams();
                                        layoutParams.setMargins(0, extraMargin, 0, 0);
                                        addAttendeeView.setLayoutParams(layoutParams);
                                        addAttendeeView.requestLayout();
                                        }
                                    Attendee attendee = null;
                                    for(Attendee currentAttendee : copyAttendeeList)
                                        {
                                        if(currentAttendee.name.equals(name) && currentAttendee.email.equals(email))
                                            {
                                            attendee = currentAttendee;
                                            break;
                                            }
                                        }
                                    // A contact that is already listed, with the same name and
                                    // email, is moved to the end instead of being added twice, so
                                    // picking the same person again never makes a duplicate.
                                    if(attendee != null)
                                        {
                                        copyAttendeeList.remove(attendee);
                                        copyAttendeeList.add(attendee);
                                        }
                                    else
                                        {
                                        // A new attendee starts with all three numeric fields at
                                        // zero.
                                        attendee = new Attendee(name, email, 0, 0, 0);
                                        copyAttendeeList.add(attendee);
                                        }
                                    attendeeAdapter.clear();
                                    attendeeAdapter.addAll(copyAttendeeList);
                                    attendeeAdapter.notifyDataSetChanged();

                                    dialogViewChanged = true;
                                    }
                                else  // error with attendee list
                                    Snack.makeText(this, R.string.general_add_attendee_abort_toast, Snack.Type.Error).show();
                                }
                            else  // no data
                                Snack.makeText(this, R.string.general_add_attendee_abort_toast, Snack.Type.Error).show();
                            }
                        }
                    else  // did not get any contact data
                        Snack.makeText(this, R.string.general_add_attendee_abort_toast, Snack.Type.Error).show();
                    }
                break;
            case 1: // attachment returned
                if (resultCode == Activity.RESULT_OK)
                    {
                    Uri result = null;
                    String name = "";
                    String type = "";
                    if (data != null)
                        {
                        result = data.getData();
                        // The returned URI is passed through replaceProblematicUri before anything
                        // reads its name, type or content.
                        result = ContentTools.replaceProblematicUri(result);
                        }
                    if (result != null)  // got attachment data
                        {
                        // The file name starts as the last path segment, cut after any separator;
                        // for content URIs a display name, or else the provider's file name,
                        // replaces it.
                        name = result.getLastPathSegment();
                        if (name != null)
                            if (name.contains(File.separator))
                                name = name.substring(name.lastIndexOf(File.separator) + 1);
                        if(ContentTools.isContentUri(result))
                            {
                            String displayname = ContentTools.getDisplayNameForUri(this, result);
                            String filename = ContentTools.getFilenameForUri(this, result);
                            if((displayname != null) && !displayname.isEmpty())
                                {
                                if (displayname.contains(File.separator))
                                    name = displayname.substring(displayname.lastIndexOf(File.separator) + 1);
                                else
                                    name = displayname;
                                }
                            else if((filename != null) && !filename.isEmpty())
                                {
                                try
                                    {
                                    name = new File(filename).getName();
                                    if (name != null)
                                        if (name.contains(File.separator))
                                            name = name.substring(name.lastIndexOf(File.separator) + 1);
                                    }
                                catch (Exception | Error ignored)
                                    {
                                    name = "";
                                    }
                                }
                            String result_type = ContentTools.getMIMETypeForUri(this, result);
                            // When the provider gives no MIME type, the extension after the last
                            // period of the provider's file name is looked up; with no period or
                            // no known extension the type stays application/octet-stream. For
                            // example, "scan.pdf" gives "pdf" and then application/pdf.
                            if((result_type == null) || result_type.isEmpty())
                                {
                                // for some reason, we did not get the MIME type, so try getting it from the extension (if there is one)
                                type = "application/octet-stream";  // use this as default
                                if((filename != null) && !filename.isEmpty())
                                    {
                                    int findPeriod = filename.lastIndexOf('.');
                                    if(findPeriod >= 0)
                                        {
                                        String extension = filename.substring(findPeriod + 1);
                                        result_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                        if(result_type != null)
                                            type = result_type;
                                        }
                                    }
                                }
                            else
                                type = result_type;
                            }
                        else  // this is not a content uri, so we will need to try getting the type from the name
                            {
                            // For other URIs the type comes from the name's extension; an empty
                            // name leaves type empty, and the empty-name check below then rejects
                            // the attachment.
                            if((name != null) && !name.isEmpty())
                                {
                                type = "application/octet-stream";  // use this as default
                                int findPeriod = name.lastIndexOf('.');
                                if(findPeriod >= 0)
                                    {
                                    String extension = name.substring(findPeriod + 1);
                                    String result_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                    if(result_type != null)
                                        type = result_type;
                                    }
                                }
                            }
                        // Line breaks are removed from name and type before use, since both are
                        // stored as single-line fields; a null turns into "" here.
                        name = StringTools.convertLineBreaks(name, "");
                        type = StringTools.convertLineBreaks(type, "");
                        if(!name.isEmpty())
                            {
                            // Each attachment gets a fresh random directory, so two attachments
                            // with the same file name never overwrite each other; the stored path
                            // is "<uuid>/<name>", relative to that storage area.
                            UUID denotingID;  // the UUID to be used as the directory name to guarantee that each id is unique
                            InputStream input;
                            OutputStream output;
                            File file = null;
                            boolean attachmentCopied = false;
                            denotingID = UUID.randomUUID();  // get the id to be used as the directory name
                            try
                                {
                                // Reads go through a single 1048576-byte buffer, so memory use
                                // stays fixed however large the attachment is; an OutOfMemoryError
                                // here is shown as its own message.
                                byte[] buffer = new byte[1048576];  // 1MB
                                input = getContentResolver().openInputStream(result);
                                file = ExternalStorage.getFile(this, denotingID.toString(), name);
                                output = new FileOutputStream(file);
                                // The copy loop stops on a non-positive read count, so a stream
                                // that returns -1 at its end ends the loop, and an empty source
                                // still produces an empty file that counts as copied.
                                int readBytes = input.read(buffer, 0, 1048576);
                                while(readBytes > 0)
                                    {
                                    output.write(buffer, 0, readBytes);
                                    readBytes = input.read(buffer, 0, 1048576);
                                    }
                                output.flush();
                                output.close();
                                input.close();
                                attachmentCopied = true;
                                }
                            catch(final SecurityException ignored)
                                { Snack.makeText(this, R.string.general_security_problem_toast, Snack.Type.Error).show(); }
                            catch(final OutOfMemoryError ignored)
                                { Snack.makeText(this, R.string.general_out_of_memory_toast, Snack.Type.Error).show(); }
                            catch(final Exception | Error ignored) {}
                            // The file is only added to the list when the copy finished and the
                            // file exists, and only while an event dialog is open; with no dialog
                            // the file stays copied but is not listed, and no message is shown.
                            if(attachmentCopied && file.exists())
                                {
                                if(dialogViewShown != null)
                                    {
                                    if ((attachmentAdapter != null) && (attachmentListView != null) && (noAttachmentView != null))
                                        {
                                        final ArrayList<Attachment> copyAttachmentList = new ArrayList<>(attachmentList);

                                        if (copyAttachmentList.size() == 0)  // attachment list is empty
                                            {
                                            noAttachmentView.setVisibility(View.GONE);  // no more "anonymous" attachment
                                            attachmentListView.setVisibility(View.VISIBLE);

                                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) attachmentIconView.getLayoutParams();
                                            layoutParams.setMargins(0, extraMargin, 0, 0);
                                            attachmentIconView.setLayoutParams(layoutParams);
                                            attachmentIconView.requestLayout();

                                            layoutParams = (LinearLayout.LayoutParams) addAttachmentView.getLayoutParams();
                                            layoutParams.setMargins(0, extraMargin, 0, 0);
                                            addAttachmentView.setLayoutParams(layoutParams);
                                            addAttachmentView.requestLayout();
                                            }
                                        final Attachment attachment = new Attachment(name, denotingID + File.separator + name, type);
                                        copyAttachmentList.add(attachment);
                                        attachmentAdapter.clear();
                                        attachmentAdapter.addAll(copyAttachmentList);
                                        attachmentAdapter.notifyDataSetChanged();

                                        dialogViewChanged = true;
                                        }
                                    else  // error with attachment list
                                        Snack.makeText(this, R.string.general_add_attachment_abort_toast, Snack.Type.Error).show();
                                    }
                                }
                            else  // error copying attachment
                                Snack.makeText(this, R.string.general_add_attachment_abort_toast, Snack.Type.Error).show();
                            }
                        else  // name is empty
                            Snack.makeText(this, R.string.general_add_attachment_abort_toast, Snack.Type.Error).show();
                        }
                    else  // no data
                        Snack.makeText(this, R.string.general_add_attachment_abort_toast, Snack.Type.Error).show();
                    }
                break;
            }
        }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
        {
        switch(requestCode)
            {
            case 0:  // read and write calendar
                // Calendar access counts as granted only when both results, read and write, are
                // present and granted; anything else, including a cancelled request with an empty
                // array, disables sync.
                if((grantResults.length > 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED))
                    {
                    hasReadWriteCalendarPermission = true;
                    syncStatus = SyncStatus.Enabled;
                    setSyncIcon();
                    }
                else
                    {
                    hasReadWriteCalendarPermission = false;
                    syncStatus = SyncStatus.Disabled;
                    setSyncIcon();
                    }
                break;
            case 1:  // read contacts
                // An empty grantResults array, as sent when the request is cancelled, counts as a
                // denial.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    hasReadContactsPermission = true;
                else
                    hasReadContactsPermission = false;
                break;
            case 2:  // post notifications
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    hasPostNotificationsPermission = true;
                else
                    hasPostNotificationsPermission = false;
                break;
            }
        }

    /**
     * Hides the keyboard of whatever view has focus; with no focused view or no window token it
     * does nothing.
     */
    private void hideSoftKeyboard()
        {
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager != null)
            {
            View focusView = getCurrentFocus();
            if(focusView != null)
                {
                IBinder token = focusView.getWindowToken();
                if(token != null)
                    inputManager.hideSoftInputFromWindow(token, 0);
                }
            }
        }

    /**
     * Replaces the toolbar menu with a custom search bar in the action bar; any failure to build
     * it shows an error and closes the activity.
     */
    private void showSearchDialog()
        {
        TimeLineActivity.this.hideImageButtonAnimation();
        if(pasteImageButtonShown)
            hidePasteEventImageButtonAnimation();
        TextWatcher searchTextWatcher = new TextWatcher()
            {
            public void beforeTextChanged(final CharSequence charsequence, final int i, final int j, final int k)
                {
                }

            public void onTextChanged(final CharSequence charsequence, final int i, final int j, final int k)
                {
                }

            // Spans are removed from the pasted or typed text so only plain text is searched, and
            // the result count "index of total" is updated after every change.
            public void afterTextChanged(final Editable editable)
                {
                EditableTools.removeSpans(editable);
                String searchPattern = editable.toString();
                if(searchPattern == null)
                    searchPattern = "";
                timeLineView.searchForText(searchPattern);
                searchResultItem.setText(getString(R.string.general_search_result, timeLineView.getSearchResultIndex(), timeLineView.getNumberOfSearchResults()));
                searchTextItem.requestFocus();
                }
            };
        View.OnClickListener searchClickListener = new View.OnClickListener()
            {
            public void onClick(View view)
                {
                dismissTooltip();
                switch (view.getId())
                    {
                    case R.id.timelineviewsearch_done:
                        hideSearchDialog();
                        return;
                    case R.id.timelineviewsearch_backward:
                        timeLineView.searchNext(-1);
                        searchResultItem.setText(getString(R.string.general_search_result, timeLineView.getSearchResultIndex(), timeLineView.getNumberOfSearchResults()));
                        searchTextItem.requestFocus();
                        return;
                    case R.id.timelineviewsearch_forward:
                        timeLineView.searchNext(1);
                        searchResultItem.setText(getString(R.string.general_search_result, timeLineView.getSearchResultIndex(), timeLineView.getNumberOfSearchResults()));
                        searchTextItem.requestFocus();
                        // Forward ends with break and the other cases with return; both leave the
                        // method.
                        break;
                    }
                }
            };
        View.OnLongClickListener searchLongClickListener = new View.OnLongClickListener()
            {
            public boolean onLongClick(View view)
                {
                int[] location = {0, 0};
                view.getLocationOnScreen(location);
                // The tooltip is centred horizontally on the pressed button, using its content
                // description as its text.
                showTooltip(location[0] + view.getWidth() / 2, view.getContentDescription(), false);
                return true;
                }
            };
        View.OnHoverListener searchHoverListener = new View.OnHoverListener()
            {
            public boolean onHover(View view, MotionEvent motionEvent)
                {
                // Both entering and leaving a hover close any open tooltip, so at most one stays
                // on screen; only entering opens a new one.
                if((motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER) || (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT))
                    dismissTooltip();
                if(motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER)
                    {
                    int[] location = {0, 0};
                    view.getLocationOnScreen(location);
                    showTooltip(location[0] + view.getWidth() / 2, view.getContentDescription(), true);
                    }
                return true;
                }
            };
        // customMenuItems is set before hideOptionsMenu so the options menu stays hidden while the
        // search bar is shown.
        customMenuItems = true;
        hideOptionsMenu();
        try
            {
            final ActionBar actionBar = getSupportActionBar();
            final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            final LinearLayout linearLayout = new LinearLayout(TimeLineActivity.this);
            final LayoutInflater inflater = Calendar.getLayoutInflater(TimeLineActivity.this, useDarkTheme, colorScheme);

            inflater.inflate(useDarkTheme ? R.layout.timelineviewsearchmenu_darklayout : R.layout.timelineviewsearchmenu_layout, linearLayout, true);
            actionBar.setCustomView(linearLayout, layoutParams);
            actionBar.setDisplayShowCustomEnabled(true);
            final View actionBarView = actionBar.getCustomView();
            searchDoneItem = actionBarView.findViewById(R.id.timelineviewsearch_done);
            searchDoneItem.setOnClickListener(searchClickListener);
            searchDoneItem.setOnLongClickListener(searchLongClickListener);
            searchDoneItem.setOnHoverListener(searchHoverListener);
            searchSpaceItem = actionBarView.findViewById(R.id.timelineviewsearch_space);
            searchTextItem = actionBarView.findViewById(R.id.timelineviewsearch_text);
            searchTextItem.getBackground().mutate().clearColorFilter();
            searchTextItem.setHighlightColor(CalendarPrefs.getPrimaryAccentColor(TimeLineActivity.this));
            searchTextItem.addTextChangedListener(searchTextWatcher);
            searchResultItem = actionBarView.findViewById(R.id.timelineviewsearch_result);
            searchResultItem.setText(getString(R.string.general_search_result, 0, 0));
            searchBackwardItem = actionBarView.findViewById(R.id.timelineviewsearch_backward);
            searchBackwardItem.setOnClickListener(searchClickListener);
            searchBackwardItem.setOnLongClickListener(searchLongClickListener);
            searchBackwardItem.setOnHoverListener(searchHoverListener);
            searchForwardItem = actionBarView.findViewById(R.id.timelineviewsearch_forward);
            searchForwardItem.setOnClickListener(searchClickListener);
            searchForwardItem.setOnLongClickListener(searchLongClickListener);
            searchForwardItem.setOnHoverListener(searchHoverListener);

            // Below 400 dp of width the done label, the spacer and the result counter are dropped
            // to leave room for the text field.
            if(getResources().getConfiguration().screenWidthDp < 400)  // very little room
                {
                searchDoneItem.setText("");
                searchSpaceItem.setVisibility(View.GONE);
                searchResultItem.setVisibility(View.GONE);
                }

            // An empty search is started right away, so the counter shows the empty result rather
            // than the placeholder 0 of 0 set above.
            timeLineView.searchForText("");
            searchResultItem.setText(getString(R.string.general_search_result, timeLineView.getSearchResultIndex(), timeLineView.getNumberOfSearchResults()));
            }
        catch(final InflateException ignored)
            {
            try
                {
                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                }
            catch(final Exception | Error ignored2) {}
            finish();
            }
        catch(final Exception ignored)
            {
            try
                {
                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                }
            catch(final Exception | Error ignored2) {}
            finish();
            }
        catch(final Error ignored)
            {
            try
                {
                Snack.makeText(TimeLineActivity.this, R.string.general_cannot_inflate_view_toast, Snack.Type.Error).show();
                }
            catch(final Exception | Error ignored2) {}
            finish();
            }
        }

    /**
     * Undoes showSearchDialog in reverse: the custom bar goes away, a null pattern ends the
     * search, and the toolbar and menu return before customMenuItems is cleared.
     */
    private void hideSearchDialog()
        {
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayShowCustomEnabled(false);
        timeLineView.searchForText(null);
        toolbar.setVisibility(View.VISIBLE);
        hideSoftKeyboard();
        showOptionsMenu();
        customMenuItems = false;
        showImageButtonAnimation();
        }
    }
