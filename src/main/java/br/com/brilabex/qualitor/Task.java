/*
 * Shows one task record from the shared Globals.loadedRecords array, chosen by the "itemCode"
 * intent extra, as a detail page and, when the contact has an address or the caller asks for it, a
 * map page. onCreate first loads the record (RefreshTaskInfos) and works out which pages exist
 * (RefreshAvaiableButtons), then wires the toolbar, the sliding side menu and the two layout
 * fragments; SetCurrentItem switches pages by hiding one fragment and showing the other. Finish,
 * cancel and reopen each go through a yes/no dialog, a progress dialog and a worker thread, whose
 * callbacks clear the thread field, close the dialog and, on success, reload the record and return
 * to the detail page. The nested TaskDetail and TaskMap fragments read jsonItem, jsonTask and
 * posMap straight from this activity; TaskMap geocodes the contact's address on the first location
 * fix, marks it and shows the distance.
 */
package br.com.brilabex.qualitor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.CollapseAnimation;
import br.com.brilabex.qualitor.helpers.ExpandAnimation;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.OnSwipeTouchListener;
import br.com.brilabex.qualitor.helpers.TextHelper;
import br.com.brilabex.qualitor.helpers.TransparentSupportMap;
import br.com.brilabex.qualitor.threads.ISetCancelTaskCaller;
import br.com.brilabex.qualitor.threads.ISetFinishTaskCaller;
import br.com.brilabex.qualitor.threads.ISetReopenTaskCaller;
import br.com.brilabex.qualitor.threads.SetCancelTaskThread;
import br.com.brilabex.qualitor.threads.SetFinishTaskThread;
import br.com.brilabex.qualitor.threads.SetReopenTaskThread;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three caller interfaces let each worker thread report back to this activity in one of three
 * ways: success, failure with a message, or cancellation.
 */
@SuppressWarnings("FieldCanBeLocal")
public class Task extends FragmentActivity implements ISetFinishTaskCaller, ISetCancelTaskCaller, ISetReopenTaskCaller {

    /**
     * Request code that TaskMap passes to requestPermissions and that onRequestPermissionsResult
     * checks, so both sides must use this same value.
     */
    public static final int REQUEST_LOCATION = 1;
    private static final String TAG = "TaskActivity";

    /**
     * Tags passed through showQuestionYesNo into onShowQuestionYes, where they are compared with
     * equals to pick which request to start.
     */
    private final String QUESTION_FINISH = "FINISH";
    private final String QUESTION_CANCEL = "CANCEL";
    private final String QUESTION_REOPEN = "REOPEN";

    /**
     * Both fragments are looked up by id in onCreate and are then only hidden or shown, never
     * replaced, so each keeps its views across page switches.
     */
    Fragment fragmentDetail = null;
    Fragment fragmentMap = null;

    private ProgressDialog progressDialog = null;

    /**
     * jsonItem is the first record whose "itemCode" matches, and jsonTask is element 0 of that
     * record's "task" array; either stays null when nothing matches or the array cannot be read.
     */
    protected JSONObject jsonItem = null;
    protected JSONObject jsonTask = null;

    protected Globals appDelegate = null;

    private Intent intent = null;
    /**
     * If the extra is missing this is null, and String.equals(null) is false, so no record matches
     * and jsonItem stays null.
     */
    protected String itemCode = "";

    /**
     * Menu width in pixels; it starts at percMenuWidth of the screen and is recomputed once the
     * menu has been measured.
     */
    private int taskMenuWidth;
    private float percMenuWidth = 0.75f;
    /**
     * -1 means the menu has not been measured yet; ShowMainMenu measures it only while the value
     * is -1, and RefreshAndGoToDetails sets it back to -1 after a status change.
     */
    private int taskDynamicMenuWidth = -1;
    private LinearLayout taskBackButton;
    private TextView taskTitleBar;
    private ImageView taskMenuButtonImage;

    private DisplayMetrics metrics;
    private TaskMenu taskMenu = null;
    private LinearLayout mainForm;
    /**
     * Set only by ShowMainMenu and HideMainMenu; it keeps either animation from running twice and
     * lets the back key close the menu first.
     */
    public boolean isMenuExpanded = false;

    /**
     * Page indexes: the detail page is 0 whenever a task exists, and the map page, if present, is
     * 1. A value of -1 in posDetail or posMap means that page does not exist.
     */
    protected int currentItem = 0;
    protected int pageCount = 0;
    protected int posDetail = -1;
    protected int posMap = -1;

    /**
     * Stays empty unless jsonTask has a non-empty "taskId"; it is shown in the title bar and sent
     * to all three worker threads.
     */
    protected String taskId = "";

    private LinearLayout taskToolbarDetailItem;
    private TextView taskToolbarDetailText;
    private ImageView taskToolbarDetailIcon;

    private LinearLayout taskToolbarMapItem;
    private TextView taskToolbarMapText;
    private ImageView taskToolbarMapIcon;

    /**
     * Each field is non-null while its request is in flight. onShowQuestionYes returns early when
     * the field is set, so a second confirmation does not start a duplicate request; every
     * callback clears its own field.
     */
    private SetFinishTaskThread mSetFinishTaskThread = null;
    private SetCancelTaskThread mSetCancelTaskThread = null;
    private SetReopenTaskThread mSetReopenTaskThread = null;

