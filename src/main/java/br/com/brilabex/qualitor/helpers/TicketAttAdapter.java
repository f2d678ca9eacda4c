/*
 * Shows a ticket's attachments as rows. Each row has an icon chosen from the MIME type, plus the
 * name, creation date, MIME type, class name, a private marker and a readable file size. Recycled
 * row views are filled again, so every text field is set on every call, to empty text when the
 * JSON lacks the value, and no earlier attachment's details remain. Tapping a row passes its attId
 * and attName to ITicketAttAdapterCaller.onAttClick. The caller's getContext must be a Globals
 * instance, which supplies the class names and the private label.
 */
package br.com.brilabex.qualitor.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.brilabex.qualitor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketAttAdapter extends BaseAdapter implements View.OnTouchListener {
	private JSONArray items;
	ITicketAttAdapterCaller caller;
	Globals appDelegate = null;
	
	LayoutInflater		    mLayoutInflater = null;

	public TicketAttAdapter(ITicketAttAdapterCaller caller, JSONArray items) {
		this.items = items;
		this.caller = caller;
		
		appDelegate = (Globals) caller.getContext();

        mLayoutInflater = (LayoutInflater)caller.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return items.length();
	}

	/**
	 * Returns null for a position out of range or a non-object element, since getJSONObject throws
	 * in both cases.
	 */
	public Object getItem(int position) {
        try {
            return items.getJSONObject(position);
        } catch (JSONException e) {
        }
        return null;
    }

    public long getItemId(int position) {
		return position;
	}

    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;

        try {
        	
            // Reuses the view handed back by the list and inflates a new one only when none is
            // given.
            if (view == null) {
                rowView = mLayoutInflater.inflate(R.layout.ticket_att_item, null);
            }
            
            final JSONObject item = items.getJSONObject(position);
            // mimeType and attId are read with get, which throws when the key is missing. That
            // skips the rest of the row, which is returned as far as it was filled.
            String mimeType = item.get("mimeType").toString();

            rowView.setTag(R.id.ticket_att_id, item.get("attId"));
            rowView.setTag(R.id.ticket_att_mimetype, item.get("mimeType"));
            
            ImageView imgView = (ImageView)rowView.findViewById(R.id.ticket_att_icon);

            // Example: "image/png" and "video/mp4" both get the photo icon, while "audio/mpeg" and
            // "video/3gpp" get the audio icon. Only "video/3gpp" is matched exactly among video
            // types.
            if (mimeType.startsWith("image/")) {
            	imgView.setImageResource(R.drawable.photo);
            } else if (mimeType.startsWith("audio/") || mimeType.equals("video/3gpp")){
            	imgView.setImageResource(R.drawable.audio_file_type);
            } else {
            	imgView.setImageResource(R.drawable.photo);
            }
            
            TextView textView = ((TextView)rowView.findViewById(R.id.ticket_att_name));
            if (item.has("attName")) {
                String attNameString = item.getString("attName");

                if (attNameString != null && attNameString.length() > 0)
                	textView.setText(attNameString);
                else
                	textView.setText("");
            } else {
            	textView.setText("");
            }
            
            textView = ((TextView)rowView.findViewById(R.id.ticket_att_dtcreate));
            if (item.has("dtCreate")) {
                String dtCreateString = item.getString("dtCreate");

                if (dtCreateString != null && dtCreateString.length() > 0)
                	textView.setText(dtCreateString);
                else
                	textView.setText("");
            } else {
            	textView.setText("");
            }
            
            textView = ((TextView)rowView.findViewById(R.id.ticket_att_mimetype));
            if (item.has("mimeType")) {
                String mimeTypeString = item.getString("mimeType");

                if (mimeTypeString != null && mimeTypeString.length() > 0)
                	textView.setText(mimeTypeString);
                else
                	textView.setText("");
            } else {
            	textView.setText("");
            }
            
            textView = ((TextView)rowView.findViewById(R.id.ticket_att_classname));
            if (item.has("attClassId")) {
                String attClassId = item.getString("attClassId");

                if (attClassId != null && attClassId.length() > 0)
                    textView.setText(appDelegate.GetAttClassItem(attClassId, ""));
                else
                	textView.setText("");
            } else {
            	textView.setText("");
            }
            
            textView = ((TextView)rowView.findViewById(R.id.ticket_att_idprivate));
            if (item.has("idPrivate")) {
                String idPrivate = item.getString("idPrivate");

                // Only the string "1" marks the attachment private; any other value leaves the
                // text empty.
                if (idPrivate != null && idPrivate.equals("1"))
                	textView.setText(appDelegate.GetLanguageItem("privateAttachLabel", "Private"));
                else
                	textView.setText("");
            } else {
            	textView.setText("");
            }
            
            textView = ((TextView)rowView.findViewById(R.id.ticket_att_filesize));
            if (item.has("fileSize")) {
                String fileSize = item.getString("fileSize");
                
                try {
	                // The size must be plain digits: "2048" parses to 2048 before formatting,
	                // while text that is not a number throws NumberFormatException, which the
	                // catch below turns into empty text.
	                if (fileSize != null)
	                	textView.setText(FileHelper.readableFileSize(Long.parseLong(fileSize)));
	                else
	                	textView.setText("");
                } catch (Exception ex) {
                	ex.printStackTrace();
                	
                	textView.setText("");
                }
            } else {
            	textView.setText("");
            }
            
            // The tags go on the TableRow because that is the view whose listener reads them.
            // optString turns a missing attName into "" instead of throwing.
            TableRow row = ((TableRow)rowView.findViewById(R.id.ticket_att_id));
        	row.setTag(R.id.ticket_att_id, item.get("attId"));
        	row.setTag(R.id.ticket_att_name, item.optString("attName"));
        	// A new listener replaces the one set when this view was last used, so a recycled row
        	// reports the current attachment.
        	row.setOnClickListener(new View.OnClickListener(){
        		public void onClick(View v){
           		   AttClick(v.getTag(R.id.ticket_att_id).toString(), v.getTag(R.id.ticket_att_name).toString());
        		}
        	});
    
            return rowView;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rowView;
    }
    
    private void AttClick(String attId, String attName) {
        this.caller.onAttClick(attId, attName);
    }

    /**
     * Returning false reports the touch as not consumed.
     */
    public boolean onTouch(View v, MotionEvent event) {
    	return false;
    }
}
