/*
 * Requests a ticket's attachment list from the web service off the UI thread and passes it to the
 * caller. Only one LoadTicketAttachment task runs at a time, guarded by the task field, which the
 * completion and cancel callbacks reset. The background step returns result, message and data in
 * an Object array for onPostExecute to route.
 */
package br.com.brilabex.qualitor.threads;

import android.os.AsyncTask;
import android.util.Log;

import br.com.brilabex.qualitor.R;
import br.com.brilabex.qualitor.helpers.Globals;
import br.com.brilabex.qualitor.helpers.JSONHelper;
import br.com.brilabex.qualitor.helpers.TextHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadTicketAttachmentThread
{
	private final static String TAG = "LoadTicketAttaThread";
	
	Globals appDelegate = null;
	
	private ILoadTicketAttachmentCaller caller = null;
	
	private LoadTicketAttachment mLoadTicketAttachment = null;
	
	public void loadTicketAttachment(ILoadTicketAttachmentCaller pCaller, String ticketId)
	{
		// This is set before the guard, so a call made during a running request only redirects its
		// callbacks.
		caller = pCaller;

		Log.i(TAG, "loadTicketAttachment");
		
		if(mLoadTicketAttachment != null)
			return;
		
		appDelegate = (Globals) caller.getContext();
		
		mLoadTicketAttachment = new LoadTicketAttachment();
		mLoadTicketAttachment.execute(ticketId);
	}
	
	private class LoadTicketAttachment extends AsyncTask<String, Void, Object[]>
	{
		@Override
		protected Object[] doInBackground(String... params)
		{
			String ticketId = params[0];
			
			Log.i(TAG, "busca WS loadTicketAttachment");
			
			JSONArray data = null;
			int result = 0;
			String resultMessage = "";
			
			try 
			{
				JSONObject json = new JSONObject();
				json.put("method", "loadTicketAttachment");
				json.put("hashLogin", Globals.globalHash);
				json.put("ticketId", ticketId);
				
				JSONObject response = new JSONHelper().GetJSON(json);
				
				// A null reply leaves result at 0 and swaps in the generic error text, which leads
				// to the NOK callback. For example, Result 0 with a Message from the server
				// reaches loadTicketAttachmentNOK as that message after TextHelper.parseHtml.
				if (response != null)
				{
					result = response.getInt("Result");
					resultMessage = TextHelper.parseHtml(response.getString("Message"));

					if (result == 1)
					{
						resultMessage = "";
						data = response.getJSONArray("data");							
					}
				}
				else
				{
					resultMessage = caller.getContext().getString(R.string.login_alert_error_default_message);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				resultMessage = caller.getContext().getString(R.string.login_alert_error_default_message);
				result = 0;
			}

			return new Object[]{result, resultMessage, data};
		}

		@Override
		protected void onPostExecute(final Object[] results)
		{
			// The field is cleared first so the caller may start a new load from inside its
			// callback.
			mLoadTicketAttachment = null;
			
			int result = (Integer)results[0];
			String resultMessage = results[1].toString();
			JSONArray data = (JSONArray)results[2];			
			
			if(result == 1)
				caller.loadTicketAttachmentOK(data);
			else
				caller.loadTicketAttachmentNOK(resultMessage);
		}

		@Override
		protected void onCancelled()
		{
			mLoadTicketAttachment = null;
			caller.loadTicketAttachmentCanceled();
		}
	}

}
