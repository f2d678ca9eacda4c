/*
 * Shows one cached ticket on up to five pages (detail, additional information, history,
 * attachments and an optional map), with a bottom toolbar, swipe navigation and a slide-out action
 * menu. onCreate finds the record in Globals.loadedRecords by the itemCode extra and builds the
 * pages from fragments in the layout. LoadPages then starts background threads that fill the
 * history, attachment and additional-information lists and call back into the matching OK, NOK and
 * Canceled methods. Menu actions either ask a yes/no question or open a sub-screen for a result,
 * then run a send thread guarded by the isSending flag and a progress dialog; a successful action
 * rereads the record and returns to the detail page. Additional-information edits live in
 * addInfValues until they are sent online, or marked pending on the cached record when offline.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.CollapseAnimation;
import br.com.brilabex.qualitor.helpers.DatePickerFragment;
import br.com.brilabex.qualitor.helpers.ExpandAnimation;
import br.com.brilabex.qualitor.helpers.FileHelper;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.IDatePickerFragmentCaller;
import br.com.brilabex.qualitor.helpers.ITicketAddInfAdapterCaller;
import br.com.brilabex.qualitor.helpers.ITicketAttAdapterCaller;
import br.com.brilabex.qualitor.helpers.ITicketFlwUpAdapterCaller;
import br.com.brilabex.qualitor.helpers.OnSwipeTouchListener;
import br.com.brilabex.qualitor.helpers.TextHelper;
import br.com.brilabex.qualitor.helpers.TicketAddInfAdapter;
import br.com.brilabex.qualitor.helpers.TicketAttAdapter;
import br.com.brilabex.qualitor.helpers.TicketFlwUpAdapter;
import br.com.brilabex.qualitor.helpers.TransparentSupportMap;
import br.com.brilabex.qualitor.threads.GetAttachmentThread;
import br.com.brilabex.qualitor.threads.IGetAttachmentCaller;
import br.com.brilabex.qualitor.threads.ILoadHistoryCaller;
import br.com.brilabex.qualitor.threads.ILoadTicketAddInfoCaller;
import br.com.brilabex.qualitor.threads.ILoadTicketAttachmentCaller;
import br.com.brilabex.qualitor.threads.ILoadTicketFollowUpCaller;
import br.com.brilabex.qualitor.threads.ISetApproveTicketCaller;
import br.com.brilabex.qualitor.threads.ISetAuthorizeTicketCaller;
import br.com.brilabex.qualitor.threads.ISetBackAttentionTicketCaller;
import br.com.brilabex.qualitor.threads.ISetCancelTicketCaller;
import br.com.brilabex.qualitor.threads.ISetCompleteVerificationTicketCaller;
import br.com.brilabex.qualitor.threads.ISetConfirmClosureTicketCaller;
import br.com.brilabex.qualitor.threads.ISetFinishTicketCaller;
import br.com.brilabex.qualitor.threads.ISetFlowCaller;
import br.com.brilabex.qualitor.threads.ISetSendVerificationTicketCaller;
import br.com.brilabex.qualitor.threads.ISetStartTicketCaller;
import br.com.brilabex.qualitor.threads.ISetSuspendTicketCaller;
import br.com.brilabex.qualitor.threads.ISetTicketAddInfCaller;
import br.com.brilabex.qualitor.threads.ISetTransferTicketCaller;
import br.com.brilabex.qualitor.threads.LoadHistoryThread;
import br.com.brilabex.qualitor.threads.LoadTicketAddInfoThread;
import br.com.brilabex.qualitor.threads.LoadTicketAttachmentThread;
import br.com.brilabex.qualitor.threads.LoadTicketFollowUpThread;
import br.com.brilabex.qualitor.threads.SetApproveTicketThread;
import br.com.brilabex.qualitor.threads.SetAuthorizeTicketThread;
import br.com.brilabex.qualitor.threads.SetBackAttentionTicketThread;
import br.com.brilabex.qualitor.threads.SetCancelTicketThread;
import br.com.brilabex.qualitor.threads.SetCompleteVerificationTicketThread;
import br.com.brilabex.qualitor.threads.SetConfirmClosureTicketThread;
import br.com.brilabex.qualitor.threads.SetFinishTicketThread;
import br.com.brilabex.qualitor.threads.SetFlowThread;
import br.com.brilabex.qualitor.threads.SetSendVerificationTicketThread;
import br.com.brilabex.qualitor.threads.SetStartTicketThread;
import br.com.brilabex.qualitor.threads.SetSuspendTicketThread;
import br.com.brilabex.qualitor.threads.SetTicketAddInfThread;
import br.com.brilabex.qualitor.threads.SetTransferTicketThread;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter and thread caller interfaces, so list adapters, the date picker and every
 * worker thread report back to this activity by calling the methods below.
 */
