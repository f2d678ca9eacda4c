/*
 * Binds a list of follow-up attachment entities to rows inflated from
 * ticket_set_follow_up_attach_item. Each row shows a type icon and the file name. Taps and long
 * presses on a row are passed to the caller as the row's list position. The name is greyed
 * whenever the static Globals.attDisabled flag is set.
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

import java.util.List;

public class TicketFollowUpAttachAdapter extends BaseAdapter implements View.OnTouchListener{
	/**
	 * Held by reference. getCount and getView read the list at the time they are called.
	 */
	List<TicketFollowUpAttachEntity> files;
	Globals appDelegate = null;
	
	ITicketFollowUpAttachAdapterCaller caller;

	LayoutInflater mLayoutInflater = null;
	
	public TicketFollowUpAttachAdapter(ITicketFollowUpAttachAdapterCaller c, List<TicketFollowUpAttachEntity> filesEntity) {
		files = filesEntity;
		caller = c;
		// Requires the caller's context to be a Globals instance; the cast throws otherwise.
		appDelegate = (Globals)c.getContext();
		mLayoutInflater = (LayoutInflater) c.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return files.size();
	}

	public Object getItem(int position) {
		return files.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A row is inflated only when none is recycled. A reused row has its icon, name, color and
		// listeners all set again below.
		if (v == null) {
		 	v = mLayoutInflater.inflate(R.layout.ticket_set_follow_up_attach_item, null);
		} 

		TicketFollowUpAttachEntity item = files.get(position);

		ImageView fileTypeIcon = (ImageView) v.findViewById(R.id.ticket_followup_attach_icon);
		// Images get a 50x50 thumbnail read from Path. If decoding throws, the generic photo icon
		// is used instead, which is also the icon for any type other than image or audio.
		if(item.MimeType.startsWith("image/")){
			try {
				fileTypeIcon.setImageBitmap(FileHelper.getSmallerBitmap(item.Path, 50, 50));
			}
			catch(Exception ex){ 
				fileTypeIcon.setImageResource(R.drawable.photo);
			}
		}
		else if(item.MimeType.startsWith("audio/")){
			fileTypeIcon.setImageResource(R.drawable.audio_file_type);
		}
		else {
			fileTypeIcon.setImageResource(R.drawable.photo);
		}
		
		TextView fileName = (TextView) v.findViewById(R.id.ticket_followup_attach_name);
		fileName.setText(item.Name);
		
		// The color is set on both branches because a recycled row keeps its previous color.
		if (Globals.attDisabled == true) {
			fileName.setTextColor(caller.getContext().getResources().getColor(R.color.disabled_textcolor));
		} 
		else {
			fileName.setTextColor(caller.getContext().getResources().getColor(R.color.record_text));
		}

		TableRow tr = (TableRow) v.findViewById(R.id.ticket_followup_attach_row);
		// The position is stored as a tag and read back at click time, so a recycled row reports
		// the position it currently shows.
		tr.setTag(R.id.ticket_followup_attach_row, position);
		tr.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AttachClick((Integer)v.getTag(R.id.ticket_followup_attach_row));
			}
		});
		
		tr.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				AttachLongClick((Integer)v.getTag(R.id.ticket_followup_attach_row), v);
				// Returning true consumes the long press, so the ordinary click does not also
				// fire.
				return true;
			}
		});

		return v;
	}

	/**
	 * Returning false leaves touches unconsumed so the row's click listeners still receive them.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	private void AttachClick(int index){
		caller.onFollowUpAttachClick(index);
	}
	
	private void AttachLongClick(int index, View v){
		caller.onFollowUpAttachLongClick(index, v);
	}
}
