/*
 * Shows one task item's title and HTML description, both passed in through the launching intent's
 * "title" and "desc" extras. The title is run through TextHelper.parseHtml and flattened to a
 * single line, then put into both the title bar and the body title; the description is rendered
 * unchanged in a WebView. The cancel button and the back key both end the screen with
 * RESULT_CANCELED and the same slide-out transition, so the caller gets no changes back.
 */
package br.com.brilabex.qualitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import br.com.brilabex.qualitor.helpers.EllipsizingTextView;
import br.com.brilabex.qualitor.helpers.TextHelper;

public class TicketUpdateTicketTaskItemDesc extends Activity {

    private static final String TAG = "ticketUpdateTicketTaskItemDescActivity";

    //EDIT
    private Intent        intent;

    //UI
    private LinearLayout            cancelButton;
    private EllipsizingTextView     ticketUpdateTicketTaskItemDescTitleBar;
    private EllipsizingTextView     ticketUpdateTicketTaskItemDescTitle;
    private WebView                 ticketUpdateTicketTaskItemDescDescription;


    //ACTIVITY
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");

        this.setContentView(R.layout.ticket_update_ticket_task_item_desc);

        intent             = getIntent();
        String title       = TextHelper.parseHtml( intent.getStringExtra("title") );

        // Only the platform line separator is swapped for a space, so a multi-line title reads as
        // one line in both ellipsizing views; any other break characters stay as they are.
        title              = title.replace(System.getProperty("line.separator"), " " );
        String desc        = intent.getStringExtra("desc");


        cancelButton            = (LinearLayout)           findViewById(R.id.ticket_update_ticket_task_item_desc_cancel_button);

        ticketUpdateTicketTaskItemDescTitleBar          = (EllipsizingTextView)    findViewById(R.id.ticket_update_ticket_task_item_desc_title_bar);
        ticketUpdateTicketTaskItemDescTitle             = (EllipsizingTextView)    findViewById(R.id.ticket_update_ticket_task_item_desc_title);
        ticketUpdateTicketTaskItemDescDescription       = (WebView)                findViewById(R.id.ticket_update_ticket_task_item_desc_description);


        ticketUpdateTicketTaskItemDescTitleBar.    setText(title);
        ticketUpdateTicketTaskItemDescTitle.       setText(title);

        // Empty base and history URLs are passed, and the extra is rendered as HTML decoded as
        // UTF-8.
        ticketUpdateTicketTaskItemDescDescription.loadDataWithBaseURL("", desc, "text/html", "utf-8", "");

        
        //LISTENERS
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Hands the launching intent back unchanged, so the caller sees a cancellation
                // with its own extras.
                setResult(RESULT_CANCELED, intent);
                finish();

                // Called right after finish() so this screen's exit uses the swipe animation
                // instead of the default one.
                overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);

            }
        });

    }

    @Override
    public void onBackPressed() {

        setResult(RESULT_CANCELED, intent);
        // The result has to be set before super.onBackPressed() finishes the activity, because a
        // result set after finishing is not delivered.
        super.onBackPressed();

        overridePendingTransition(R.anim.swipe_right_to_left_in, R.anim.swipe_right_to_left_out);

    }
}