public class Ticket extends FragmentActivity implements ITicketAddInfAdapterCaller, ITicketFlwUpAdapterCaller, ITicketAttAdapterCaller,
		IDatePickerFragmentCaller, ILoadTicketAddInfoCaller, ILoadTicketFollowUpCaller, ILoadTicketAttachmentCaller, ILoadHistoryCaller,
		IGetAttachmentCaller, ISetTicketAddInfCaller, ISetStartTicketCaller, ISetSendVerificationTicketCaller, ISetCompleteVerificationTicketCaller,
		ISetFinishTicketCaller, ISetBackAttentionTicketCaller, ISetApproveTicketCaller, ISetAuthorizeTicketCaller, ISetCancelTicketCaller,
		ISetConfirmClosureTicketCaller, ISetFlowCaller, ISetSuspendTicketCaller, ISetTransferTicketCaller {

	/**
	 * Request code that TicketMap passes to requestPermissions and that onRequestPermissionsResult
	 * matches.
	 */
	public static final int REQUEST_LOCATION = 1;
	private static final String TAG = "TicketActivity";

	/**
	 * Request codes for sub-screens started through StartScreen; onActivityResult dispatches on
	 * them. Screens started with code 0 match none of them, so their results are ignored.
	 */
	private static final int ACTION_FOLLOWUP = 1;
	private static final int ACTION_UPDATETASK = 2;
	private static final int ACTION_CHECKLIST = 3;
	private static final int ACTION_SUSPEND = 4;
	private static final int ACTION_TRANSFER = 5;
	private static final int ACTION_REOPEN = 6;
	private static final int ACTION_ADDINFOPT = 7;
	private static final int ACTION_ADDINFEDIT = 8;
	private static final int ACTION_EMAIL = 9;

	// pages, in toolbar order: detail, additional information, history, attachments, map
	private static final int POS_DETAIL = 0;
	/**
	 * The map has no constant: its index is computed into posMap, since the map page exists only
	 * for some tickets.
	 */
	private static final int POS_ADDINF = 1;
	private static final int POS_FLWUP = 2;
	private static final int POS_ATT = 3;
	/**
	 * These arrays run in parallel and are indexed by page position. The map comes last, so
	 * pages[pages.length - 1] is the TicketMap.
	 */
	private static final int[] PAGE_FRAGMENTS = {R.id.ticket_detail_fragment, R.id.ticket_addinf_fragment, R.id.ticket_flwup_fragment, R.id.ticket_att_fragment, R.id.ticket_map_fragment};
	private static final int[] TOOLBAR_ITEMS = {R.id.ticket_toolbar_detail_item, R.id.ticket_toolbar_addinf_item, R.id.ticket_toolbar_flwup_item, R.id.ticket_toolbar_att_item, R.id.ticket_toolbar_map_item};
	private static final int[] TOOLBAR_ICONS = {R.id.ticket_toolbar_detail_icon, R.id.ticket_toolbar_addinf_icon, R.id.ticket_toolbar_flwup_icon, R.id.ticket_toolbar_att_icon, R.id.ticket_toolbar_map_icon};
	private static final int[] TOOLBAR_TEXTS = {R.id.ticket_toolbar_detail_text, R.id.ticket_toolbar_addinf_text, R.id.ticket_toolbar_flwup_text, R.id.ticket_toolbar_att_text, R.id.ticket_toolbar_map_text};
	/**
	 * Each pair is a language key and its default text, passed to Globals.GetLanguageItem.
	 */
	private static final String[][] PAGE_LABELS = {{"DetailButtonLabel", "Detail"}, {"AddInf", "Additional information"}, {"HistoryLabel", "History"}, {"FilesAttachesSectionLabel", "ATTACHMENTS"}, {"AddressButtonLabel", "Map"}};

	/**
	 * Filled in onCreate with the fragments that the layout already declares; the page is chosen
	 * by showing one and hiding the rest.
	 */
	private Fragment[] pages = new Fragment[PAGE_FRAGMENTS.length];
	private LinearLayout[] toolbarItems = new LinearLayout[PAGE_FRAGMENTS.length];
	private ImageView[] toolbarIcons = new ImageView[PAGE_FRAGMENTS.length];
	private TicketListPage addInfPage, flwUpPage, attPage;

	private ProgressDialog progressDialog = null;

	/**
	 * First element of the record's "ticket" array, or null when the record is not found. Most
	 * page loaders read it without a null check, so it must be set before they run.
	 */
	protected JSONObject jsonTicket = null;
	protected JSONObject jsonContact = null;

	private Intent intent = null;
	/**
	 * Key used to find this ticket in Globals.loadedRecords; it is passed to every sub-screen and
	 * send thread.
	 */
	protected String itemCode = "";
	protected String ticketId = "";

	/**
	 * Pixel distance the main form slides to uncover the menu. It starts at 75% of the screen
	 * width, e.g. 810 px on a 1080 px wide screen.
	 */
	private int ticketMenuWidth;
	private float percMenuWidth = 0.75f;
	/**
	 * -1 means the menu width must be measured again on the next ShowMainMenu.
	 * RefreshAndGoToDetails resets it, because the available actions may change.
	 */
	private int ticketDynamicMenuWidth = -1;
	private ImageView ticketMenuButtonImage;

	private DisplayMetrics metrics;
	private TicketMenu ticketMenu = null;
	private LinearLayout mainForm;
	public boolean isMenuExpanded = false;

	/**
	 * Index of the visible page. pageCount is 4 without a map and 5 with one; posMap is the map's
	 * index or -1.
	 */
	protected int currentItem = 0;
	protected int pageCount = 0;
	protected int posMap = -1;

	/**
	 * True while a request runs, so a second tap cannot start another request or open another
	 * progress dialog.
	 */
	private boolean isSending = false;
	/**
	 * Stage chosen in SetFlow and kept until the user confirms, when onShowQuestionYes sends it.
	 */
	private String flowStageId = "";
	/**
	 * Values being edited, keyed by the integer addInfId. This map, not jsonTicket, is what gets
	 * saved, listed and mailed.
	 */
	private HashMap<Integer, ArrayList<String>> addInfValues = new HashMap<Integer, ArrayList<String>>();
	/**
	 * Field the open date picker belongs to; onDatePickerSelect writes the chosen date to it.
	 */
	private String addInfIdEditing = "";
	/**
	 * Set when an email was requested with unsaved edits; AddInfSaved sends the email once the
	 * save completes.
	 */
	private boolean sendEmailAfterSave = false;
	/**
	 * Last attachment list received; onAttClick looks up the mime type of the tapped attachment
	 * here.
	 */
	private JSONArray jsonAtts = new JSONArray();
	private String attName = "";
	private String attMimeType = "";

	/**
	 * @brief Called when Activity is first created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		intent = getIntent();
		itemCode = intent.getStringExtra("itemCode");

		// The record must be read before the toolbar page count is computed, since
		// RefreshAvaiableButtons reads jsonContact, and before the title bar shows ticketId.
		RefreshTicketInfos();

		RefreshAvaiableButtons();

		setContentView(R.layout.ticket);

		// while the ticket is open the background sync leaves it alone
		Globals.ticketIdEditing = ticketId;
		// Each opening of the screen starts outside edit mode, with the Save button hidden.
		Globals.addInfEditing = false;
		Globals.addInfDisabled = false;

		findViewById(R.id.ticket_back_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
			}
		});

		((TextView) findViewById(R.id.ticket_title_bar)).setText(ticketId);

		mainForm = (LinearLayout) findViewById(R.id.main_form);

		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// The starting menu width, used until ShowMainMenu measures the real menu.
		ticketMenuWidth = (int) (metrics.widthPixels * percMenuWidth);
		Globals.globalPartialTicketScreenWidth = ticketMenuWidth;

		ticketMenuButtonImage = (ImageView) findViewById(R.id.ticket_menu);
		ticketMenuButtonImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isMenuExpanded)
					ShowMainMenu();
				else
					HideMainMenu();
			}
		});

		ticketMenu = new TicketMenu();

		// One transaction sets the toolbar labels and click listeners, hides every page but the
		// detail page and places the menu. The loop index is copied into a final local so each
		// listener keeps its own page.
		final FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < pages.length; i++) {
			final int item = i;
			String label = Globals.GetLanguageItem(PAGE_LABELS[i][0], PAGE_LABELS[i][1]);
			((TextView) findViewById(TOOLBAR_TEXTS[i])).setText(label);
			toolbarIcons[i] = (ImageView) findViewById(TOOLBAR_ICONS[i]);
			toolbarItems[i] = (LinearLayout) findViewById(TOOLBAR_ITEMS[i]);
			toolbarItems[i].setClickable(true);
			toolbarItems[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SetCurrentItem(item);
				}
			});
			pages[i] = fm.findFragmentById(PAGE_FRAGMENTS[i]);
			// Only the list pages have a title; titleText is assigned in the page's onCreateView,
			// so this relies on that view having been created already.
			if (pages[i] instanceof TicketListPage)
				((TicketListPage) pages[i]).titleText.setText(label);
			// The detail page alone stays visible, which matches the starting currentItem of 0.
			if (i != POS_DETAIL)
				ft.hide(pages[i]);
		}
		ft.replace(R.id.ticketMenuPanel, ticketMenu);
		ft.commit();

		addInfPage = (TicketListPage) pages[POS_ADDINF];
		flwUpPage = (TicketListPage) pages[POS_FLWUP];
		attPage = (TicketListPage) pages[POS_ATT];

		// Only the additional-information page has a Save button; LoadAddInfList shows it while
		// editing.
		addInfPage.buttonText.setText(Globals.GetLanguageItem("SaveProfileLabel", "Save"));
		addInfPage.buttonText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SaveAddInf();
			}
		});

		// Values are loaded before the list because the adapter reads addInfValues. LoadPages then
		// starts the network loads.
		LoadAddInfValues();
		LoadAddInfList();
		LoadPages();

		RefreshToolbarButtons();

		// Opening with openAddress "1" jumps straight to the map. RefreshAvaiableButtons counts
		// the same extra, so posMap is set in this case.
		if (intent.hasExtra("openAddress") && intent.getStringExtra("openAddress").equals("1")) {
			if (posMap > -1) {
				SetCurrentItem(posMap);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the ticket for the background sync once the screen goes away.
		Globals.ticketIdEditing = "";
		super.onDestroy();
	}

	/**
	 * Closes the menu even when the page does not change. The bounds check against pageCount turns
	 * a swipe past either end into a no-op; e.g. with pageCount 4, a left swipe on page 3 asks for
	 * 4 and is ignored.
	 */
	private void SetCurrentItem(int item) {
		HideMainMenu();
		if (currentItem == item)
			return;
		if (item < 0 || item > pageCount - 1)
			return;

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The slide direction follows the index: going to a lower index slides in from the left,
		// going higher slides in from the right.
		if (currentItem > item)
			ft.setCustomAnimations(R.anim.swipe_left_to_right_in, R.anim.swipe_left_to_right_out);
		else
			ft.setCustomAnimations(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
		ft.hide(pages[currentItem]);
		ft.show(pages[item]);
		ft.commit();

		currentItem = item;

		RefreshToolbarButtons();
	}

	/**
	 * Every page attaches its own listener: a right swipe goes to the previous page and a left
	 * swipe to the next, with SetCurrentItem rejecting indexes out of range.
	 */
	protected OnSwipeTouchListener SwipeListener() {
		return new OnSwipeTouchListener() {
			@Override
			public void onSwipeRight() {
				SetCurrentItem(currentItem - 1);
			}

			@Override
			public void onSwipeLeft() {
				SetCurrentItem(currentItem + 1);
			}
		};
	}

	/**
	 * Alert with a localized title; OK only closes it.
	 */
	public void showInformation(String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(Ticket.this).create();
		alertDialog.setTitle(Globals.GetLanguageItem("AttentionLabel", "ATTENTION"));
		alertDialog.setMessage(message);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			final public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		alertDialog.show();
	}

	/**
	 * Fields are cleared first so a stale record never survives a reread. The search stops at the
	 * first record whose itemCode matches; a record that fails to parse is logged and skipped. If
	 * nothing matches, jsonTicket stays null and ticketId keeps its previous value.
	 */
	private void RefreshTicketInfos() {
		JSONObject jsonItem = null;
		jsonTicket = null;
		jsonContact = null;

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
		if (jsonItem != null && jsonItem.has("ticket")) {
			try {
				jsonTicket = jsonItem.getJSONArray("ticket").getJSONObject(0);
				ticketId = jsonTicket.getString("ticketId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The contact is optional; jsonContact stays null when the record has no contact array.
		if (jsonItem != null && jsonItem.optJSONArray("contact") != null) {
			jsonContact = jsonItem.optJSONArray("contact").optJSONObject(0);
		}
	}

	/**
	 * The base page count is the four fixed pages. The map is added when the screen was opened for
	 * the address, or when the contact has a non-blank address, city or ZIP code; then posMap =
	 * pageCount++ makes posMap 4 and pageCount 5.
	 */
	private void RefreshAvaiableButtons() {
		pageCount = POS_ATT + 1;
		posMap = -1;
		if ((intent.hasExtra("openAddress") && intent.getStringExtra("openAddress").equals("1"))
				|| (jsonContact != null && (jsonContact.optString("adress").trim().length() > 0
						|| jsonContact.optString("city").trim().length() > 0
						|| jsonContact.optString("zipCode").trim().length() > 0))) {
			posMap = pageCount++;
		}
	}

	/**
	 * Runs after a sub-screen or a successful action. The record is reread before the detail page
	 * reloads, and the page count is recomputed before SetCurrentItem checks its range. The menu
	 * is remeasured on its next opening, and the lists are fetched again.
	 */
	private void RefreshAndGoToDetails() {
		RefreshTicketInfos();

		((TicketDetail) pages[POS_DETAIL]).LoadDetail();
		LoadAddInfValues();
		LoadAddInfList();

		RefreshAvaiableButtons();

		SetCurrentItem(POS_DETAIL);

		ticketDynamicMenuWidth = -1;

		LoadPages();
	}

	/**
	 * On the first opening after a refresh, the menu's buttons are rebuilt and the menu is
	 * measured; its width is capped at the screen width minus the menu button, so the button stays
	 * visible.
	 */
	public void ShowMainMenu() {
		if (!isMenuExpanded) {
			isMenuExpanded = true;
			if (ticketDynamicMenuWidth == -1 && metrics != null) {
				ticketMenu.RefreshMenus();
				ticketDynamicMenuWidth = ticketMenu.getTicketMenuWidth();
				if (ticketDynamicMenuWidth > 0) {
					int buttonWidth = ticketMenuButtonImage.getMeasuredWidth();
					if (ticketDynamicMenuWidth > (metrics.widthPixels - buttonWidth)) {
						ticketDynamicMenuWidth = (metrics.widthPixels - buttonWidth);
					}
					// Turns the pixel width into a fraction of the screen: a 600 px menu on a 1080
					// px screen gives about 0.5556, and ticketMenuWidth comes back to 600. The
					// menu is then pinned to the right edge with a 480 px left margin.
					percMenuWidth = ticketDynamicMenuWidth * 100.0f / metrics.widthPixels / 100.0f;
					ticketMenuWidth = (int) (metrics.widthPixels * percMenuWidth);
					Globals.globalPartialTicketScreenWidth = ticketMenuWidth;

					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Globals.globalPartialTicketScreenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
					lp.leftMargin = metrics.widthPixels - Globals.globalPartialTicketScreenWidth;
					ticketMenu.menu.setLayoutParams(lp);
				}
			}
			// Slides the main form left by percMenuWidth of its own width, uncovering the menu
			// behind it.
			new ExpandAnimation(mainForm, ticketMenuWidth, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f * percMenuWidth, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, true);
		}
	}

	public void HideMainMenu() {
		if (isMenuExpanded) {
			isMenuExpanded = false;
			// The reverse of the expand translation, from -percMenuWidth back to 0.
			new CollapseAnimation(mainForm, ticketMenuWidth, Animation.RELATIVE_TO_SELF, -1.0f * percMenuWidth, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
		}
	}

	/**
	 * Toolbar items past pageCount are hidden, so the map button appears only when the map page
	 * exists. The current page's icon is fully opaque; the others are dimmed to 0.4.
	 */
	private void RefreshToolbarButtons() {
		for (int i = 0; i < toolbarItems.length; i++) {
			toolbarItems[i].setVisibility(i < pageCount ? View.VISIBLE : View.GONE);
			toolbarIcons[i].setAlpha(i == currentItem ? 1.0f : 0.4f);
		}
	}

	// pages' contents

	private void LoadPages() {
		// Offline, the history and attachment lists show the offline message and no thread starts.
		// The additional-information page keeps the cached fields loaded in onCreate.
		if (!Globals.hasConnection || Globals.globalLoginOffLine) {
			flwUpPage.SetList(null, Globals.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
			attPage.SetList(null, Globals.GetLanguageItem("OffLineCantProceed", "OffLineCantProceed"));
			return;
		}
		// Placeholder text stays until the thread callbacks replace the lists.
		flwUpPage.SetList(null, Globals.GetLanguageItem("LoadingLabel", "Loading data..."));
		attPage.SetList(null, Globals.GetLanguageItem("LoadingLabel", "Loading data..."));
		new LoadTicketFollowUpThread().loadTicketFollowUp(this, ticketId);
		new LoadTicketAttachmentThread().loadTicketAttachment(this, ticketId);
		// values edited offline and not yet synchronized stay as they are
		if (!"true".equals(jsonTicket.optString("_pendingSync"))) {
			new LoadTicketAddInfoThread().loadTicketAddInfo(this, ticketId, jsonTicket.optString("typeId"), jsonTicket.optString("catId"));
		}
	}

	/**
	 * An empty string hides the info line in SetList; an empty array shows the localized "No
	 * records found" text.
	 */
	private String ListInfo(JSONArray items) {
		return items.length() > 0 ? "" : Globals.GetLanguageItem("NoRecordsFoundLabel", "No records found");
	}

	/**
	 * Rebuilds the editable values from jsonTicket. A field without an addInfValue array gets an
	 * empty list, and a later entry with the same addInfId overwrites an earlier one.
	 */
	private void LoadAddInfValues() {
		addInfValues.clear();
		JSONArray addInf = jsonTicket.optJSONArray("addInf");
		for (int i = 0; addInf != null && i < addInf.length(); i++) {
			ArrayList<String> values = new ArrayList<String>();
			JSONArray addInfValue = addInf.optJSONObject(i).optJSONArray("addInfValue");
			for (int j = 0; addInfValue != null && j < addInfValue.length(); j++) {
				values.add(addInfValue.optJSONObject(j).optString("value"));
			}
			addInfValues.put(addInf.optJSONObject(i).optInt("addInfId"), values);
		}
	}

	/**
	 * An absent array becomes an empty one, so the page still gets an adapter and shows the
	 * no-records message. The Save button follows Globals.addInfEditing.
	 */
	private void LoadAddInfList() {
		JSONArray addInf = jsonTicket.optJSONArray("addInf") != null ? jsonTicket.optJSONArray("addInf") : new JSONArray();
		addInfPage.SetList(new TicketAddInfAdapter(this, addInf, addInfValues, true), ListInfo(addInf));
		addInfPage.buttonText.setVisibility(Globals.addInfEditing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Matches ids as strings, because adapters and sub-screens hand them back as strings; returns
	 * null when the field is absent.
	 */
	private JSONObject GetAddInf(String addInfId) {
		JSONArray addInf = jsonTicket.optJSONArray("addInf");
		for (int i = 0; addInf != null && i < addInf.length(); i++) {
			if (addInf.optJSONObject(i).optString("addInfId").equals(addInfId))
				return addInf.optJSONObject(i);
		}
		return null;
	}

	/**
	 * The id must parse as an integer to reach the map key. Returns the first value, or "" when
	 * the field has none.
	 */
	private String GetAddInfFirstValue(String addInfId) {
		ArrayList<String> values = addInfValues.get(Integer.parseInt(addInfId));
		return values != null && values.size() > 0 ? values.get(0) : "";
	}

	private void SetAddInfValues(String addInfId, ArrayList<String> newValues) {
		// a choice gives back option ids, or names: keep the option names
		JSONObject addInf = GetAddInf(addInfId);
		JSONArray addInfOpt = addInf.optJSONArray("addInfOpt");
		// Each returned value equal to an option id becomes that option's name; other values stay.
		// E.g. ["12"] with option {addInfOptId "12", addInfOptName "Yes"} becomes ["Yes"].
		// GetAddInf must find the field, since its result is read without a check.
		for (int i = 0; i < newValues.size(); i++) {
			for (int j = 0; addInfOpt != null && j < addInfOpt.length(); j++) {
				if (addInfOpt.optJSONObject(j).optString("addInfOptId").equals(newValues.get(i)))
					newValues.set(i, addInfOpt.optJSONObject(j).optString("addInfOptName"));
			}
		}
		// Only the local map changes here; nothing is sent until SaveAddInf.
		addInfValues.put(Integer.parseInt(addInfId), newValues);
		LoadAddInfList();
	}

	/**
	 * Offline, the values go straight to the cached record. Online, the send thread gets the whole
	 * map, and a connection error in its callback falls back to the same local save.
	 */
	private void SaveAddInf() {
		if (!Globals.hasConnection || Globals.globalLoginOffLine) {
			SetAddInfLocal();
		} else if (StartSending("SendingDataLabel")) {
			new SetTicketAddInfThread().setTicketAddInf(this, itemCode, ticketId, addInfValues);
		}
	}

	// keeps the values on the cached record; Globals.SyncPendingAddInf sends them later
	private void SetAddInfLocal() {
		// Writes each field's values back as an array of {"value": ...} objects. Every field in
		// the array needs an entry in addInfValues, which LoadAddInfValues creates for each one.
		// The record is then flagged as pending and any earlier sync error is cleared.
		try {
			JSONArray addInf = jsonTicket.getJSONArray("addInf");
			for (int i = 0; i < addInf.length(); i++) {
				JSONArray addInfValue = new JSONArray();
				for (String value : addInfValues.get(addInf.getJSONObject(i).getInt("addInfId"))) {
					addInfValue.put(new JSONObject().put("value", value));
				}
				addInf.getJSONObject(i).put("addInfValue", addInfValue);
			}
			jsonTicket.put("_pendingSync", "true");
			jsonTicket.remove("_errorSync");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// the pending record reaches the records file whatever list is shown, as SetTicketsLocalAddInfThread saves it
		try {
			((Globals) getApplicationContext()).saveLoadedRecords();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The user is told the values will sync later; AddInfSaved then leaves edit mode and sends
		// any pending email.
		showInformation(Globals.GetLanguageItem("SyncInfo", "SyncInfo"));
		AddInfSaved();
	}

	/**
	 * Ends edit mode and hides the Save button. A requested email goes out only after a save,
	 * online or local, has completed.
	 */
	private void AddInfSaved() {
		Globals.addInfEditing = false;
		LoadAddInfList();
		if (sendEmailAfterSave) {
			sendEmailAfterSave = false;
			SendEmail();
		}
	}

	/**
	 * Uses the ticket's customerId, or else the contact's customer. The contact picker answers
	 * through ACTION_EMAIL with the chosen addresses.
	 */
	private void SendEmail() {
		String customerId = jsonTicket.optString("customerId");
		if (customerId.length() == 0 && jsonContact != null && jsonContact.optJSONObject("customer") != null) {
			customerId = jsonContact.optJSONObject("customer").optString("customerId");
		}
		Intent it = new Intent(this, SearchCustomerContacts.class);
		it.putExtra("customerId", customerId);
		StartScreen(it, ACTION_EMAIL);
	}

	/**
	 * The body holds the ticket number, the description with HTML removed by TextHelper, and one
	 * "name: v1, v2" line per field taken from addInfValues, so unsaved edits are included too.
	 */
	private void SendEmailTo(String to) {
		String text = Globals.GetLanguageItem("TicketNumber", "Ticket number") + ": " + ticketId + "\n\n"
				+ Globals.GetLanguageItem("TicketDescription", "Ticket description") + ":\n" + TextHelper.parseHtml(jsonTicket.optString("desc")) + "\n\n"
				+ Globals.GetLanguageItem("AddInf", "Additional information") + ":\n";
		JSONArray addInf = jsonTicket.optJSONArray("addInf");
		for (int i = 0; addInf != null && i < addInf.length(); i++) {
			text += addInf.optJSONObject(i).optString("addInfName") + ": " + TextUtils.join(", ", addInfValues.get(addInf.optJSONObject(i).optInt("addInfId"))) + "\n";
		}
		Intent mail = new Intent(Intent.ACTION_SEND);
		mail.setType("message/rfc822");
		// Recipients come back joined by ";": "a@x;b@y" becomes two addresses. The message/rfc822
		// type narrows the chooser to mail apps.
		mail.putExtra(Intent.EXTRA_EMAIL, to.split(";"));
		mail.putExtra(Intent.EXTRA_SUBJECT, Globals.GetLanguageItem("TicketNumber", "Ticket number") + " " + ticketId);
		mail.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(mail, Globals.GetLanguageItem("SendEmail", "SendEmail")));
	}

	// TicketMenu actions

	public void StartTicket() {
		// Each confirmable action passes an id that serves both as the language key for the
		// question and as the tag onShowQuestionYes dispatches on.
		AskAction("5001", "START");
	}

	public void SendVerificationTicket() {
		AskAction("5002", "SEND TO VERIFICATION");
	}

	public void CompleteVerificationTicket() {
		AskAction("5003", "FINISH VERIFICATION");
	}

	public void FinishTicket() {
		AskAction("5004", "FINISH");
	}

	public void SetFlow(String stageId, String stageTypeId) {
		// The stage is held until the user answers the question.
		flowStageId = stageId;
		AskAction("5006", "FLOW");
	}

	public void BackAttentionTicket() {
		AskAction("5010", "RETURN TO ATTENTION");
	}

	public void ConfirmClosureTicket() {
		AskAction("5012", "CONFIRM CLOSURE");
	}

	public void ApproveTicket() {
		AskAction("5014", "APPROVE");
	}

	public void AuthorizeTicket() {
		AskAction("5015", "AUTHORIZE");
	}

	public void CancelTicket() {
		AskAction("5016", "CANCEL");
	}

	public void SetFollowUp() {
		// These sub-screens get the itemCode and report back through onActivityResult under their
		// own request codes.
		StartScreen(ScreenIntent(TicketSetFollowUp.class), ACTION_FOLLOWUP);
	}

	public void SetUpdateTicketTask() {
		StartScreen(ScreenIntent(TicketUpdateTicketTask.class), ACTION_UPDATETASK);
	}

	public void SetSuspend() {
		StartScreen(ScreenIntent(SuspReasonSelect.class), ACTION_SUSPEND);
	}

	public void SetChecklist() {
		StartScreen(ScreenIntent(TicketCkl.class), ACTION_CHECKLIST);
	}

	public void SetTransfer() {
		// The transfer search receives the ticketId, not the itemCode.
		Intent it = new Intent(this, SearchTransfer.class);
		it.putExtra("ticketId", ticketId);
		StartScreen(it, ACTION_TRANSFER);
	}

	public void ReopenTicket() {
		// Reopening uses the reason screen with its own title id; the reason it returns is sent in
		// onActivityResult.
		Intent it = new Intent(this, CancelReason.class);
		it.putExtra("titleBar", "5013");
		StartScreen(it, ACTION_REOPEN);
	}

	private void AskAction(String menuId, String label) {
		// Builds e.g. "CONFIRM START?" from the defaults, with "5001" as the tag.
		showQuestionYesNo(Globals.GetLanguageItem("ConfirmaLabel", "CONFIRM") + " " + Globals.GetLanguageItem(menuId, label) + "?", menuId);
	}

	private Intent ScreenIntent(Class<?> screen) {
		Intent it = new Intent(this, screen);
		it.putExtra("itemCode", itemCode);
		return it;
	}

	private void StartScreen(Intent it, int requestCode) {
		// Every sub-screen opens with the right-to-left slide; finish and back use the opposite
		// slide.
		startActivityForResult(it, requestCode);
		overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK, such as Back on a sub-screen, changes nothing.
		if (resultCode != RESULT_OK)
			return;
		// These three screens only require a refresh of the record and pages here.
		if (requestCode == ACTION_FOLLOWUP || requestCode == ACTION_UPDATETASK || requestCode == ACTION_CHECKLIST) {
			RefreshAndGoToDetails();
		} else if (requestCode == ACTION_SUSPEND) {
			// Each of these branches sends its request with the extras the sub-screen returned,
			// and only when no other request is running.
			if (StartSending("SendingDataLabel"))
				new SetSuspendTicketThread().setSuspendTicket(this, itemCode, ticketId, data.getStringExtra("suspReasonId"));
		} else if (requestCode == ACTION_TRANSFER) {
			if (StartSending("SendingDataLabel"))
				new SetTransferTicketThread().setTransferTicket(this, itemCode, ticketId, data.getStringExtra("userId"), data.getStringExtra("teamId"));
		} else if (requestCode == ACTION_REOPEN) {
			if (StartSending("SendingDataLabel"))
				new SetConfirmClosureTicketThread().setConfirmClosureTicket(this, itemCode, ticketId, "2", data.getStringExtra("reason"));
		} else if (requestCode == ACTION_ADDINFOPT || requestCode == ACTION_ADDINFEDIT) {
			SetAddInfValues(data.getStringExtra("addInfId"), data.getStringArrayListExtra("newValues"));
		} else if (requestCode == ACTION_EMAIL) {
			SendEmailTo(data.getStringExtra("to"));
		}
	}

	/**
	 * Yes passes the tag to onShowQuestionYes; No only closes the dialog.
	 */
	public void showQuestionYesNo(String question, final String tag) {
		AlertDialog.Builder ad = new AlertDialog.Builder(Ticket.this);
		ad.setMessage(question);
		ad.setPositiveButton(Globals.GetLanguageItem("YesLabel", "YES"), new DialogInterface.OnClickListener() {
			final public void onClick(DialogInterface dialog, int which) {
				onShowQuestionYes(tag);
			}
		});
		ad.setNegativeButton(Globals.GetLanguageItem("NoLabel", "NO"), new DialogInterface.OnClickListener() {
			final public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		ad.show();
	}

	private void onShowQuestionYes(String tag) {
		// Taking the sending lock first means a second confirmation while a request runs does
		// nothing.
		if (!StartSending("SendingDataLabel")) {
			return;
		}
		if (tag.equals("5001")) {
			new SetStartTicketThread().setStartTicket(this, itemCode, ticketId);
		} else if (tag.equals("5002")) {
			new SetSendVerificationTicketThread().setSendVerificationTicket(this, itemCode, ticketId);
		} else if (tag.equals("5003")) {
			new SetCompleteVerificationTicketThread().setCompleteVerificationTicket(this, itemCode, ticketId);
		} else if (tag.equals("5004")) {
			new SetFinishTicketThread().setFinishTicket(this, itemCode, ticketId);
		} else if (tag.equals("5006")) {
			// The flow request sends the stored stage with two empty strings.
			new SetFlowThread().setFlow(this, itemCode, ticketId, flowStageId, "", "");
		} else if (tag.equals("5010")) {
			new SetBackAttentionTicketThread().setBackAttentionTicket(this, itemCode, ticketId);
		} else if (tag.equals("5012")) {
			new SetConfirmClosureTicketThread().setConfirmClosureTicket(this, itemCode, ticketId, "1", "");
		} else if (tag.equals("5014")) {
			new SetApproveTicketThread().setApproveTicket(this, itemCode, ticketId);
		} else if (tag.equals("5015")) {
			new SetAuthorizeTicketThread().setAuthorizeTicket(this, itemCode, ticketId);
		} else if (tag.equals("5016")) {
			new SetCancelTicketThread().setCancelTicket(this, itemCode, ticketId);
		}
	}

	/**
	 * Returns false, with no dialog, while a request is running. The message key doubles as its
	 * own default text.
	 */
	private boolean StartSending(String messageKey) {
		if (isSending) {
			return false;
		}
		isSending = true;
		progressDialog = ProgressDialog.show(Ticket.this, "", Globals.GetLanguageItem(messageKey, messageKey));
		return true;
	}

	/**
	 * Clears the lock first. Errors from dismiss are swallowed, and the dialog reference is always
	 * cleared, so the next StartSending creates a new one.
	 */
	private void SendingFinished() {
		isSending = false;
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception ignored) {

		} finally {
			progressDialog = null;
		}
	}

	/**
	 * The dialog closes before the refresh, so reloading the pages happens without it on screen.
	 */
	private void ActionOK() {
		SendingFinished();
		RefreshAndGoToDetails();
	}

	private void ActionNOK(String errorMessage) {
		SendingFinished();
		showError(errorMessage);
	}

	public void showError(String errorMessage) {
		AlertDialog alertDialog = new AlertDialog.Builder(Ticket.this).create();
		alertDialog.setMessage(errorMessage);
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			final public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		alertDialog.show();
	}

	/**
	 * Back first closes an open menu; only a second Back leaves the screen.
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
	 * Detail page. LoadDetail is called from onCreateView and again by the activity after each
	 * refresh.
	 */
	public static class TicketDetail extends android.support.v4.app.Fragment {

		Ticket ticketActivity = null;
		private View view = null;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			view = inflater.inflate(R.layout.ticket_detail, container, false);
			ticketActivity = (Ticket) getActivity();

			view.findViewById(R.id.ticket_detail_title_row).setOnTouchListener(ticketActivity.SwipeListener());
			view.findViewById(R.id.ticket_detail_body).setOnTouchListener(ticketActivity.SwipeListener());
			((TextView) view.findViewById(R.id.ticket_detail_title_text)).setText(Globals.GetLanguageItem("DataSectionLabel", "DATA"));

			LoadDetail();

			return view;
		}

		public void LoadDetail() {
			// Returns when the view has not been created yet, because ticketActivity is assigned
			// in onCreateView.
			if (ticketActivity == null) {
				return;
			}
			// Empty objects stand in for a missing ticket, contact or customer, so every optString
			// below yields "" and the row hides.
			JSONObject ticket = ticketActivity.jsonTicket != null ? ticketActivity.jsonTicket : new JSONObject();
			JSONObject contact = ticketActivity.jsonContact != null ? ticketActivity.jsonContact : new JSONObject();
			JSONObject customer = contact.optJSONObject("customer") != null ? contact.optJSONObject("customer") : new JSONObject();

			// Line separators in the title become spaces; a blank title shows the localized "Title
			// not set".
			String title = TextHelper.parseHtml(ticket.optString("title")).replace(System.getProperty("line.separator"), " ");
			((TextView) view.findViewById(R.id.ticket_title_text)).setText(title.length() > 0 ? title : Globals.GetLanguageItem("NoTitleLabel", "Title not set"));

			SetRow(R.id.ticket_id_row, R.id.ticket_id_label, "TicketNumber", "Ticket number", R.id.ticket_id_text, ticket.optString("ticketId"));
			SetRow(R.id.ticket_status_row, R.id.ticket_status_label, "StatusLabel", "Status", R.id.ticket_status_text, ticket.optString("statusName"));
			SetRow(R.id.ticket_sev_row, R.id.ticket_sev_label, "", "", R.id.ticket_sev_text, ticket.optString("sev"));
			SetRow(R.id.ticket_dtcreate_row, R.id.ticket_dtcreate_label, "DtCreateLabel", "Created", R.id.ticket_dtcreate_text, ticket.optString("dtCreate"));
			SetRow(R.id.ticket_dtprev_row, R.id.ticket_dtprev_label, "DtPrevLabel", "Response until", R.id.ticket_dtprev_text, ticket.optString("dtPrev"));
			SetRow(R.id.ticket_dtend_row, R.id.ticket_dtend_label, "TicketEndDateLabel", "Finish until", R.id.ticket_dtend_text, ticket.optString("dtEnd"));
			SetRow(R.id.ticket_contact_row, R.id.ticket_contact_label, "ContactLabel", "Contact", R.id.ticket_contact_text, contact.optString("name"));
			SetRow(R.id.ticket_customer_row, R.id.ticket_customer_label, "CustomerLabel", "Customer", R.id.ticket_customer_text, customer.optString("name"));
			SetRow(R.id.ticket_desc_row, R.id.ticket_desc_label, "TicketDescription", "Ticket description", R.id.ticket_desc_text, TextHelper.parseHtml(ticket.optString("desc")));
		}

		/**
		 * Hides a row whose value is empty; otherwise fills its localized label and value.
		 */
		private void SetRow(int rowId, int labelId, String labelKey, String labelDef, int textId, String value) {
			view.findViewById(rowId).setVisibility(value.length() > 0 ? View.VISIBLE : View.GONE);
			((TextView) view.findViewById(labelId)).setText(Globals.GetLanguageItem(labelKey, labelDef));
			((TextView) view.findViewById(textId)).setText(value);
		}
	}

	// additional information, history and attachments pages
	public static class TicketListPage extends android.support.v4.app.Fragment {

		/**
		 * Assigned in onCreateView and filled by the activity through SetList and directly.
		 */
		TextView titleText;
		TextView buttonText;
		TextView infoText;
		ListView listView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.ticket_list, container, false);
			Ticket ticketActivity = (Ticket) getActivity();

			titleText = (TextView) view.findViewById(R.id.ticket_list_title_text);
			buttonText = (TextView) view.findViewById(R.id.ticket_list_button);
			infoText = (TextView) view.findViewById(R.id.ticket_list_info);
			listView = (ListView) view.findViewById(R.id.ticket_list_listview);

			view.findViewById(R.id.ticket_list_title_row).setOnTouchListener(ticketActivity.SwipeListener());
			listView.setOnTouchListener(ticketActivity.SwipeListener());

			return view;
		}

		/**
		 * A null adapter empties the list while the info text explains why, e.g. loading, offline
		 * or an error message. The info line is shown only when non-empty.
		 */
		public void SetList(ListAdapter adapter, String info) {
			listView.setAdapter(adapter);
			infoText.setText(info);
			infoText.setVisibility(info.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Map page: it shows the contact's address details, centres on the geocoded address with a
	 * marker and distance, or else on the device location.
	 */
	public static class TicketMap extends android.support.v4.app.Fragment implements LocationListener {

		/**
		 * Passed to requestLocationUpdates as at least 400 ms and 1000 m between updates.
		 */
		private static final long MIN_TIME = 400;
		private static final float MIN_DISTANCE = 1000;
		/**
		 * The camera zooms in to 12 on the customer address and stays wide at 4 on the device
		 * location.
		 */
		private static final float ZOOM_CUSTOMER_ADDRESS = 12;
		private static final float ZOOM_CURRENT_LOCATION = 4;

		Ticket ticketActivity = null;
		private View view = null;

		private TransparentSupportMap.TransparentSupportMapFragment fragment = null;

		private GoogleMap mMap = null;
		private LocationManager locationManager = null;

		/**
		 * Address text sent to the Geocoder, built in onCreateView from the contact.
		 */
		private String geoAddress = "";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			view = inflater.inflate(R.layout.task_map, container, false);
			ticketActivity = (Ticket) getActivity();

			view.findViewById(R.id.task_map_scroll).setOnTouchListener(ticketActivity.SwipeListener());

			SetText(R.id.task_map_customer_text, Globals.GetLanguageItem("CustomerSectionLabel", "CUSTOMER"));
			SetText(R.id.task_map_customername_label, Globals.GetLanguageItem("CustomerLabel", "Customer"));
			SetText(R.id.task_map_contact_text, Globals.GetLanguageItem("ContactSectionLabel", "CONTACT"));
			SetText(R.id.task_map_contactname_label, Globals.GetLanguageItem("ContactLabel", "Contact"));
			SetText(R.id.task_map_contactaddress_label, Globals.GetLanguageItem("AddressLabel", "Address"));
			SetText(R.id.task_map_contactcity_label, Globals.GetLanguageItem("CityLabel", "City"));
			SetText(R.id.task_map_contactzipcode_label, Globals.GetLanguageItem("ZipLabel", "ZIP CODE"));
			SetText(R.id.task_map_contactdistance_label, Globals.GetLanguageItem("DistanceLabel", "Distance"));

			JSONObject contact = ticketActivity.jsonContact;
			if (contact != null) {
				SetText(R.id.task_map_contactname_text, contact.optString("name"));
				SetText(R.id.task_map_contactaddress_text, contact.optString("adress"));
				SetText(R.id.task_map_contactcity_text, contact.optString("city"));
				SetText(R.id.task_map_contactzipcode_text, contact.optString("zipCode"));
				if (contact.optJSONObject("customer") != null) {
					SetText(R.id.task_map_customername_text, contact.optJSONObject("customer").optString("name"));
				}
				// Non-empty parts are joined with ", ", e.g. "Main St 1, Springfield, 12345"; a
				// contact with none leaves it empty and geocoding is skipped.
				for (String key : new String[]{"adress", "city", "zipCode", "state", "country"}) {
					if (contact.optString(key).length() > 0)
						geoAddress += (geoAddress.length() > 0 ? ", " : "") + contact.optString(key);
				}
			}

			return view;
		}

		private void SetText(int textId, String text) {
			((TextView) view.findViewById(textId)).setText(text);
		}

		/**
		 * The map fragment is created only when the ticket has a map page; an existing child
		 * fragment is reused instead of being replaced.
		 */
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (ticketActivity.posMap > -1) {
				FragmentManager fm = getChildFragmentManager();
				fragment = (TransparentSupportMap.TransparentSupportMapFragment) fm.findFragmentById(R.id.map);
				if (fragment == null) {
					fragment = new TransparentSupportMap.TransparentSupportMapFragment(getResources().getDimensionPixelSize(R.dimen.MapHeight), 0);
					fm.beginTransaction().replace(R.id.map, fragment).commit();
				}
			}
		}

		/**
		 * Setup runs once, while mMap is still null. Without fine or coarse permission it requests
		 * fine location and returns, leaving updates off; the activity clears mMap on a grant so
		 * the next resume sets the map up again.
		 */
		public void onResume() {
			super.onResume();
			if (mMap == null && fragment != null) {
				mMap = fragment.getMap();
				if (mMap != null) {
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					locationManager = (LocationManager) ticketActivity.getSystemService(Context.LOCATION_SERVICE);
					String bestProvider = locationManager.getBestProvider(new Criteria(), true);
					if (ActivityCompat.checkSelfPermission(ticketActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ticketActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(ticketActivity, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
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
			// Stopping updates here keeps the listener from outliving the fragment.
			super.onDestroy();
			if (locationManager != null)
				locationManager.removeUpdates(this);
		}

		@Override
		public void onLocationChanged(Location location) {
			// Starts from the device position at zoom 4. If geocoding finds the address, it adds a
			// marker, shows the distance and moves the camera to the address at zoom 12.
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			float zoom = ZOOM_CURRENT_LOCATION;

			try {
				List<Address> address = geoAddress.length() > 0 ? new Geocoder(ticketActivity).getFromLocationName(geoAddress, 5) : null;
				if (address != null && address.size() > 0) {
					LatLng addressLatLng = new LatLng(address.get(0).getLatitude(), address.get(0).getLongitude());
					mMap.addMarker(new MarkerOptions().position(addressLatLng));

					float[] dist = new float[1];
					Location.distanceBetween(latLng.latitude, latLng.longitude, addressLatLng.latitude, addressLatLng.longitude, dist);
					// Below 1000 m the distance is shown in metres, otherwise rounded to
					// kilometres: 850.4 gives "850 m" and 12345 gives "12 Km".
					SetText(R.id.task_map_contactdistance_text, dist[0] < 1000 ? Math.round(dist[0]) + " m" : Math.round(dist[0] / 1000) + " Km");

					latLng = addressLatLng;
					zoom = ZOOM_CUSTOMER_ADDRESS;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
			// One location is enough, so updates stop after the first.
			locationManager.removeUpdates(this);
		}
	}

	// adapters' callbacks

	@Override
	public void onAddInfClick(String addInfId) {
		// The first tap on any field enters edit mode, which shows the Save button and makes
		// loadTicketAddInfoOK ignore server data.
		JSONObject addInf = GetAddInf(addInfId);
		if (addInf == null) {
			return;
		}
		if (!Globals.addInfEditing) {
			Globals.addInfEditing = true;
			LoadAddInfList();
		}
		// Fields with options open the option screen, date fields open a date picker, and any
		// other field opens the text editor with its first value.
		if (addInf.optJSONArray("addInfOpt") != null && addInf.optJSONArray("addInfOpt").length() > 0) {
			Intent it = ScreenIntent(TicketAddInfSelect.class);
			it.putExtra("addInfId", addInfId);
			StartScreen(it, ACTION_ADDINFOPT);
		} else if (addInf.optString("dataType").equals("Date")) {
			addInfIdEditing = addInfId;
			DatePickerFragment datePickerDialogFragment = new DatePickerFragment();
			try {
				// value is formatted as dd/MM/yyyy
				datePickerDialogFragment.mCalendar.setTime(new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(GetAddInfFirstValue(addInfId)));
			} catch (ParseException ignored) {
			}
			// A value that fails to parse leaves the picker on its own initial date.
			datePickerDialogFragment.mCaller = this;
			datePickerDialogFragment.show(getSupportFragmentManager(), "datePicker");
		} else {
			Intent it = ScreenIntent(TicketAddInfEdit.class);
			it.putExtra("addInfId", addInfId);
			it.putExtra("value", GetAddInfFirstValue(addInfId));
			StartScreen(it, ACTION_ADDINFEDIT);
		}
	}

	@Override
	public void onDatePickerSelect(Calendar calendar) {
		// Stores a single dd/MM/yyyy value for the field remembered in addInfIdEditing; the 5th of
		// March gives "05/03/" followed by the four-digit year.
		ArrayList<String> newValues = new ArrayList<String>();
		newValues.add(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(calendar.getTime()));
		SetAddInfValues(addInfIdEditing, newValues);
	}

	@Override
	public void onSendEmail() {
		// Unsaved edits are saved first, and AddInfSaved sends the email after the save; without
		// edits the contact picker opens at once.
		if (Globals.addInfEditing) {
			sendEmailAfterSave = true;
			SaveAddInf();
		} else {
			SendEmail();
		}
	}

	@Override
	public void onFlwUpClick(String flwUpId) {
		// Loading a history entry takes the sending lock, so the progress dialog covers the
		// request.
		if (StartSending("LoadingLabel"))
			new LoadHistoryThread().loadHistory(this, ticketId, flwUpId);
	}

	@Override
	public void onAttClick(String attId, String attName) {
		// The name and mime type are kept for getAttachmentOK. The last list entry with this attId
		// supplies the type, and a missing entry leaves it "", which leads to the HTML viewer.
		if (!StartSending("LoadingLabel"))
			return;
		this.attName = attName;
		attMimeType = "";
		for (int i = 0; i < jsonAtts.length(); i++) {
			if (jsonAtts.optJSONObject(i).optString("attId").equals(attId))
				attMimeType = jsonAtts.optJSONObject(i).optString("mimeType");
		}
		new GetAttachmentThread().getAttachment(this, ticketId, attId);
	}

	// threads' callbacks

	@Override
	public void loadTicketAddInfoOK(JSONArray dataResult) {
		// While the user is editing, the server answer is dropped so it cannot overwrite unsaved
		// values; otherwise it replaces the cached fields and the page is rebuilt.
		if (Globals.addInfEditing)
			return;
		try {
			jsonTicket.put("addInf", dataResult);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LoadAddInfValues();
		LoadAddInfList();
	}

	@Override
	public void loadTicketAddInfoNOK(String message) {
		// the cached fields stay on the page
	}

	@Override
	public void loadTicketAddInfoCanceled() {
	}

	@Override
	public void loadTicketFollowUpOK(JSONArray dataResult) {
		// The history list is replaced with the server's rows, or the no-records message when
		// empty.
		flwUpPage.SetList(new TicketFlwUpAdapter(this, dataResult), ListInfo(dataResult));
	}

	@Override
	public void loadTicketFollowUpNOK(String message) {
		flwUpPage.SetList(null, message);
	}

	@Override
	public void loadTicketFollowUpCanceled() {
	}

	@Override
	public void loadTicketAttachmentOK(JSONArray dataResult) {
		// Kept so onAttClick can find the mime type of the tapped attachment.
		jsonAtts = dataResult;
		attPage.SetList(new TicketAttAdapter(this, dataResult), ListInfo(dataResult));
	}

	@Override
	public void loadTicketAttachmentNOK(String message) {
		attPage.SetList(null, message);
	}

	@Override
	public void loadTicketAttachmentCanceled() {
	}

	@Override
	public void loadHistoryOK(JSONObject dataResult) {
		// Request code 0 means the description screen's result is ignored.
		SendingFinished();
		Intent it = new Intent(this, TicketFlwUpDescription.class);
		it.putExtra("flwUpDesc", TextHelper.parseHtml(dataResult.optString("flwUpDesc")));
		StartScreen(it, 0);
	}

	@Override
	public void loadHistoryNOK(String message) {
		ActionNOK(message);
	}

	@Override
	public void loadHistoryCanceled() {
		SendingFinished();
	}

	@Override
	public void getAttachmentOK(String ticketId, String attId) {
		SendingFinished();
		// The downloaded file is looked up in the cache directory by the name FileHelper builds
		// from ticket, attachment id and name.
		File file = new File(getCacheDir(), FileHelper.ticketAttFileName(ticketId, attId, attName));
		String path = file.getAbsolutePath();
		Intent it;
		// Images go to the image viewer and audio (or "video/3gpp") to the audio viewer, both by
		// file path; any other type, e.g. "video/mp4", goes to the HTML viewer by content-provider
		// URL.
		if (attMimeType.startsWith("image/")) {
			it = new Intent(this, TicketAttImage.class);
		} else if (attMimeType.startsWith("audio/") || attMimeType.equals("video/3gpp")) {
			it = new Intent(this, TicketAttAudio.class);
		} else {
			it = new Intent(this, TicketAttHtml.class);
			path = Globals.CONTENT_PROVIDER_READ_URL + "/" + file.getName();
		}
		it.putExtra("attName", attName);
		it.putExtra("path", path);
		StartScreen(it, 0);
	}

	@Override
	public void getAttachmentNOK(String message) {
		ActionNOK(message);
	}

	@Override
	public void getAttachmentCanceled() {
		SendingFinished();
	}

	@Override
	public void setTicketAddInfOK() {
		// The record is reread and the values rebuilt from it before leaving edit mode, so the
		// list shows the saved state.
		SendingFinished();
		RefreshTicketInfos();
		LoadAddInfValues();
		AddInfSaved();
	}

	@Override
	public void setTicketAddInfConnectionError(String message) {
		// A connection failure keeps the edits by saving them locally as pending.
		SendingFinished();
		SetAddInfLocal();
	}

	@Override
	public void setTicketAddInfNOK(String message) {
		// The pending email is dropped, so a later save does not send it unexpectedly.
		sendEmailAfterSave = false;
		ActionNOK(message);
	}

	@Override
	public void setTicketAddInfCanceled() {
		SendingFinished();
	}

	@Override
	public void setStartTicketOK() {
		// Every ticket action follows one pattern: OK goes through ActionOK, which refreshes and
		// returns to the detail page; NOK shows the error; Canceled only closes the dialog.
		ActionOK();
	}

	@Override
	public void setStartTicketNOK(String message) {
		ActionNOK(message);
	}

	@Override
	public void setStartTicketCanceled() {
		SendingFinished();
	}

	@Override
	public void setSendVerificationTicketOK() {
		ActionOK();
	}

	@Override
	public void setSendVerificationTicketNOK(String message) {
		ActionNOK(message);
	}

	@Override
	public void setSendVerificationTicketCanceled() {
		SendingFinished();
	}

	@Override
	public void setCompleteVerificationTicketOK() {
		ActionOK();
	}

	@Override
	public void setCompleteVerificationTicketNOK(String message) {
		ActionNOK(message);
	}

	@Override
	public void setCompleteVerificationTicketCanceled() {
		SendingFinished();
	}

	@Override
	public void setFinishTicketOK() {
		ActionOK();
	}

	@Override
	public void setFinishTicketNOK(String message) {
		ActionNOK(message);
	}

	@Override
	public void setFinishTicketCanceled() {
		SendingFinished();
	}

	@Override
	public void setBackAttentionTicketOK() {
		ActionOK();
	}

	@Override
	public void setBackAttentionTicketNOK(String message) {
		ActionNOK(message);
	}

	@Override
	public void setBackAttentionTicketCanceled() {
		SendingFinished();
	}

	@Override
	public void setApproveTicketOK() {
		ActionOK();
	}

	@Override
	public void setApproveTicketNOK(String message) {
		ActionNOK(message);
	}

	@Override
	public void setApproveTicketCanceled() {
		SendingFinished();
	}

	@Override
	public void setAuthorizeTicketOK(String message) {
		// The server's message, when present, is shown over the refreshed detail page.
		ActionOK();
		if (message.length() > 0)
			showInformation(message);
	}

	@Override
	public void setAuthorizeTicketNOK(String message) {
		ActionNOK(message);
	}

	@Override
	public void setAuthorizeTicketCanceled() {
		SendingFinished();
	}

	@Override
	public void setCancelTicketOK() {
		ActionOK();
	}

	@Override
	public void setCancelTicketNOK(String message) {
		ActionNOK(message);
	}

	@Override
	public void setCancelTicketCanceled() {
		SendingFinished();
	}

	@Override
	public void setConfirmClosureTicketOK() {
		ActionOK();
	}

	@Override
	public void setConfirmClosureTicketNOK(String message) {
		ActionNOK(message);
	}

	@Override
	public void setConfirmClosureTicketCanceled() {
		SendingFinished();
	}

	@Override
	public void setFlowOK() {
		ActionOK();
	}

	@Override
	public void setFlowNOK(String message) {
		ActionNOK(message);
	}

	@Override
	public void setFlowCanceled() {
		SendingFinished();
	}

	@Override
	public void setSuspendTicketOK() {
		ActionOK();
	}

	@Override
	public void setSuspendTicketNOK(String message) {
		ActionNOK(message);
	}

	@Override
	public void setSuspendTicketCanceled() {
		SendingFinished();
	}

	@Override
	public void setTransferTicketOK() {
		ActionOK();
	}

	@Override
	public void setTransferTicketNOK(String message) {
		ActionNOK(message);
	}

	@Override
	public void setTransferTicketCanceled() {
		SendingFinished();
	}

	@Override
	public Context getContext() {
		// Callers of this interface method receive the application context, not the activity.
		return this.getApplicationContext();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a single-result grant for REQUEST_LOCATION resets the map. After a denial mMap
		// stays set, so the map does not ask again when it resumes.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// granted: the map asks for the location again as it resumes
		if (requestCode == REQUEST_LOCATION && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			((TicketMap) pages[pages.length - 1]).mMap = null;
	}
}