    /**
     * @brief Called when Activity is first created
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        appDelegate = (Globals) this.getApplicationContext();

        intent = getIntent();
        // Must be read before RefreshTaskInfos, which matches records against this value.
        itemCode = intent.getStringExtra("itemCode");

        // Both steps run before setContentView because the fragments declared in this layout read
        // jsonTask, jsonItem and posMap from this activity.
        RefreshTaskInfos();

        RefreshAvaiableButtons();

        setContentView(R.layout.task);

        // taskId is only replaced when the value is present and non-empty, so a blank value leaves
        // the title bar empty.
        if (jsonTask != null) {
            try {
                if (jsonTask.has("taskId") && jsonTask.getString("taskId").length() > 0) {
                    taskId = jsonTask.getString("taskId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        taskBackButton = (LinearLayout) findViewById(R.id.task_back_button);
        taskBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the same reverse slide as onBackPressed, so leaving by either route looks
                // the same.
                finish();
                overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
            }
        });

        taskTitleBar = (TextView) findViewById(R.id.task_title_bar);
        taskTitleBar.setText(taskId);

        mainForm = (LinearLayout) findViewById(R.id.main_form);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // For example, a 1080-pixel-wide screen at the default 0.75 gives an 810-pixel menu, which
        // is also stored in the static Globals field.
        taskMenuWidth = (int) (metrics.widthPixels * percMenuWidth);
        Globals.globalPartialTaskScreenWidth = taskMenuWidth;

        taskMenuButtonImage = (ImageView) findViewById(R.id.task_menu);
        taskMenuButtonImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The same button both opens and closes the menu, depending on isMenuExpanded.
                if (!isMenuExpanded)
                    ShowMainMenu();
                else
                    HideMainMenu();
            }
        });

        taskToolbarDetailItem = (LinearLayout) findViewById(R.id.task_toolbar_detail_item);
        taskToolbarDetailText = (TextView) findViewById(R.id.task_toolbar_detail_text);
        taskToolbarDetailIcon = (ImageView) findViewById(R.id.task_toolbar_detail_icon);

        taskToolbarDetailText.setText(appDelegate.GetLanguageItem("DetailButtonLabel", "Detail"));

        taskToolbarDetailItem.setClickable(true);
        taskToolbarDetailItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // If posDetail is -1, the range check in SetCurrentItem rejects the call, although
                // the menu still closes.
                SetCurrentItem(posDetail);
            }
        });

        taskToolbarMapItem = (LinearLayout) findViewById(R.id.task_toolbar_map_item);
        taskToolbarMapText = (TextView) findViewById(R.id.task_toolbar_map_text);
        taskToolbarMapIcon = (ImageView) findViewById(R.id.task_toolbar_map_icon);

        taskToolbarMapText.setText(appDelegate.GetLanguageItem("AddressButtonLabel", "Map"));

        taskToolbarMapItem.setClickable(true);
        taskToolbarMapItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SetCurrentItem(posMap);
            }
        });

        // A new menu fragment is created on every onCreate and placed into taskMenuPanel by the
        // transaction below.
        taskMenu = new TaskMenu();

        final FragmentManager fm = getSupportFragmentManager();
        fragmentDetail = fm.findFragmentById(R.id.task_detail_fragment);
        fragmentMap = fm.findFragmentById(R.id.task_map_fragment);

        // The map starts hidden, so only the detail fragment is visible, which matches currentItem
        // 0.
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(fragmentMap);
        ft.replace(R.id.taskMenuPanel, taskMenu);
        ft.commit();

        // This must run after the page positions are known, so that buttons for missing pages are
        // hidden.
        RefreshToolbarButtons();

        // hasExtra is checked first because getStringExtra returns null for a missing key. When
        // openAddress is "1", RefreshAvaiableButtons has already made the map page 1 whenever a
        // task exists.
        if (intent.hasExtra("openAddress") && intent.getStringExtra("openAddress").equals("1")) {
            if (posMap > -1) {
                SetCurrentItem(posMap);
            }
        }
    }

    /**
     * Closes the menu first, so even a rejected or repeated switch leaves the menu shut.
     */
    private void SetCurrentItem(int item) {
        HideMainMenu();
        if (currentItem == item)
            return;
        // Keeps the page inside 0..pageCount-1. With two pages, swiping left from page 1 asks for
        // page 2, and that request is dropped here.
        if (item < 0 || item > pageCount - 1)
            return;

        // Only the detail and map pages exist, so toHide and toShow resolve to one of the two
        // fragments.
        Fragment toHide = null;
        if (currentItem == posDetail) {
            toHide = fragmentDetail;
        } else if (currentItem == posMap) {
            toHide = fragmentMap;
        }

        Fragment toShow = null;
        if (item == posDetail) {
            toShow = fragmentDetail;
        } else if (item == posMap) {
            toShow = fragmentMap;
        }

        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Moving to a lower index slides left to right, and moving to a higher index slides right
        // to left, so the animation follows the swipe direction.
        if (currentItem > item)
            ft.setCustomAnimations(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
        else
            ft.setCustomAnimations(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
        ft.hide(toHide);
        ft.show(toShow);
        ft.commit();

        // Updated after the commit, so RefreshToolbarButtons highlights the new page.
        currentItem = item;

        RefreshToolbarButtons();
    }

    /**
     * Plain notice with a localized title; its OK button only closes the dialog.
     */
    public void showInformation(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(Task.this).create();
        alertDialog.setTitle(appDelegate.GetLanguageItem("AttentionLabel", "ATTENTION"));
        alertDialog.setMessage(message);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            final public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        alertDialog.show();
    }

    private void RefreshTaskInfos() {
        jsonItem = null;
        // Both fields are cleared first, so a record that has disappeared or no longer matches
        // does not leave stale data behind.
        jsonTask = null;

        // Linear scan where the first match wins; a record that throws while being read, for
        // example one with no "itemCode", is logged and skipped.
        for (int x = 0; x < Globals.loadedRecords.length(); x++) {
            try {
                if (Globals.loadedRecords.getJSONObject(x).getString("itemCode").equals(itemCode)) {
                    jsonItem = Globals.loadedRecords.getJSONObject(x);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Only the first task is used; an empty "task" array makes getJSONObject(0) throw, which
        // leaves jsonTask null.
        if (jsonItem != null && jsonItem.has("task")) {
            try {
                jsonTask = jsonItem.getJSONArray("task").getJSONObject(0);
            } catch (JSONException e) {
                jsonTask = null;
                e.printStackTrace();
            }
        }
    }

    /**
     * Recomputes pageCount, posDetail and posMap from the current record and intent. For example,
     * a task whose first contact has only city "Springfield" gives pageCount 2, posDetail 0 and
     * posMap 1. A contact whose three fields are all blank gives pageCount 1 and posMap -1.
     */
    private void RefreshAvaiableButtons() {
        pageCount = 0;
        posDetail = -1;
        posMap = -1;
        // Without a task there are no pages at all: pageCount stays 0 and both positions stay -1.
        if (jsonTask != null) {
            pageCount++;
            posDetail = pageCount - 1;

            try {
                // The openAddress request adds the map page even when the contact has no address.
                if (intent.hasExtra("openAddress") && intent.getStringExtra("openAddress").equals("1")) {
                    pageCount++;
                    posMap = pageCount - 1;
                }
                // The posMap == -1 test stops the map page from being counted twice. A
                // JSONException here keeps whatever counts were reached before it.
                if (posMap == -1 && jsonItem.has("contact") && jsonItem.getJSONArray("contact").length() > 0) {
                    JSONObject jsonContact = jsonItem.getJSONArray("contact").getJSONObject(0);
                    if ((jsonContact.has("adress") && jsonContact.getString("adress").trim().length() > 0)
                            || (jsonContact.has("city") && jsonContact.getString("city").trim().length() > 0)
                            || (jsonContact.has("zipCode") && jsonContact.getString("zipCode").trim().length() > 0)) {
                        pageCount++;
                        posMap = pageCount - 1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used after a successful action. It reloads the record, repaints the detail fragment,
     * recomputes the pages, moves to the detail page and forces the menu to be measured again on
     * its next opening.
     */
    private void RefreshAndGoToDetails() {
        RefreshTaskInfos();

        // The cast assumes the layout's detail fragment is a TaskDetail.
        if (fragmentDetail != null)
            ((TaskDetail) fragmentDetail).LoadDetail();

        RefreshAvaiableButtons();

        SetCurrentItem(posDetail);

        // Reset after the refresh, so the next ShowMainMenu calls RefreshMenus and measures the
        // menu again.
        taskDynamicMenuWidth = -1;
    }

    /**
     * The first opening after a reset measures the menu and resizes it. Every opening then slides
     * the main form left by percMenuWidth of its own width.
     */
    public void ShowMainMenu() {
        if (!isMenuExpanded) {
            isMenuExpanded = true;
            // If getTaskMenuWidth returns 0 or less, the earlier width and fraction stay in use.
            // Because the field is then no longer -1, the menu is not measured again until the
            // next reset.
            if (taskDynamicMenuWidth == -1 && metrics != null) {
                taskMenu.RefreshMenus();
                taskDynamicMenuWidth = taskMenu.getTaskMenuWidth();
                if (taskDynamicMenuWidth > 0) {
                    int buttonWidth = taskMenuButtonImage.getMeasuredWidth();
                    // Caps the menu at the screen width minus the menu button's width, so the
                    // button stays uncovered. On a 1000-pixel screen with a 100-pixel button, a
                    // menu reporting 950 is capped at 900.
                    if (taskDynamicMenuWidth > (metrics.widthPixels - buttonWidth)) {
                        taskDynamicMenuWidth = (metrics.widthPixels - buttonWidth);
                    }
                    // Turns the pixel width back into a fraction of the screen: 900 on a
                    // 1000-pixel screen gives about 0.9, and taskMenuWidth becomes 900.
                    percMenuWidth = taskDynamicMenuWidth * 100.0f / metrics.widthPixels / 100.0f;
                    taskMenuWidth = (int) (metrics.widthPixels * percMenuWidth);
                    Globals.globalPartialTaskScreenWidth = taskMenuWidth;

                    // Anchors the menu to the right edge: the left margin is the screen width
                    // minus the menu width, for example 1000 - 900 = 100.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Globals.globalPartialTaskScreenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                    lp.leftMargin = metrics.widthPixels - Globals.globalPartialTaskScreenWidth;
                    taskMenu.menu.setLayoutParams(lp);
                }
            }
            // The arguments give x from 0 to minus percMenuWidth relative to the form itself, and
            // no vertical movement in absolute units.
            new ExpandAnimation(mainForm, taskMenuWidth, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f * percMenuWidth, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, true);
        }
    }

    /**
     * Runs the reverse of ShowMainMenu's move, from minus percMenuWidth back to 0, and only when
     * the menu is open.
     */
    public void HideMainMenu() {
        if (isMenuExpanded) {
            isMenuExpanded = false;
            new CollapseAnimation(mainForm, taskMenuWidth, Animation.RELATIVE_TO_SELF, -1.0f * percMenuWidth, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
        }
    }

    /**
     * Hides the button of any page that is missing. The current page's icon is fully opaque and
     * the other page's icon is dimmed to 0.4.
     */
    private void RefreshToolbarButtons() {
        if (posDetail > -1) {
            taskToolbarDetailItem.setVisibility(View.VISIBLE);

            if (posDetail == currentItem) {
                taskToolbarDetailIcon.setAlpha(1.0f);
            } else {
                taskToolbarDetailIcon.setAlpha(0.4f);
            }
        } else {
            taskToolbarDetailItem.setVisibility(View.GONE);
        }

        if (posMap > -1) {
            taskToolbarMapItem.setVisibility(View.VISIBLE);
            if (posMap == currentItem) {
                taskToolbarMapIcon.setAlpha(1.0f);
            } else {
                taskToolbarMapIcon.setAlpha(0.4f);
            }
        } else {
            taskToolbarMapItem.setVisibility(View.GONE);
        }
    }

    /**
     * These three methods only build the localized prompt ("CONFIRM ... ?") and ask the question;
     * nothing is sent until the user answers yes.
     */
    public void FinishTask() {
        showQuestionYesNo(appDelegate.GetLanguageItem("ConfirmaLabel", "CONFIRM") + " " + appDelegate.GetLanguageItem("6001", "FINISH TASK") + "?", QUESTION_FINISH);
    }

    public void CancelTask() {
        showQuestionYesNo(appDelegate.GetLanguageItem("ConfirmaLabel", "CONFIRM") + " " + appDelegate.GetLanguageItem("6002", "CANCEL TASK") + "?", QUESTION_CANCEL);
    }

    public void ReopenTask() {
        showQuestionYesNo(appDelegate.GetLanguageItem("ConfirmaLabel", "CONFIRM") + " " + appDelegate.GetLanguageItem("6003", "REOPEN TASK") + "?", QUESTION_REOPEN);
    }

    /**
     * tag is captured by the yes handler and forwarded unchanged; the no button only closes the
     * dialog.
     */
    public void showQuestionYesNo(String question, final String tag) {
        AlertDialog.Builder ad = new AlertDialog.Builder(Task.this);
        ad.setMessage(question);
        ad.setPositiveButton(appDelegate.GetLanguageItem("YesLabel", "YES"), new DialogInterface.OnClickListener() {
            final public void onClick(DialogInterface dialog, int which) {
                onShowQuestionYes(tag);
            }
        });
        ad.setNegativeButton(appDelegate.GetLanguageItem("NoLabel", "NO"), new DialogInterface.OnClickListener() {
            final public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        ad.show();
    }

    /**
     * The progress dialog opens before the thread starts, and the thread receives this activity as
     * its caller. Each action is guarded only by its own field, so a finish that is in flight does
     * not block a cancel.
     */
    private void onShowQuestionYes(String tag) {
        if (tag.equals(QUESTION_FINISH)) {
            if (mSetFinishTaskThread != null) {
                return;
            }
            OpenProgressDialog(appDelegate.GetLanguageItem("SendingDataLabel", "Sending data"));
            mSetFinishTaskThread = new SetFinishTaskThread();
            mSetFinishTaskThread.setFinishTask(this, itemCode, taskId);
        } else if (tag.equals(QUESTION_CANCEL)) {
            if (mSetCancelTaskThread != null) {
                return;
            }
            OpenProgressDialog(appDelegate.GetLanguageItem("SendingDataLabel", "Sending data"));
            mSetCancelTaskThread = new SetCancelTaskThread();
            mSetCancelTaskThread.setCancelTask(this, itemCode, taskId);
        } else if (tag.equals(QUESTION_REOPEN)) {
            if (mSetReopenTaskThread != null) {
                return;
            }
            OpenProgressDialog(appDelegate.GetLanguageItem("SendingDataLabel", "Sending data"));
            mSetReopenTaskThread = new SetReopenTaskThread();
            mSetReopenTaskThread.setReopenTask(this, itemCode, taskId);
        }
    }

    /**
     * Each call replaces the field, so only the most recently opened dialog can be closed by
     * CloseProgressDialog.
     */
    private void OpenProgressDialog(String message) {
        progressDialog = ProgressDialog.show(Task.this, "", message);
    }

    public void CloseProgressDialog() {
        try {
            // Any exception from dismissing is swallowed, and the finally block clears the field,
            // so a second call does nothing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored) {

        } finally {
            progressDialog = null;
        }
    }

    /**
     * Same dialog as showInformation but with no title.
     */
    public void showError(String errorMessage) {
        AlertDialog alertDialog = new AlertDialog.Builder(Task.this).create();
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            final public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        alertDialog.show();
    }

    /**
     * With the menu open, the first back press only closes it; the next one leaves the activity
     * with the reverse slide.
     */
    public void onBackPressed() {
        if (isMenuExpanded) {
            HideMainMenu();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
        }
    }


    /**
     * A left swipe goes to the next index and a right swipe to the previous one; SetCurrentItem
     * ignores moves past either end.
     */
    protected void TaskSwipeLeft() {
        SetCurrentItem(currentItem + 1);
    }

    protected void TaskSwipeRight() {
        SetCurrentItem(currentItem - 1);
    }

    /**
     * Static nested fragment that fills its rows from the host activity's jsonTask and jsonItem.
     */
    public static class TaskDetail extends android.support.v4.app.Fragment {

        /**
         * Set in onCreateView; LoadDetail does nothing while it is still null.
         */
        Task taskActivity = null;

        private TableRow taskDetailTitleRow;
        private TextView taskDetailTitleText;
        private TableRow taskTitleRow;
        private TextView taskTitleText;
        private TableRow taskIdRow;
        private TextView taskIdLabel;
        private TextView taskIdText;
        private TableRow taskStatusRow;
        private TextView taskStatusLabel;
        private TextView taskStatusText;
        private TableRow taskDtCreateRow;
        private TextView taskDtCreateLabel;
        private TextView taskDtCreateText;
        private TableRow taskDtPrevRow;
        private TextView taskDtPrevLabel;
        private TextView taskDtPrevText;
        private TableRow taskDtEndRow;
        private TextView taskDtEndLabel;
        private TextView taskDtEndText;
        private TableRow taskCustomerRow;
        private TextView taskCustomerLabel;
        private TextView taskCustomerText;
        private TableRow taskContactRow;
        private TextView taskContactLabel;
        private TextView taskContactText;
        private TableRow taskDescRow;
        private TextView taskDescText;

        private ScrollView taskDetailBody;

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.task_detail, container, false);
            taskActivity = (Task) getActivity();

            taskDetailTitleRow = (TableRow) view.findViewById(R.id.task_detail_title_row);
            // The title row and the scrolling body both get swipe listeners, so a swipe anywhere
            // on the page changes pages.
            taskDetailTitleRow.setOnTouchListener(new OnSwipeTouchListener() {
                @Override
                public void onSwipeRight() {
                    taskActivity.TaskSwipeRight();
                }

                @Override
                public void onSwipeLeft() {
                    taskActivity.TaskSwipeLeft();
                }
            });

            taskDetailTitleText = (TextView) view.findViewById(R.id.task_detail_title_text);

            taskDetailTitleText.setText(taskActivity.appDelegate.GetLanguageItem("TaskSectionLabel", "TASK"));

            taskDetailBody = (ScrollView) view.findViewById(R.id.task_detail_body);
            taskDetailBody.setOnTouchListener(new OnSwipeTouchListener() {
                @Override
                public void onSwipeRight() {
                    taskActivity.TaskSwipeRight();
                }

                @Override
                public void onSwipeLeft() {
                    taskActivity.TaskSwipeLeft();
                }
            });

            taskTitleRow = (TableRow) view.findViewById(R.id.task_title_row);
            taskTitleText = (TextView) view.findViewById(R.id.task_title_text);

            taskIdRow = (TableRow) view.findViewById(R.id.task_id_row);
            taskIdLabel = (TextView) view.findViewById(R.id.task_id_label);
            taskIdText = (TextView) view.findViewById(R.id.task_id_text);

            taskStatusRow = (TableRow) view.findViewById(R.id.task_status_row);
            taskStatusLabel = (TextView) view.findViewById(R.id.task_status_label);
            taskStatusText = (TextView) view.findViewById(R.id.task_status_text);

            taskDtCreateRow = (TableRow) view.findViewById(R.id.task_dtcreate_row);
            taskDtCreateLabel = (TextView) view.findViewById(R.id.task_dtcreate_label);
            taskDtCreateText = (TextView) view.findViewById(R.id.task_dtcreate_text);

            taskDtPrevRow = (TableRow) view.findViewById(R.id.task_dtprev_row);
            taskDtPrevLabel = (TextView) view.findViewById(R.id.task_dtprev_label);
            taskDtPrevText = (TextView) view.findViewById(R.id.task_dtprev_text);

            taskDtEndRow = (TableRow) view.findViewById(R.id.task_dtend_row);
            taskDtEndLabel = (TextView) view.findViewById(R.id.task_dtend_label);
            taskDtEndText = (TextView) view.findViewById(R.id.task_dtend_text);

            taskContactRow = (TableRow) view.findViewById(R.id.task_contact_row);
            taskContactLabel = (TextView) view.findViewById(R.id.task_contact_label);
            taskContactText = (TextView) view.findViewById(R.id.task_contact_text);

            taskCustomerRow = (TableRow) view.findViewById(R.id.task_customer_row);
            taskCustomerLabel = (TextView) view.findViewById(R.id.task_customer_label);
            taskCustomerText = (TextView) view.findViewById(R.id.task_customer_text);

            taskDescRow = (TableRow) view.findViewById(R.id.task_desc_row);
            taskDescText = (TextView) view.findViewById(R.id.task_desc_text);

            // Runs after every view reference has been found, since LoadDetail writes to all of
            // them.
            LoadDetail();

            return view;
        }

        /**
         * Also called by RefreshAndGoToDetails after an action, so it has to repaint from scratch
         * each time.
         */
        public void LoadDetail() {
            if (taskActivity == null) {
                return;
            }
            // All rows are made visible first, so a row that an earlier call hid reappears when
            // its data comes back; each field below then hides its own row if the value is missing
            // or empty.
            if (taskActivity.jsonTask != null) {
                taskTitleRow.setVisibility(View.VISIBLE);
                taskIdRow.setVisibility(View.VISIBLE);
                taskStatusRow.setVisibility(View.VISIBLE);
                taskDtCreateRow.setVisibility(View.VISIBLE);
                taskDtPrevRow.setVisibility(View.VISIBLE);
                taskDtEndRow.setVisibility(View.VISIBLE);
                taskCustomerRow.setVisibility(View.VISIBLE);
                taskContactRow.setVisibility(View.VISIBLE);
                taskDescRow.setVisibility(View.VISIBLE);

                // Each field sits in its own try block, so one unreadable value does not stop the
                // rest from being shown.
                try {
                    if (taskActivity.jsonTask.has("title") && taskActivity.jsonTask.getString("title").length() > 0) {
                        // HTML is parsed and line separators are replaced with spaces, so the
                        // title shows as a single line.
                        taskTitleText.setText(TextHelper.parseHtml(taskActivity.jsonTask.getString("title")).replace(System.getProperty("line.separator"), " "));
                    } else {
                        taskTitleText.setText(taskActivity.appDelegate.GetLanguageItem("NoTitleLabel", "Title not set"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    if (taskActivity.jsonTask.has("taskId") && taskActivity.jsonTask.getString("taskId").length() > 0) {
                        taskIdLabel.setText(taskActivity.appDelegate.GetLanguageItem("CodeLabel", "Code"));
                        taskIdText.setText(taskActivity.jsonTask.getString("taskId"));
                    } else {
                        taskIdRow.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    if (taskActivity.jsonTask.has("statusName") && taskActivity.jsonTask.getString("statusName").length() > 0) {
                        taskStatusLabel.setText(taskActivity.appDelegate.GetLanguageItem("StatusLabel", "Status"));
                        taskStatusText.setText(taskActivity.jsonTask.getString("statusName"));
                    } else {
                        taskStatusRow.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    if (taskActivity.jsonTask.has("dtCreate") && taskActivity.jsonTask.getString("dtCreate").length() > 0) {
                        taskDtCreateLabel.setText(taskActivity.appDelegate.GetLanguageItem("DtCreateLabel", "Created"));
                        taskDtCreateText.setText(taskActivity.jsonTask.getString("dtCreate"));
                    } else {
                        taskDtCreateRow.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    if (taskActivity.jsonTask.has("dtPrev") && taskActivity.jsonTask.getString("dtPrev").length() > 0) {
                        taskDtPrevLabel.setText(taskActivity.appDelegate.GetLanguageItem("DtPrevLabel", "Response until"));
                        taskDtPrevText.setText(taskActivity.jsonTask.getString("dtPrev"));
                    } else {
                        taskDtPrevRow.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    if (taskActivity.jsonTask.has("dtEnd") && taskActivity.jsonTask.getString("dtEnd").length() > 0) {
                        taskDtEndLabel.setText(taskActivity.appDelegate.GetLanguageItem("DtEndLabel", "Finish"));
                        taskDtEndText.setText(taskActivity.jsonTask.getString("dtEnd"));
                    } else {
                        taskDtEndRow.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    // Only the first contact is used. With no contact, both the contact row and
                    // the customer row are hidden.
                    if (taskActivity.jsonItem.has("contact") && taskActivity.jsonItem.getJSONArray("contact").length() > 0) {
                        JSONObject jsonContact = taskActivity.jsonItem.getJSONArray("contact").getJSONObject(0);
                        taskContactLabel.setText(taskActivity.appDelegate.GetLanguageItem("ContactLabel", "Contact"));
                        // getString throws when "name" is absent, and that exception also skips
                        // the customer part below.
                        taskContactText.setText(jsonContact.getString("name"));
                        if (jsonContact.has("customer") && jsonContact.getJSONObject("customer").has("name")) {
                            taskCustomerLabel.setText(taskActivity.appDelegate.GetLanguageItem("CustomerLabel", "Customer"));
                            taskCustomerText.setText(jsonContact.getJSONObject("customer").getString("name"));
                        } else {
                            taskCustomerRow.setVisibility(View.GONE);
                        }
                    } else {
                        taskCustomerRow.setVisibility(View.GONE);
                        taskContactRow.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    if (taskActivity.jsonTask.has("desc") && taskActivity.jsonTask.getString("desc").length() > 0) {
                        taskDescText.setText(TextHelper.parseHtml(taskActivity.jsonTask.getString("desc")));
                    } else {
                        taskDescRow.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Without a task every row is hidden and no field is read.
                taskTitleRow.setVisibility(View.GONE);
                taskIdRow.setVisibility(View.GONE);
                taskStatusRow.setVisibility(View.GONE);
                taskDtCreateRow.setVisibility(View.GONE);
                taskDtPrevRow.setVisibility(View.GONE);
                taskDtEndRow.setVisibility(View.GONE);
                taskCustomerRow.setVisibility(View.GONE);
                taskContactRow.setVisibility(View.GONE);
                taskDescRow.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Static nested fragment that shows the first contact's customer and address and sets up a
     * map. It listens for device locations so it can place the address and measure how far away it
     * is.
     */
    public static class TaskMap extends android.support.v4.app.Fragment implements LocationListener {

        private TextView taskMapCustomerText;
        private TextView taskMapCustomerNameLabel;
        private TextView taskMapCustomerNameText;
        private TextView taskMapContactText;
        private TextView taskMapContactNameLabel;
        private TextView taskMapContactNameText;
        private TextView taskMapContactAddressLabel;
        private TextView taskMapContactAddressText;
        private TextView taskMapContactCityLabel;
        private TextView taskMapContactCityText;
        private TextView taskMapContactZipCodeLabel;
        private TextView taskMapContactZipCodeText;
        private TextView taskMapContactDistanceLabel;
        private TextView taskMapContactDistanceText;

        private ScrollView taskMapScroll;

        Task taskActivity = null;

        /**
         * Location update limits in the units requestLocationUpdates takes: at least 400 ms and
         * 1000 m between updates.
         */
        private static final long MIN_TIME = 400;
        private static final float MIN_DISTANCE = 1000;
        /**
         * A close zoom is used when the address is found, and a wide zoom when only the device
         * location is available.
         */
        private static final float ZOOM_CUSTOMER_ADDRESS = 12;
        private static final float ZOOM_CURRENT_LOCATION = 4;

        private TransparentSupportMap.TransparentSupportMapFragment fragment = null;

        private GoogleMap mMap = null;
        private LocationManager locationManager = null;

        /**
         * distance stays empty until the first fix has been geocoded. geoAddress stays empty when
         * the contact has no street address, and then no geocoding is tried.
         */
        private String distance = "";
        private String geoAddress = "";

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.task_map, container, false);
            // The cast assumes this fragment is hosted by Task.
            taskActivity = (Task) getActivity();

            taskMapScroll = (ScrollView) view.findViewById(R.id.task_map_scroll);
            taskMapScroll.setOnTouchListener(new OnSwipeTouchListener() {
                @Override
                public void onSwipeRight() {
                    taskActivity.TaskSwipeRight();
                }

                @Override
                public void onSwipeLeft() {
                    taskActivity.TaskSwipeLeft();
                }
            });

            taskMapCustomerText = (TextView) view.findViewById(R.id.task_map_customer_text);
            taskMapCustomerText.setText(taskActivity.appDelegate.GetLanguageItem("CustomerSectionLabel", "CUSTOMER"));
            taskMapCustomerNameLabel = (TextView) view.findViewById(R.id.task_map_customername_label);
            taskMapCustomerNameLabel.setText(taskActivity.appDelegate.GetLanguageItem("CustomerLabel", "Customer"));
            taskMapCustomerNameText = (TextView) view.findViewById(R.id.task_map_customername_text);

            taskMapContactText = (TextView) view.findViewById(R.id.task_map_contact_text);
            taskMapContactText.setText(taskActivity.appDelegate.GetLanguageItem("ContactSectionLabel", "CONTACT"));
            taskMapContactNameLabel = (TextView) view.findViewById(R.id.task_map_contactname_label);
            taskMapContactNameLabel.setText(taskActivity.appDelegate.GetLanguageItem("ContactLabel", "Contact"));
            taskMapContactNameText = (TextView) view.findViewById(R.id.task_map_contactname_text);
            taskMapContactAddressLabel = (TextView) view.findViewById(R.id.task_map_contactaddress_label);
            taskMapContactAddressLabel.setText(taskActivity.appDelegate.GetLanguageItem("AddressLabel", "Address"));
            taskMapContactAddressText = (TextView) view.findViewById(R.id.task_map_contactaddress_text);
            taskMapContactCityLabel = (TextView) view.findViewById(R.id.task_map_contactcity_label);
            taskMapContactCityLabel.setText(taskActivity.appDelegate.GetLanguageItem("CityLabel", "City"));
            taskMapContactCityText = (TextView) view.findViewById(R.id.task_map_contactcity_text);
            taskMapContactZipCodeLabel = (TextView) view.findViewById(R.id.task_map_contactzipcode_label);
            taskMapContactZipCodeLabel.setText(taskActivity.appDelegate.GetLanguageItem("ZipLabel", "ZIP CODE"));
            taskMapContactZipCodeText = (TextView) view.findViewById(R.id.task_map_contactzipcode_text);
            taskMapContactDistanceLabel = (TextView) view.findViewById(R.id.task_map_contactdistance_label);
            taskMapContactDistanceLabel.setText(taskActivity.appDelegate.GetLanguageItem("DistanceLabel", "Distance"));
            taskMapContactDistanceText = (TextView) view.findViewById(R.id.task_map_contactdistance_text);

            // The contact details are only read when the host has a task; otherwise every value
            // field is hidden.
            if (taskActivity.jsonTask != null) {
                try {
                    if (taskActivity.jsonItem.has("contact") && taskActivity.jsonItem.getJSONArray("contact").length() > 0) {
                        JSONObject jsonContact = taskActivity.jsonItem.getJSONArray("contact").getJSONObject(0);

                        // getString throws for an absent key, so a contact missing "adress",
                        // "city", "zipCode", "state" or "country" stops the fields after it,
                        // including the customer line.
                        taskMapContactNameText.setText(jsonContact.getString("name"));
                        taskMapContactAddressText.setText(jsonContact.getString("adress"));
                        taskMapContactCityText.setText(jsonContact.getString("city"));
                        taskMapContactZipCodeText.setText(jsonContact.getString("zipCode"));
                        taskMapContactDistanceText.setText(distance);

                        // geoAddress joins the non-empty parts with ", ": address "Main St 10",
                        // city "Springfield", zip "12345" and an empty state and country give
                        // "Main St 10, Springfield, 12345". With no street address it stays empty
                        // even if a city exists, so the map then only centres on the device.
                        if (taskMapContactAddressText.getText().length() > 0) {
                            geoAddress = taskMapContactAddressText.getText().toString();
                            if (taskMapContactCityText.getText().length() > 0)
                                geoAddress += ", " + taskMapContactCityText.getText().toString();
                            if (taskMapContactZipCodeText.getText().length() > 0)
                                geoAddress += ", " + taskMapContactZipCodeText.getText().toString();
                            if (jsonContact.getString("state").length() > 0)
                                geoAddress += ", " + jsonContact.getString("state");
                            if (jsonContact.getString("country").length() > 0)
                                geoAddress += ", " + jsonContact.getString("country");
                        }

                        // The customer line is shown only when the contact has a "customer" object
                        // that has a "name".
                        if (jsonContact.has("customer") && jsonContact.getJSONObject("customer").has("name")) {
                            taskMapCustomerNameText.setText(jsonContact.getJSONObject("customer").getString("name"));
                        } else {
                            taskMapCustomerNameText.setVisibility(View.GONE);
                        }
                    } else {
                        taskMapCustomerNameText.setVisibility(View.GONE);
                        taskMapContactNameText.setVisibility(View.GONE);
                        taskMapContactAddressText.setVisibility(View.GONE);
                        taskMapContactCityText.setVisibility(View.GONE);
                        taskMapContactZipCodeText.setVisibility(View.GONE);
                        taskMapContactDistanceText.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                taskMapCustomerNameText.setVisibility(View.GONE);
                taskMapContactNameText.setVisibility(View.GONE);
                taskMapContactAddressText.setVisibility(View.GONE);
                taskMapContactCityText.setVisibility(View.GONE);
                taskMapContactZipCodeText.setVisibility(View.GONE);
                taskMapContactDistanceText.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * The map child fragment is only set up when the host has a map page.
         */
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            if (taskActivity.posMap > -1) {
                FragmentManager fm = getChildFragmentManager();
                fragment = (TransparentSupportMap.TransparentSupportMapFragment) fm.findFragmentById(R.id.map);
                // Reuses a map fragment that already exists under R.id.map and creates one only
                // when none is found, so no second map is added.
                if (fragment == null) {
                    fragment = new TransparentSupportMap.TransparentSupportMapFragment(getResources().getDimensionPixelSize(R.dimen.MapHeight), 0);
                    fm.beginTransaction().replace(R.id.map, fragment).commit();
                }
            }
        }

        /**
         * Sets up the map once: mMap stays null until getMap returns a map, so a map that is not
         * ready yet is tried again on the next resume.
         */
        public void onResume() {
            super.onResume();
            if (mMap == null && fragment != null) {
                mMap = fragment.getMap();
                if (mMap != null) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    locationManager = (LocationManager) taskActivity.getSystemService(Context.LOCATION_SERVICE);
                    Criteria criteria = new Criteria();
                    // Passing true returns only providers that are enabled, or null when none are.
                    String bestProvider = locationManager.getBestProvider(criteria, true);
                    // Without fine or coarse permission, fine location is requested and setup
                    // stops here. Once it is granted, onRequestPermissionsResult clears mMap so
                    // that the next resume runs this setup again.
                    if (ActivityCompat.checkSelfPermission(taskActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(taskActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(taskActivity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
                        return;
                    }
                    mMap.setMyLocationEnabled(true);
                    // with every provider off there is no location to wait for
                    if (bestProvider != null)
                        locationManager.requestLocationUpdates(bestProvider, MIN_TIME, MIN_DISTANCE, this);

                }
            }

        }

        // leaving before a fix arrives stops the updates, which onLocationChanged stops otherwise
        @Override
        public void onDestroy() {
            // locationManager is only set once a map was obtained, so the null check covers a
            // fragment that never got that far.
            super.onDestroy();
            if (locationManager != null)
                locationManager.removeUpdates(this);
        }

        /**
         * Handles a fix by geocoding the contact's address, marking it and zooming in close, and
         * writing the straight-line distance. If that fails, it centres on the device location at
         * the wide zoom instead.
         */
        @Override
        public void onLocationChanged(Location location) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            boolean gotAddress = false;

            if (geoAddress.length() > 0) {
                try {
                    Geocoder coder = new Geocoder(taskActivity);
                    // Asks for up to 5 matches and uses only the first; an exception here, such as
                    // a failed lookup, is caught below and falls through to the device-location
                    // view.
                    List<Address> address = coder.getFromLocationName(geoAddress, 5);
                    if (address != null && address.size() > 0) {
                        double lattitude = address.get(0).getLatitude();
                        double longitude = address.get(0).getLongitude();

                        LatLng addressLatLng = new LatLng(lattitude, longitude);

                        mMap.addMarker(new MarkerOptions().position(addressLatLng));

                        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(addressLatLng, ZOOM_CUSTOMER_ADDRESS);

                        mMap.animateCamera(update);

                        // Updates stop after the first usable fix, so later movement does not move
                        // the camera again.
                        locationManager.removeUpdates(this);

                        try {
                            float[] dist = new float[1];
                            Location.distanceBetween(latLng.latitude, latLng.longitude, addressLatLng.latitude, addressLatLng.longitude, dist);
                            if (dist.length > 0) {
                                // Below 1000 m the distance is whole metres; above that it is
                                // rounded kilometres, so 1499 m shows "1 Km" and 2500 m shows "3
                                // Km".
                                if (dist[0] < 1000) {
                                    distance = String.valueOf(Math.round(dist[0])) + " m";
                                } else {
                                    distance = String.valueOf(Math.round(dist[0] / 1000)) + " Km";
                                }
                            } else {
                                distance = "";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            distance = "";
                        } finally {
                            taskMapContactDistanceText.setText(distance);
                        }

                        gotAddress = true;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Also reached when geoAddress is empty or the geocoder finds no match. Either path
            // removes the updates, so normally only the first fix is used.
            if (!gotAddress) {
                try {
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_CURRENT_LOCATION);

                    mMap.animateCamera(update);

                    locationManager.removeUpdates(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * On success the progress dialog closes, then the record is reloaded and the detail page
     * shown. On failure the thread's message is shown instead, and on cancellation there is only
     * cleanup; the same three patterns repeat for reopen and cancel below.
     */
    @Override
    public void setFinishTaskOK() {
        mSetFinishTaskThread = null;
        CloseProgressDialog();
        RefreshAndGoToDetails();
    }

    /**
     * The thread field is cleared before the error dialog opens, so the user can retry right away.
     */
    @Override
    public void setFinishTaskNOK(String errorMessage) {
        mSetFinishTaskThread = null;
        CloseProgressDialog();
        showError(errorMessage);
    }

    /**
     * Cancellation needs no message; clearing the field and closing the progress dialog are
     * enough.
     */
    @Override
    public void setFinishTaskCanceled() {
        mSetFinishTaskThread = null;
        CloseProgressDialog();
    }

    @Override
    public void setReopenTaskOK() {
        mSetReopenTaskThread = null;
        CloseProgressDialog();
        RefreshAndGoToDetails();
    }

    @Override
    public void setReopenTaskNOK(String errorMessage) {
        mSetReopenTaskThread = null;
        CloseProgressDialog();
        showError(errorMessage);
    }

    @Override
    public void setReopenTaskCanceled() {
        mSetReopenTaskThread = null;
        CloseProgressDialog();
    }

    @Override
    public void setCancelTaskOK() {
        mSetCancelTaskThread = null;
        CloseProgressDialog();
        RefreshAndGoToDetails();
    }

    @Override
    public void setCancelTaskNOK(String errorMessage) {
        mSetCancelTaskThread = null;
        CloseProgressDialog();
        showError(errorMessage);
    }

    @Override
    public void setCancelTaskCanceled() {
        mSetCancelTaskThread = null;
        CloseProgressDialog();
    }

    /**
     * Required by the caller interfaces; it returns the application context rather than this
     * activity.
     */
    @Override
    public Context getContext() {
        return this.getApplicationContext();
    }

    /**
     * TaskMap is nested in this class, so its private mMap field can be cleared from here; the
     * cast assumes the layout's map fragment is a TaskMap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Check that the result was from the permission dialog
        if (requestCode != REQUEST_LOCATION) {
            return;
        }

        // Result will have the permissions result as first element (if being called) or be empty (if cancelled or interrupted
        if (grantResults.length != 1) {
            // If the user cancelled the permissions dialog the input arrays are empty
            //noinspection UnnecessaryReturnStatement
            return;
        }

        // Check for granted permission: the map asks for the location again as it resumes
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((TaskMap) fragmentMap).mMap = null;
        }
    }
}
