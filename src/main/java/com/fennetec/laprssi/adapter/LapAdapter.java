package com.fennetec.laprssi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennetec.laprssi.R;
import com.fennetec.laprssi.msp.models.Lap;
import com.fennetec.laprssi.util.Util;

import java.util.ArrayList;

/**
 * Adapter to feed the laps
 */
public class LapAdapter extends ArrayAdapter<Lap> {
	/**
	 * @param context the application context
	 * @param laps    the lap array list
	 */
	public LapAdapter(Context context, ArrayList<Lap> laps) {
		// Resource id 0, because getView inflates item_lap itself and never uses ArrayAdapter's
		// own view creation.
		super(context, 0, laps);
	}

	/**
	 * Fill the lap list item
	 *
	 * @param position    the lap position
	 * @param convertView the view to reuse, may be null
	 * @param parent      the parent view
	 * @return the filled lap view
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Lap lap = getItem(position);
		// Reuse the recycled row and inflate only when none is given. The fields below are always
		// rewritten, so no old lap data shows through.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_lap, parent, false);
		}

		TextView lapNumber = (TextView) convertView.findViewById(R.id.lapNumber);
		TextView lapTime = (TextView) convertView.findViewById(R.id.lapTime);
		TextView lapPilotName = (TextView) convertView.findViewById(R.id.lapPilotName);

		lapPilotName.setText(lap.device.getPilotName());
		lapNumber.setText(String.valueOf(lap.number));
		// Lap time is shown with the seconds unit string appended.
		lapTime.setText(Util.formatLapTime(lap.time) + " " + getContext().getResources().getString(R.string.lap_time_seconds));

		return convertView;
	}
}
