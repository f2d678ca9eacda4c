/*
 * Shows a ticket's checklist entries from a list of TicketCklEntity objects. Each row shows the
 * entry's name and value, plus an arrow when the entry has options. Row ids are the entries'
 * CklItemId rather than positions. Tapping a row passes that id, as a string, to
 * ITicketCklItemAdapterCaller.onCklItemClick. The list is kept as a reference and read on every
 * call, and the constructor casts the caller's getContext to Globals.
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

public class TicketCklItemAdapter extends BaseAdapter implements View.OnTouchListener {
    private List<TicketCklEntity> items;
    ITicketCklItemAdapterCaller caller;

    Globals appDelegate = null;
    LayoutInflater mLayoutInflater = null;

    public TicketCklItemAdapter(ITicketCklItemAdapterCaller caller, List<TicketCklEntity> items) {
        this.items = items;
        this.caller = caller;

        appDelegate = (Globals) caller.getContext();

        mLayoutInflater = (LayoutInflater) caller.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * List.get throws IndexOutOfBoundsException for a bad position, so this method and getItemId
     * do not return null as the JSON-based adapters do.
     */
    public Object getItem(int position) {
        return items.get(position);
    }
    public long getItemId(int position) {
        return items.get(position).CklItemId;
    }

    public View getView(int position, View view, ViewGroup parent)   {
        View cklItemView = view;

        // Recycled rows are reused, and every field below, arrow visibility included, is set each
        // time so nothing from the previous entry remains.
        if (view == null) {
            cklItemView = mLayoutInflater.inflate(R.layout.ticket_ckl_item, null);
        }

        TicketCklEntity item = items.get(position);

        cklItemView.setTag(R.id.ticket_ckl_item_id, item.CklItemId);

        ImageView arrowImageView = (ImageView)cklItemView.findViewById(R.id.ticket_ckl_item_arrow);
        if (item.Options.size() == 0) {
            arrowImageView.setVisibility(View.GONE);
        } else {
            arrowImageView.setVisibility(View.VISIBLE);
        }

        TextView nameTextView = (TextView)cklItemView.findViewById((R.id.ticket_ckl_item_name));
        nameTextView.setText(item.CklItemName);

        TextView valueTextView = ((TextView)cklItemView.findViewById(R.id.ticket_ckl_item_value));
        valueTextView.setText(item.CklItemValue);

        TableRow row = (TableRow) cklItemView.findViewById(R.id.ticket_ckl_item_row);
        // The id is tagged on the clicked row itself and turned into text on click. For example,
        // id 42 reaches onCklItemClick as "42".
        row.setTag(R.id.ticket_ckl_item_row, item.CklItemId);
        row.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                cklItemClick(v.getTag(R.id.ticket_ckl_item_row).toString());
            }
        });

        return cklItemView;
    }

    private void cklItemClick(String id) {
        this.caller.onCklItemClick(id);
    }

    /**
     * Returning false reports the touch as not consumed.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
