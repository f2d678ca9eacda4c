/*
 * Builds the navigation drawer menu. onCreateView inflates the layout and starts a GetMenuItem
 * request for the server-defined menu list. It then wires fixed rows for ticket statuses, task
 * statuses, search, logout, about, password and company, and most of them set state on the host
 * Main and close the drawer. Offline, or after an offline login, the list first comes from a saved
 * file; a successful server reply replaces it and is written back to that file. Rows are hidden
 * according to Globals.menuController ids, globalModelId and globalChangePass, while
 * getMainMenuWidth sizes the search box from the widest measured label.
 */
package br.com.brilabex.qualitor;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.MenuItem;
import br.com.brilabex.qualitor.helpers.MenuItemAdapter;
import br.com.brilabex.qualitor.helpers.TextHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends Fragment {

	private static final String TAG = "MainMenuFragment";
	/**
	 * Sentinel -1 means "not known"; getMainMenuWidth returns this field directly whenever it
	 * holds any other value.
	 */
	private int mainMenuWidth = -1;
	/**
	 * Reference to the request started in onCreateView; onPostExecute sets it back to null once
	 * the reply is handled.
	 */
	public GetMenuItem mGetMenuItem;
	public ListView menuListView;
	/**
	 * The click listener indexes this list by row position, so it must be the same list the
	 * current adapter was built from; both are replaced together in onPostExecute.
	 */
	private ArrayList<MenuItem> listMenuItem = new ArrayList<MenuItem>();
	public EditText searchTextBox;
	public LinearLayout menuContainer;
	Globals appDelegate = null;
	Main main = null;
	public View menu;
	public LinearLayout focus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The container's context is cast to Main, so this fragment must be inflated into a
		// container whose context is a Main activity, and container must not be null.
		main = (Main) container.getContext();
		appDelegate = (Globals) main.getApplicationContext();

		menu = inflater.inflate(R.layout.main_menu, container, false);

		// The task starts before menuListView is assigned, but onPostExecute runs on the UI thread
		// after onCreateView has returned, so the list view is set by the time the reply is
		// applied.
		mGetMenuItem = new GetMenuItem();
		mGetMenuItem.execute("1");

		focus = (LinearLayout) menu.findViewById(R.id.focus);
		menuContainer = (LinearLayout) menu.findViewById(R.id.menu_container);

		menuListView = (ListView) menu.findViewById(R.id.menu_item_list);
		//Verifica se há conexão ou não para a montagem do menu
		if (!Globals.hasConnection || Globals.globalLoginOffLine) {
			// Restores the list saved by onPostExecute on an earlier successful load; the cast
			// assumes the file holds an ArrayList of MenuItem.
			listMenuItem = (ArrayList<MenuItem>) Globals.readFile("listMenu",
					getActivity());
			// With no saved file the list becomes empty, so the adapter and the click listener
			// still work on a zero-length list.
			if (listMenuItem == null) listMenuItem = new ArrayList<MenuItem>();
			menuListView.setAdapter(new MenuItemAdapter(listMenuItem));
			// Height is recomputed after the adapter is set, because it depends on the rows the
			// adapter produces.
			Globals.setListViewHeightBasedOnChildren(menuListView);
		}

		boolean hideTickets = false;
		boolean hideTasks = false;

		// Each entry of menuController is a string id; the two ids checked here switch off the
		// ticket and task sections, and any other id or duplicate has no effect.
		if (Globals.menuController.length() > 0) {
			for (int i = 0; i < Globals.menuController.length(); i++) {
				// An entry that cannot be read as a string is skipped and the loop goes on with
				// the next index.
				try {
					// qual a função msAPP que esta na lista do login
					String id = Globals.menuController.getString(i);
					if (id.equals("idmobilemeusat")) {
						hideTickets = true;
					}
					if (id.equals("idmobilemintarefas")) {
						hideTasks = true;
					}

				} catch (JSONException e) {

				}
			}
		}

		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {

						// Position 0 is the Home item after an online load, because onPostExecute
						// puts it first; server items start at position 1.
						MenuItem tmp = listMenuItem.get(position);
						String tmpType = tmp.getType();

						// Matching uses contains, so the order of tests decides ties: a type
						// holding both "form" and "grid" takes the form branch, and anything
						// without form, grid or frame, such as "home", shows the mosaic fragment.
						if (tmpType.contains("form")) {

							main.NewTicket();

						} else if (tmpType.contains("grid")) {

							// parseInt throws NumberFormatException if a grid item's id is not a
							// decimal integer, so grid ids must be numeric.
							main.recordType = Integer.parseInt(tmp.getId());
							main.service = tmp.getService();

							main.setVisibilityForMainForm();
							main.SetMainTitle(tmp.getTitle());

						} else if (tmpType.contains("frame")) {

							Intent webViewIntent = new Intent(getActivity(),
									WebViewActivity.class);
							webViewIntent.putExtra("URL_MOSAIC", tmp.getUrl());
							webViewIntent.putExtra("TITLE_ACTIVITY",
									tmp.getTitle());
							startActivity(webViewIntent);

						} else {
							main.changeFragment(R.id.section,
									MosaicFragment.newInstance(), "mosaic",true);
						}
						// Runs after every branch, including the frame branch that opens a
						// separate activity.
						main.getmDrawerLayout().closeDrawer(Gravity.LEFT);
					}
				});

		searchTextBox = (EditText) menu
				.findViewById(R.id.main_manu_search_textbox);
		if (this.searchTextBox != null) {
			searchTextBox.setHint(appDelegate.GetLanguageItem(
					"MenuSearchLabel", "Search contact or customer"));

			// Pesquisa através da ação do botão pesquisar no próprio teclado

			this.searchTextBox
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Only the keyboard's search and send actions are handled; returning
							// false for other actions leaves them to the default handling.
							if (actionId == EditorInfo.IME_ACTION_SEARCH
									|| actionId == EditorInfo.IME_ACTION_SEND) {
								String strSearch = v.getText().toString();

								// An empty query still consumes the action, but no search is made.
								if (strSearch.length() > 0) {
									main.SearchContact(strSearch);
								}
								return true;
							}
							return false;
						}
					});
		}

		// ////Parte de chamados////
		// Descrição: Meus chamados

		TextView Tickets_tv = (TextView) menu
				.findViewById(R.id.MenuTicketsLabelTextView);
		// The section label row is looked up only when its text view exists and is hidden with the
		// status rows below when hideTickets is set.
		if (Tickets_tv != null) {
			Tickets_tv.setText(appDelegate.GetLanguageItem("MenuTicketsLabel",
					"MY REQUESTS"));

			TableRow rowTickets_tv = (TableRow) menu
					.findViewById(R.id.MenuTicketsLabelTableRow);
			if (hideTickets) {
				rowTickets_tv.setVisibility(View.GONE);
			}
		}

		// Codificação [1]
		TextView MenuTICKET_STATUS_1TextView = (TextView) menu
				.findViewById(R.id.MenuTICKET_STATUS_1TextView);
		// Each status row follows the same pattern: a localized label with a default, hidden when
		// hideTickets is set, and a click that stores a Globals status constant in
		// main.recordType, reuses the same language key for the title, shows the main form and
		// closes the drawer.
		if (MenuTICKET_STATUS_1TextView != null) {
			MenuTICKET_STATUS_1TextView.setText(appDelegate.GetLanguageItem(
					"MenuTICKET_STATUS_1", "Awaiting attention"));

			// The row is assumed to exist whenever its text view does, since it is used without a
			// null check.
			TableRow row = (TableRow) menu
					.findViewById(R.id.MenuTICKET_STATUS_1TableRow);

			if (hideTickets) {
				row.setVisibility(View.GONE);
			}
			// The listener is attached even when the row is hidden; a GONE row simply cannot
			// receive the click.
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					main.recordType = Globals.TICKET_STATUS_1;
					main.SetMainTitle(appDelegate.GetLanguageItem(
							"MenuTICKET_STATUS_1", "Awaiting attention"));
					main.setVisibilityForMainForm();
					main.getmDrawerLayout().closeDrawer(Gravity.LEFT);
				}
			});

		}

		// Codificação [2]
		TextView MenuTICKET_STATUS_2TextView = (TextView) menu
				.findViewById(R.id.MenuTICKET_STATUS_2TextView);
		if (MenuTICKET_STATUS_2TextView != null) {
			MenuTICKET_STATUS_2TextView.setText(appDelegate.GetLanguageItem(
					"MenuTICKET_STATUS_2", "In execution"));

			TableRow row = (TableRow) menu
					.findViewById(R.id.MenuTICKET_STATUS_2TableRow);

			if (hideTickets) {
				row.setVisibility(View.GONE);
			}

			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same pattern as status 1, with TICKET_STATUS_2 as the record type.
					main.recordType = Globals.TICKET_STATUS_2;
					main.SetMainTitle(appDelegate.GetLanguageItem(
							"MenuTICKET_STATUS_2", "In execution"));
					main.setVisibilityForMainForm();
					main.getmDrawerLayout().closeDrawer(Gravity.LEFT);
				}
			});
		}

		// Codificação [3]
		TextView MenuTICKET_STATUS_3TextView = (TextView) menu
				.findViewById(R.id.MenuTICKET_STATUS_3TextView);
		if (MenuTICKET_STATUS_3TextView != null) {
			MenuTICKET_STATUS_3TextView.setText(appDelegate.GetLanguageItem(
					"MenuTICKET_STATUS_3", "Awaiting verification"));

			TableRow row = (TableRow) menu
					.findViewById(R.id.MenuTICKET_STATUS_3TableRow);

			if (hideTickets) {
				row.setVisibility(View.GONE);
			}

			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same pattern, with TICKET_STATUS_3.
					main.recordType = Globals.TICKET_STATUS_3;
					main.SetMainTitle(appDelegate.GetLanguageItem(
							"MenuTICKET_STATUS_3", "Awaiting verification"));
					main.setVisibilityForMainForm();
					main.getmDrawerLayout().closeDrawer(Gravity.LEFT);
				}
			});
		}

		// Codificação [4]
		TextView MenuTICKET_STATUS_4TextView = (TextView) menu
				.findViewById(R.id.MenuTICKET_STATUS_4TextView);
		if (MenuTICKET_STATUS_4TextView != null) {
			MenuTICKET_STATUS_4TextView.setText(appDelegate.GetLanguageItem(
					"MenuTICKET_STATUS_4", "Overdue"));

			TableRow row = (TableRow) menu
					.findViewById(R.id.MenuTICKET_STATUS_4TableRow);
			
			if (hideTickets) {
				row.setVisibility(View.GONE);
			}

			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same pattern, with TICKET_STATUS_4.
					main.recordType = Globals.TICKET_STATUS_4;
					main.SetMainTitle(appDelegate.GetLanguageItem(
							"MenuTICKET_STATUS_4", "Overdue"));
					main.setVisibilityForMainForm();
					main.getmDrawerLayout().closeDrawer(Gravity.LEFT);
				}
			});
		}

		// Codificação [5]
		TextView MenuTICKET_STATUS_5TextView = (TextView) menu
				.findViewById(R.id.MenuTICKET_STATUS_5TextView);
		if (MenuTICKET_STATUS_5TextView != null) {
			MenuTICKET_STATUS_5TextView.setText(appDelegate.GetLanguageItem(
					"MenuTICKET_STATUS_5", "Suspended"));

			TableRow row = (TableRow) menu
					.findViewById(R.id.MenuTICKET_STATUS_5TableRow);
			
			if (hideTickets) {
				row.setVisibility(View.GONE);
			}

			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same pattern, with TICKET_STATUS_5.
					main.recordType = Globals.TICKET_STATUS_5;
					main.SetMainTitle(appDelegate.GetLanguageItem(
							"MenuTICKET_STATUS_5", "Suspended"));
					main.setVisibilityForMainForm();
					main.getmDrawerLayout().closeDrawer(Gravity.LEFT);

				}
			});
		}

		// Codificação [9]
		TextView MenuTICKET_STATUS_9TextView = (TextView) menu
				.findViewById(R.id.MenuTICKET_STATUS_9TextView);
		if (MenuTICKET_STATUS_9TextView != null) {
			// For statuses 9 and 10 the default text is the key itself, so a missing translation
			// shows the key.
			MenuTICKET_STATUS_9TextView.setText(appDelegate.GetLanguageItem(
					"MenuTICKET_STATUS_9", "MenuTICKET_STATUS_9"));

			TableRow row = (TableRow) menu
					.findViewById(R.id.MenuTICKET_STATUS_9TableRow);
			
			if (hideTickets) {
				row.setVisibility(View.GONE);
			}

			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					main.recordType = Globals.TICKET_STATUS_9;
					main.SetMainTitle(appDelegate.GetLanguageItem(
							"MenuTICKET_STATUS_9", "MenuTICKET_STATUS_9"));
					main.setVisibilityForMainForm();
					main.getmDrawerLayout().closeDrawer(Gravity.LEFT);

				}
			});
		}

		// Codificação [10]
		TextView MenuTICKET_STATUS_10TextView = (TextView) menu
				.findViewById(R.id.MenuTICKET_STATUS_10TextView);
		if (MenuTICKET_STATUS_10TextView != null) {
			MenuTICKET_STATUS_10TextView.setText(appDelegate.GetLanguageItem(
					"MenuTICKET_STATUS_10", "MenuTICKET_STATUS_10"));

			TableRow row = (TableRow) menu
					.findViewById(R.id.MenuTICKET_STATUS_10TableRow);
			
			if (hideTickets) {
				row.setVisibility(View.GONE);
			}

			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same pattern, with TICKET_STATUS_10.
					main.recordType = Globals.TICKET_STATUS_10;
					main.SetMainTitle(appDelegate.GetLanguageItem(
							"MenuTICKET_STATUS_10", "MenuTICKET_STATUS_10"));
					main.setVisibilityForMainForm();
					main.getmDrawerLayout().closeDrawer(Gravity.LEFT);
				}
			});
		}

		// ///Parte de Tarefas///
		// Descrição: Minhas Tarefas

		TextView Tasks_tv = (TextView) menu
				.findViewById(R.id.MenuTasksLabelTextView);
		if (Tasks_tv != null) {
			Tasks_tv.setText(appDelegate.GetLanguageItem("MenuTasksLabel",
					"MY TASKS"));

			TableRow rowTask = (TableRow) menu
					.findViewById(R.id.MenuTasksLabelTableRow);
			// The task label is hidden by either condition on its own: the menuController id or
			// model "2".
			if (hideTasks) {
				rowTask.setVisibility(View.GONE);
			}
			
			// The literal is placed first so a null globalModelId compares as not equal instead of
			// throwing.
			if ("2".equals(Globals.globalModelId)){
				rowTask.setVisibility(View.GONE);
			}
		}

		// Codificação Tarefas [1]
		TextView MenuTICKET_STATUS_task_6TextView = (TextView) menu
				.findViewById(R.id.MenuTICKET_STATUS_6TextView);
		
		if (MenuTICKET_STATUS_task_6TextView != null) {			
			MenuTICKET_STATUS_task_6TextView.setText(appDelegate.GetLanguageItem(
					"MenuTICKET_STATUS_6", "Pendings"));

			TableRow row = (TableRow) menu
					.findViewById(R.id.MenuTICKET_STATUS_6TableRow);

			// Task rows combine both hiding rules; the model check runs after the listener is
			// attached and can only hide, never show again.
			if (hideTasks) {
				row.setVisibility(View.GONE);
			}
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Task rows reuse the ticket-status mechanism, with status constants 6, 7 and
					// 8 as the record type.
					main.recordType = Globals.TICKET_STATUS_6;
					main.SetMainTitle(appDelegate.GetLanguageItem(
							"MenuTICKET_STATUS_6", "Pendings"));
					main.setVisibilityForMainForm();
					main.getmDrawerLayout().closeDrawer(Gravity.LEFT);
				}
			});

			if ("2".equals(Globals.globalModelId)){
				row.setVisibility(View.GONE);
			}
		}

		// Codificação Tarefas[2]
		TextView MenuTICKET_STATUS_7TextView = (TextView) menu
				.findViewById(R.id.MenuTICKET_STATUS_7TextView);
			if (MenuTICKET_STATUS_7TextView != null) {			
			MenuTICKET_STATUS_7TextView.setText(appDelegate.GetLanguageItem(
					"MenuTICKET_STATUS_7", "Overdue"));

			TableRow row = (TableRow) menu
					.findViewById(R.id.MenuTICKET_STATUS_7TableRow);

			if (hideTasks) {
				row.setVisibility(View.GONE);
			}
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same pattern, with TICKET_STATUS_7.
					main.recordType = Globals.TICKET_STATUS_7;
					main.SetMainTitle(appDelegate.GetLanguageItem(
							"MenuTICKET_STATUS_7", "Overdue"));
					main.setVisibilityForMainForm();
					main.getmDrawerLayout().closeDrawer(Gravity.LEFT);
				}
			});

			if ("2".equals(Globals.globalModelId)){
				row.setVisibility(View.GONE);
			}
		}

		// Codificação Tarefas[3]
		TextView MenuTICKET_STATUS_8TextView = (TextView) menu
				.findViewById(R.id.MenuTICKET_STATUS_8TextView);
			if (MenuTICKET_STATUS_8TextView != null) {			
				MenuTICKET_STATUS_8TextView.setText(appDelegate.GetLanguageItem(
					"MenuTICKET_STATUS_8", "Last executed tasks"));

			TableRow row = (TableRow) menu
					.findViewById(R.id.MenuTICKET_STATUS_8TableRow);

			if (hideTasks) {
				row.setVisibility(View.GONE);
			}
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Same pattern, with TICKET_STATUS_8.
					main.recordType = Globals.TICKET_STATUS_8;
					main.SetMainTitle(appDelegate.GetLanguageItem(
							"MenuTICKET_STATUS_8", "Last executed tasks"));
					main.setVisibilityForMainForm();
					main.getmDrawerLayout().closeDrawer(Gravity.LEFT);
				}
			});

			if ("2".equals(Globals.globalModelId)){
				row.setVisibility(View.GONE);
			}			
		}

		TextView systemLabelTextView = (TextView) menu
				.findViewById(R.id.MenuSystemLabelTextView);
		// Section heading only; it gets no click handler.
		if (systemLabelTextView != null) {
			systemLabelTextView.setText(appDelegate.GetLanguageItem(
					"MenuSystemLabel", "SYSTEM"));
		}
		
		TextView logoutLabelTextView = (TextView) menu
				.findViewById(R.id.MenuLogoutLabelTextView);
		if (logoutLabelTextView != null) {
			logoutLabelTextView.setText(appDelegate.GetLanguageItem(
					"MenuLogoutLabel", "Exit"));
			TableRow tableRow = (TableRow) menu
					.findViewById(R.id.MenuLogoutLabelTableRow);
			tableRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Logout is requested first and the drawer is closed afterwards.
					main.Logout();
					main.getmDrawerLayout().closeDrawer(Gravity.LEFT);
				}
			});
		}

		TextView AboutLabelTextView = (TextView) menu
				.findViewById(R.id.MenuAboutLabelTextView);
		if (AboutLabelTextView != null) {
			AboutLabelTextView.setText(appDelegate.GetLanguageItem(
					"MenuAboutLabel", "About"));

			TableRow tableRow = (TableRow) menu
					.findViewById(R.id.MenuAboutLabelTableRow);
			tableRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					main.About();
					main.getmDrawerLayout().closeDrawer(Gravity.LEFT);
				}
			});
		}

		TableRow rowChangePass = (TableRow) menu
				.findViewById(R.id.MenuPwdLabelTableRow);

		// When password changes are not allowed, both the row and its separator are hidden, while
		// the listener below is still attached to the hidden row.
		if (!Globals.globalChangePass) {
			TableRow rowSepar = (TableRow) menu
					.findViewById(R.id.MenuPwdSeparatorTableRow);
			rowChangePass.setVisibility(View.GONE);
			rowSepar.setVisibility(View.GONE);
		}

		TextView pwdLabelTextView = (TextView) menu
				.findViewById(R.id.MenuPwdLabelTextView);
		if (pwdLabelTextView != null) {
			pwdLabelTextView.setText(appDelegate.GetLanguageItem(
					"MenuPwdLabel", "Change password"));

			rowChangePass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					main.passwordView();
					main.getmDrawerLayout().closeDrawer(Gravity.LEFT);
				}
			});
		}

		TableRow companyClick = (TableRow) menu
				.findViewById(R.id.MenuCompaniesLabelTableRow);

		TableRow companySeparator = (TableRow) menu
				.findViewById(R.id.MenuCompaniesSeparatorTableRow);

		// Unlike the null-safe checks above, this call needs globalModelId to be non-null; the
		// company row and its separator are shown only for model "1".
		if (Globals.globalModelId.equals("1")) {
			companySeparator.setVisibility(View.VISIBLE);
			companyClick.setVisibility(View.VISIBLE);

			TextView companyTextView = (TextView) menu
					.findViewById(R.id.MenuCompaniesLabelTextView);
			if (companyTextView != null) {
				companyTextView.setText(appDelegate.GetLanguageItem(
						"MenuCompaniesLabel", "Change company"));

				companyClick.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						// The listener is attached only when the model is "1", so the customer
						// branch runs only if globalModelId changes after this view was built.
						if (Globals.globalModelId.equals("1")) {
							// Carrega a tela de escolha de empresas
							main.changeCompanyView();
							main.getmDrawerLayout().closeDrawer(Gravity.LEFT);
						} else {
							// Escolha da empresa através da tela de contatos
							main.changeCustomerView();
							main.getmDrawerLayout().closeDrawer(Gravity.LEFT);
						}
					}
				});
			}

		} else {
			companySeparator.setVisibility(View.GONE);
			companyClick.setVisibility(View.GONE);
		}
		
		// The returned view is the one whose rows were configured above; the list content may
		// still change when the request finishes.
		return menu;
	}

	/**
	 * Calcula a largura do Menu.
	 * A largura da lista será a mesma do item com o maior texto.
	 * @return Largura da lista de Menu
	*/ 
	public int getMainMenuWidth() {
		// Widths come from getMeasuredWidth, which is 0 before a measure pass, so calling this too
		// early returns 0 and leaves the search box width unchanged.
		int width = 0;
		if (mainMenuWidth != -1)
			return mainMenuWidth;
		if (menuContainer != null) {
			width = this.getMainMenuWidth(menuContainer, 0);
		}
		if (width > 0) {
			// The search box is made exactly as wide as the widest label, so the search field
			// lines up with the menu text.
			ViewGroup.LayoutParams params = searchTextBox.getLayoutParams();
			params.width = width;
			searchTextBox.setLayoutParams(params);
		}

		return width;
	}

	/**
	 * Calcula recursivamente a maior largura de texto dos itens do Menu.
	 * @return Largura da lista de Menu
	*/ 
	private int getMainMenuWidth(ViewGroup vwg, int mainMenuWidth) {
		// The parameter shadows the field and carries the running maximum down the recursion; the
		// field itself is not changed here.
		int tv_width = 0;
		int separator_padding = 10;
		// Percorre todos elementos filho da ViewGroup
		int childcount = vwg.getChildCount();
		for (int i = 0; i < childcount; i++) {
			View tv = vwg.getChildAt(i);
			// Verifica se o elemento é TextView
			if (tv instanceof TextView && !(tv instanceof EditText)) {
				tv_width = tv.getMeasuredWidth();
				// Each label adds 10 pixels: with measured labels of 120 and 180 the result is
				// 190.
				tv_width += separator_padding;
				if (tv_width > mainMenuWidth) {
					mainMenuWidth = tv_width;
				}
			} else {
				// Caso não for TextView, verifica se a View eh uma vwg
				if (tv instanceof ViewGroup) {
					// Nested groups get the current maximum and return the larger of it and their
					// own labels, so the walk covers the whole tree depth-first.
					mainMenuWidth = getMainMenuWidth((ViewGroup) tv,
							mainMenuWidth);
				}
			}
		}
		return mainMenuWidth;
	}

	/**
	 * Loads the menu in the background and returns an array of result code, message and item
	 * array, which onPostExecute reads back by position.
	 */
	public class GetMenuItem extends AsyncTask<String, Void, Object[]> {
		@Override
		protected Object[] doInBackground(String... params) {

			String message = "";

			JSONHelper jsonHelper = new JSONHelper();

			JSONObject jsonParameter = new JSONObject();
			JSONArray jsonArray = null;

			String loginActive = params[0];

			int result = 0;

			try {

				// The request names the loadMainMenu method and sends the login hash and selected
				// company from Globals.
				jsonParameter.put("method", "loadMainMenu");
				jsonParameter.put("hashLogin", Globals.globalHash);
				jsonParameter.put("companyId", Globals.globalCompanyId);

				JSONObject jsonObject = jsonHelper.GetJSON(jsonParameter, "");

				if (jsonObject != null) {
					// Result and Message must both be present; if either is missing, getInt or
					// getString throws, and the catch sets the result to 0 while message keeps its
					// initial value.
					result = jsonObject.getInt("Result");
					String parsedMessage = TextHelper.parseHtml(jsonObject
							.getString("Message"));

					if (result == 1) {
						// If data is missing or is not an array, the exception is caught and
						// result drops back to 0, so jsonArray is non-null whenever result is 1.
						jsonArray = jsonObject.getJSONArray("data");
					} else {
						message = parsedMessage;
					}

				}

				else {
					// A null reply from the helper is reported as failure with the fixed text
					// "Error".
					result = 0;
					message = "Error";
				}

			} catch (JSONException e) {
				e.printStackTrace();
				result = 0;
			}

			// Order matters: onPostExecute casts index 0 to Integer, index 1 to String and index 2
			// to JSONArray.
			return new Object[] { result, message, jsonArray };
		}

		@Override
		protected void onPostExecute(final Object[] result) {

			int iResult = (Integer) result[0];
			String sMessage = result[1].toString();
			JSONArray jsonArray = (JSONArray) result[2];

			// The Home entry is built on every reply but used only on success, where it becomes
			// position 0.
			MenuItem mi = new MenuItem();
			mi.setIcon("");
			mi.setType("home");
			mi.setTitle("Home");

			// the server's answer replaces the list (offline it was read from the saved one)
			if (iResult == 1) {
				listMenuItem = new ArrayList<MenuItem>();
				listMenuItem.add(mi);
				// An entry that fails to parse is skipped, so later items shift up one position;
				// the adapter and the click listener still agree because they share this list.
				for (int i = 0; i < jsonArray.length(); i++) {
					try {
						JSONObject objTmp = jsonArray
								.getJSONObject(i);
						MenuItem tmp = new MenuItem(objTmp);
						listMenuItem.add(tmp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// A new adapter is set because the list object was replaced; the old adapter still
				// points to the previous list.
				menuListView.setAdapter(new MenuItemAdapter(listMenuItem));
				Globals.setListViewHeightBasedOnChildren(menuListView);
				// Saving here is what feeds the offline path in onCreateView on a later start.
				Globals.writeFile(main, "listMenu", listMenuItem);
			}
			// On failure nothing above runs, so any list read from the saved file stays on screen,
			// and online there is still no adapter.
			mGetMenuItem = null;
		}

		@Override
		protected void onCancelled() {

		}
	}

}
