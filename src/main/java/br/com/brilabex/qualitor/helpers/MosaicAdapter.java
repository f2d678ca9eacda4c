/*
 * List adapter for dashboard tiles. Each tile shows its Mosaic's title, and a tap passes that
 * Mosaic to the OnClick listener given at construction.
 */
package br.com.brilabex.qualitor.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import br.com.brilabex.qualitor.R;

import java.util.List;

// Tiles of the home dashboard; a click on a tile goes to the OnClick listener
public class MosaicAdapter extends BaseAdapter {

	public interface OnClick {
		void onClickMosaic(Mosaic mosaic);
	}

	private List<Mosaic> mosaics;
	private OnClick listener;

	public MosaicAdapter(List<Mosaic> mosaics, OnClick listener) {
		this.mosaics = mosaics;
		this.listener = listener;
	}

	public int getCount() {
		// A null list counts as zero tiles.
		return mosaics == null ? 0 : mosaics.size();
	}

	public Object getItem(int position) {
		return mosaics.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mosaic_item, parent, false);
		}

		final Mosaic mosaic = mosaics.get(position);

		TextView title = (TextView) v.findViewById(R.id.mosaic_item_title);
		title.setText(mosaic.getTitle());

		// A fresh listener is attached on every bind, so a recycled view reports the Mosaic now at
		// its position rather than the one it showed before.
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onClickMosaic(mosaic);
			}
		});

		return v;
	}
}
