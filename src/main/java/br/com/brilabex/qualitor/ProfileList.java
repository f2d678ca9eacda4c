/*
 * Shows the stored profiles in a list and lets the user select one, open an editor for a new or
 * existing profile, or delete one through a long-press popup. The screen works on static state in
 * Globals: the profiles collection, the profileEditing flag that decides whether a tap edits or
 * selects, and the chosen profileLocalId. Row taps reach this class through the adapter calling
 * onProfileListItemClick and onProfileListItemLongClick. Editing happens in ProfileEdit, started
 * with request code 1, and an OK result from it rebuilds the list. The caller gets RESULT_OK only
 * after a selection and RESULT_CANCELED when the user goes back.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.IProfileListItemAdapterCaller;
import br.com.brilabex.qualitor.helpers.ProfileListItemAdapter;
import br.com.brilabex.qualitor.helpers.ProfilesEntity;

import java.io.IOException;

public class ProfileList extends Activity implements IProfileListItemAdapterCaller {

    private static final String TAG = "ProfileListActivity";
    Intent intent;

    private LinearLayout profileListBackButton;
    private TextView profileListTitleBar;
    private TextView profileListTitle;
    private Button profileListEdit;
    private Button profileListAdd;
    private ListView profileList;

    Globals appDelegate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_list);

        // The cast throws ClassCastException unless the application object is a Globals instance.
        appDelegate = (Globals) getApplicationContext();

        intent = getIntent();

        profileListBackButton = (LinearLayout) findViewById(R.id.profile_list_back_button);
        profileListTitleBar = (TextView) findViewById(R.id.profile_list_title_bar);
        profileListTitle = (TextView) findViewById(R.id.profile_list_title);
        profileListEdit = (Button) findViewById(R.id.profile_list_edit);
        profileListAdd = (Button) findViewById(R.id.profile_list_add);
        profileList = (ListView) findViewById(R.id.profile_list);

        profileListTitleBar.setText(appDelegate.GetLanguageItem("ProfilesLabel", "Profiles"));
        profileListTitle.setText(appDelegate.GetLanguageItem("SelectProfileLabel", "Profile selection"));
        profileListEdit.setText(appDelegate.GetLanguageItem("EditProfileLabel", "Edit"));

        profileListBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like onBackPressed, this clears edit mode so the static flag is off the next
                // time the screen opens.
                setResult(RESULT_CANCELED, intent);
                Globals.profileEditing = false;
                finish();
                overridePendingTransition(R.anim.swipe_left_to_right_in,
                        R.anim.swipe_left_to_right_out);
            }
        });

        profileListEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit toggles a shared mode rather than opening anything, and invalidateViews
                // redraws the visible rows so they reflect the new mode.
                Globals.profileEditing = !Globals.profileEditing;
                profileList.invalidateViews();
            }
        });

        profileListAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes an empty localId instead of an existing profile's id, which is what
                // onProfileListItemClick sends in edit mode.
                OpenProfileEdit("");
            }
        });

        appDelegate.loadProfiles();
        // Guarantees Globals.profiles is non-null before LoadProfilesLvw reads its Profiles field.
        if (Globals.profiles == null || Globals.profiles.Profiles == null)
            Globals.profiles = new ProfilesEntity();

        LoadProfilesLvw();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) { // Profile edit return

            // Only an OK result ends edit mode and rebuilds the list, so a cancelled edit returns
            // to a list still in edit mode.
            if (resultCode == Activity.RESULT_OK) {

                Globals.profileEditing = false;
                LoadProfilesLvw();

            }
        }
    }

    private void OpenProfileEdit(String localId) {

        Intent intent = new Intent(ProfileList.this, ProfileEdit.class);
        intent.putExtra("localId", localId);
        startActivityForResult(intent, 1); // Activity is started with requestCode 1

        overridePendingTransition(R.anim.swipe_right_to_left_in,
                R.anim.swipe_right_to_left_out);

    }

    private void LoadProfilesLvw() {

        // A fresh adapter is built over the shared Profiles list each time, so the view always
        // shows the current in-memory contents.
        ProfileListItemAdapter adapter = new ProfileListItemAdapter(this, Globals.profiles.Profiles);
        profileList.setAdapter(adapter);

    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, intent);
        Globals.profileEditing = false;
        super.onBackPressed();
        overridePendingTransition(R.anim.swipe_left_to_right_fast_in,
                R.anim.swipe_left_to_right_fast_out);
    }

    public void onProfileListItemClick(String localId) {

        // One tap handler serves both modes: in edit mode it opens the editor, otherwise it
        // selects the profile.
        if (Globals.profileEditing) {
            OpenProfileEdit(localId);
        } else {
            // Selecting stores the id, clears the user name and persists preferences before
            // returning RESULT_OK.
            Globals.profileLocalId = localId;
            Globals.globalUserName = "";
            appDelegate.savePrefs();
            setResult(RESULT_OK, intent);
            Globals.profileEditing = false;
            finish();
            overridePendingTransition(R.anim.swipe_left_to_right_fast_in,
                    R.anim.swipe_left_to_right_fast_out);
        }
    }

    public void onProfileListItemLongClick(final String localId, View view) {

        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.attach, menu);

        // The listener below never checks which item was chosen, so any item in this menu deletes
        // the profile.
        menu.getItem(0).setTitle("Delete");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (Globals.profiles == null || Globals.profiles.Profiles == null)
                    return true;

                // Removes only the first entry whose LocalId matches, then breaks, so the loop
                // never continues over indices shifted by the removal.
                for (int i = 0; i < Globals.profiles.Profiles.size(); i++) {

                    if (Globals.profiles.Profiles.get(i).LocalId.equals(localId)) {

                        Globals.profiles.Profiles.remove(i);

                        // If saving throws, the stack trace is printed and the list view is not
                        // rebuilt, though the entry is already gone from memory.
                        try {
                            appDelegate.saveProfiles();
                            LoadProfilesLvw();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        break;
                    }
                }

                return true;
            }
        });

        popup.show();// showing popup menu

    }

    /**
     * Returns the application context rather than this activity.
     */
    public Context getContext() {
        return getApplicationContext();
    }

}
