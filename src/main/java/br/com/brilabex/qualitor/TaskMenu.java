/*
 * Options menu fragment for the hosting Task activity, offering finish, cancel and reopen actions
 * on the current task. onCreateView inflates the layout and sets translated labels through
 * appDelegate.GetLanguageItem. It also wires each row so it acts only while task.isMenuExpanded
 * and only when online and not logged in offline. RefreshMenus reads the "menu" array of
 * task.jsonTask and shows only the listed options, keeping each option's row, text and separator
 * visibility in step. getTaskMenuWidth measures the laid-out content for the host. RefreshMenus
 * needs onCreateView to have run first, since it uses the view fields.
 */
package br.com.brilabex.qualitor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskMenu extends Fragment {

	public View menu;

	public LinearLayout menuContainer;
	/**
	 * -1 means no cached width, so getTaskMenuWidth measures the layout.
	 */
	private int taskMenuWidth = -1;
	TextView menuOption6001;
	TableRow menuOption6001_row;
    TextView menuOption6002;
	TableRow menuOption6002_row;
    TextView menuOption6003;
	TableRow menuOption6003_row;
    TableRow menuSeparator6001;
    TableRow menuSeparator6002;
    TableRow menuSeparator6003;

    Globals appDelegate = null;
	Task task = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The container's context must be a Task, or this cast throws ClassCastException.
		task = (Task)container.getContext();
		appDelegate = (Globals)task.getApplicationContext();

		menu = inflater.inflate(R.layout.task_menu, container, false);

        menuContainer = (LinearLayout) menu.findViewById(R.id.menu_container);

        menuOption6001 = (TextView) menu.findViewById(R.id.MenuOption6001_TextView);
        menuOption6002 = (TextView) menu.findViewById(R.id.MenuOption6002_TextView);
        menuOption6003 = (TextView) menu.findViewById(R.id.MenuOption6003_TextView);
		
		menuOption6001_row = (TableRow) menu.findViewById(R.id.MenuOption6001_TableRow);
		menuOption6002_row = (TableRow) menu.findViewById(R.id.MenuOption6002_TableRow);
		menuOption6003_row = (TableRow) menu.findViewById(R.id.MenuOption6003_TableRow);

        menuSeparator6001 = (TableRow) menu.findViewById(R.id.MenuSeparator6001);
        menuSeparator6002 = (TableRow) menu.findViewById(R.id.MenuSeparator6002);
        menuSeparator6003 = (TableRow) menu.findViewById(R.id.MenuSeparator6003);

        TextView menuOptionsLabelTextView = (TextView)menu.findViewById(R.id.MenuOptionsLabelTextView);
		if (menuOptionsLabelTextView!=null) menuOptionsLabelTextView.setText(appDelegate.GetLanguageItem("TaskMenuOptionsLabel", "OPTIONS"));
		if (menuOption6001!=null) {
			menuOption6001.setText(appDelegate.GetLanguageItem("6001", "FINISH TASK"));
			menuOption6001_row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (task.isMenuExpanded) {
						// Finish and cancel show an offline message here, whereas reopen, below,
						// returns silently.
						if (!appDelegate.hasConnection || appDelegate.globalLoginOffLine) {
							task.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed","OffLineCantProceed"));
							return;
						}
						task.FinishTask();
						task.HideMainMenu();
					}
				}
			});
		}
		if (menuOption6002!=null) {
			menuOption6002.setText(appDelegate.GetLanguageItem("6002", "CANCEL TASK"));
			menuOption6002_row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (task.isMenuExpanded) {
						if (!appDelegate.hasConnection || appDelegate.globalLoginOffLine) {
							task.showInformation(appDelegate.GetLanguageItem("OffLineCantProceed","OffLineCantProceed"));
							return;
						}
						task.CancelTask();
						task.HideMainMenu();
					}
				}
			});
			
		}
		if (menuOption6003!=null) {
			menuOption6003.setText(appDelegate.GetLanguageItem("6003", "REOPEN TASK"));
			menuOption6003_row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (task.isMenuExpanded) {
						if (!appDelegate.hasConnection || appDelegate.globalLoginOffLine) return;
						task.ReopenTask();
						task.HideMainMenu();
					}
				}
			});
		} 
		
		return menu;
	}	
	/**
	 * Before onCreateView has set menuContainer, this returns 0.
	 */
	public int getTaskMenuWidth() {
		if (taskMenuWidth!=-1) return taskMenuWidth;
	
		if (menuContainer!=null) return(getTaskMenuWidth(menuContainer,0));
		
		return 0;
	}

	// Widest right edge of the visible TextViews, searched recursively
	private int getTaskMenuWidth(ViewGroup viewGroup, int initialWidth) {

        int maxWidth = initialWidth;
        
        int count = viewGroup.getChildCount();

        for (int i = 0; i < count; i++) {
            View childView = viewGroup.getChildAt(i);

            if (childView instanceof TextView && !(childView instanceof EditText) ) {
                if (childView.getVisibility() != View.GONE) {
                	// getLeft is relative to the child's own parent, plus a 10-pixel margin; e.g.
                	// left 20 and measured width 100 give 130. INVISIBLE views still count and
                	// only GONE ones are skipped, and EditText is excluded even though it extends
                	// TextView.
                	int width = childView.getLeft() +  childView.getMeasuredWidth() + 10;
                	if (width > maxWidth) maxWidth = width;
                }
            } else if (childView instanceof ViewGroup) {
            	// The running maximum is passed down so nested groups compare against it and can
            	// only raise it.
            	maxWidth = getTaskMenuWidth((ViewGroup) childView, maxWidth);
            }

        }

        return maxWidth;
    }
	public void RefreshMenus() {
		// Everything is hidden first so options no longer listed in the task's menu disappear on
		// refresh.
		menuOption6001_row.setVisibility(View.GONE);
		menuOption6002_row.setVisibility(View.GONE);
		menuOption6003_row.setVisibility(View.GONE);
		
		JSONArray jsonMenuArray;
		JSONObject jsonTask = task.jsonTask;
		// A missing or unreadable "menu" becomes an empty array, which leaves all three options
		// hidden.
		if (jsonTask.has("menu")) {
			try {
				jsonMenuArray = jsonTask.getJSONArray("menu");
			} catch (JSONException e) {
				e.printStackTrace();
				jsonMenuArray = new JSONArray();
			}
		} else jsonMenuArray = new JSONArray();
		
		for (int x=0;x<jsonMenuArray.length();x++) {
			try {
				String menuId = jsonMenuArray.getJSONObject(x).getString("menuId");
				// Unknown ids are ignored, and a repeated id just sets VISIBLE again; an entry
				// without "menuId" is logged and skipped.
				if (menuId.equals("6001")) menuOption6001_row.setVisibility(View.VISIBLE);
				else if (menuId.equals("6002")) menuOption6002_row.setVisibility(View.VISIBLE);
				else if (menuId.equals("6003")) menuOption6003_row.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        // The text and separator copy their row's final visibility, so a hidden option leaves no
        // stray separator line.
        menuOption6001.setVisibility(menuOption6001_row.getVisibility());
        menuOption6002.setVisibility(menuOption6002_row.getVisibility());
        menuOption6003.setVisibility(menuOption6003_row.getVisibility());
        menuSeparator6001.setVisibility(menuOption6001_row.getVisibility());
        menuSeparator6002.setVisibility(menuOption6002_row.getVisibility());
        menuSeparator6003.setVisibility(menuOption6003_row.getVisibility());

	}
}
