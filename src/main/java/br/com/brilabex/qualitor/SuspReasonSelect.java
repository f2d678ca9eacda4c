/*
 * Lets the user pick a suspension reason for one loaded record and hands the chosen reason id back
 * to the caller. onCreate looks up the record in appDelegate.loadedRecords by the "itemCode" extra
 * and requires that record to have a first ticket. It then fills the list from
 * appDelegate.suspReason. Choosing a row returns RESULT_OK with "suspReasonId" added to the
 * launching intent, while the cancel button and back both return RESULT_CANCELED.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brilabex.qualitor.helpers.Globals;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SuspReasonSelect extends Activity {

	private static final String TAG = "SuspReasonSelectActivity";
	/**
	 * The launching intent, reused as the result intent; it is assigned later in onCreate but
	 * before any click can happen.
	 */
	private Intent intent;
	private Globals appDelegate = null;
	private JSONObject jsonItem = null;
	private JSONObject jsonTicket = null;
	/**
	 * Parallel to the adapter rows: index i holds the id of the reason shown at position i.
	 */
	private ArrayList<String> suspReasonIds = new ArrayList<String>();
	
	private TextView SuspReasonSelectTitle;
    private TextView SuspReasonSelectTitleBar;
    private Button cancelButton;
    private ListView SuspReasonSelectListview;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		Log.i(TAG,"onCreate");
		setContentView(R.layout.susp_reason_select);
		appDelegate = (Globals)getApplicationContext();

		cancelButton = (Button)findViewById(R.id.susp_reason_select_cancel_button);
        SuspReasonSelectTitle = (TextView) findViewById(R.id.susp_reason_select_title);
        SuspReasonSelectTitleBar = (TextView) findViewById(R.id.susp_reason_select_title_bar);
        SuspReasonSelectListview = (ListView) findViewById(R.id.susp_reason_select_listview);

        SuspReasonSelectTitle.setText(appDelegate.GetLanguageItem("SelectReasonLabel","REASON RELECTION"));
        SuspReasonSelectTitleBar.setText(appDelegate.GetLanguageItem("5008","SUSPEND"));
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			setResult(RESULT_CANCELED, intent);
    			finish();
    			overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
    		}
        });
        
        intent = getIntent();
		String itemCode = intent.getStringExtra("itemCode");
		
		try {
			
			// The first record whose itemCode matches wins; a record that lacks "itemCode" throws,
			// is logged by the inner catch and skipped.
			for (int x=0;x < appDelegate.loadedRecords.length();x++) {
				try {
					if (appDelegate.loadedRecords.getJSONObject(x).getString("itemCode").equals(itemCode)) {
						jsonItem = appDelegate.loadedRecords.getJSONObject(x);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// With no matching record or no "ticket" array, onCreate returns before any adapter is
			// set, so the list stays empty and only cancel or back can leave.
			if (jsonItem!=null && jsonItem.has("ticket")) {
				try {
					// Only the first ticket is read; below it serves just as a null check.
					jsonTicket = jsonItem.getJSONArray("ticket").getJSONObject(0);
				} catch (JSONException e) {
					jsonTicket = null;
					e.printStackTrace();
				}
			} else return;
			
			if (jsonTicket == null) return;

            suspReasonIds.clear();
            ArrayList<String> suspReasons = new ArrayList<String>();
            JSONObject jsonSuspReason;

            // A reason missing "suspName" or "suspReasonId" throws to the outer catch, which
            // abandons the whole list and leaves it with no adapter.
            for (int x=0; x < appDelegate.suspReason.length(); x++) {
                jsonSuspReason = appDelegate.suspReason.getJSONObject(x);
                suspReasons.add(jsonSuspReason.getString("suspName"));
                suspReasonIds.add(jsonSuspReason.getString("suspReasonId"));
            }

            String[] strItems = suspReasons.toArray(new String[suspReasons.size()]);
            ArrayAdapter<String> modelAdapter = new ArrayAdapter<String>(SuspReasonSelect.this, R.layout.simple_list_item_1, strItems);

            SuspReasonSelectListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            SuspReasonSelectListview.setAdapter(modelAdapter);
            SuspReasonSelectListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes suspReasonIds directly because both lists were filled in
                    // the same loop order, e.g. row 2 returns the third reason's id.
                    intent.putExtra("suspReasonId",suspReasonIds.get(position));
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
                }
            });

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
   }
   @Override
   public void onBackPressed() {
	   // The result is set before super.onBackPressed, which finishes the activity, so the caller
	   // receives RESULT_CANCELED.
	   setResult(RESULT_CANCELED, intent);
	   super.onBackPressed();
	   overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);
   } 
}
