/*
 * Binds a list of per-device race statistics into tiles of a RecyclerView. onCreateViewHolder
 * inflates item_race and RaceViewHolder looks up the tile's views once; onBindViewHolder then
 * reads the Race at the given position. It sets a status icon colour from the device's timer
 * state, podium colours from the race position, and lap texts built with Util.formatLapTime and
 * string resources. The adapter keeps the list reference it was given and reads it on every bind
 * and count.
 */
package com.fennetec.laprssi.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennetec.laprssi.R;
import com.fennetec.laprssi.util.RaceStatistic;
import com.fennetec.laprssi.util.Util;

import java.util.List;

/**
 * Adapter to feed the race tiles
 */
public class RaceAdapter extends RecyclerView.Adapter<RaceAdapter.RaceViewHolder> {
	/**
	 * Used during binding for colour lookups and for the lap string resources.
	 */
	private Context context;
	/**
	 * May be null; getItemCount then reports zero tiles.
	 */
	private List<RaceStatistic.Race> races;

	/**
	 * @param context the application context
	 * @param races   the available devices for the race
	 */
	public RaceAdapter(Context context, List<RaceStatistic.Race> races) {
		this.context = context;
		this.races = races;
	}

	/**
	 * Setup the race tile / container
	 *
	 * @param parent   the context
	 * @param viewType the view type
	 * @return the new view holder
	 */
	@Override
	public RaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_race, parent, false);
		return new RaceViewHolder(itemView);
	}

	/**
	 * Setup the race, data from the event, show tile on screen
	 *
	 * @param holder   the race view holder
	 * @param position the view position
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onBindViewHolder(RaceViewHolder holder, final int position) {
		final RaceStatistic.Race race = this.races.get(position);
		// Red is the default, and only a device that is timing can replace it.
		int deviceRaceStatusColour = ContextCompat.getColor(context, R.color.statusRed);

		// device status colour (not timing = red; waiting = yellow and running = green)
		if (race.device.isTiming()) {
			// A timing device that is neither waiting nor started keeps the red default.
			if (race.device.isTimerWaiting()) {
				deviceRaceStatusColour = ContextCompat.getColor(context, R.color.statusYellow);
			} else if (race.device.isTimerStart()) {
				deviceRaceStatusColour = ContextCompat.getColor(context, R.color.statusGreen);
			}
		}
		// MULTIPLY multiplies the icon's pixels by the chosen colour, so the icon keeps its shape
		// and takes on the tint.
		holder.raceDeviceStatus.setColorFilter(deviceRaceStatusColour, PorterDuff.Mode.MULTIPLY);

		// Positions 1 to 3 get white text on their own background; any other value, including 0,
		// gets black text on raceNoPlace. Holders are recycled, so every branch sets all three
		// colours, which keeps a podium colour from a previous tile from carrying over.
		switch (race.position) {
			case 1:
				holder.pilotName.setTextColor(context.getResources().getColor(android.R.color.white));
				holder.position.setTextColor(context.getResources().getColor(android.R.color.white));
				holder.tile.setBackgroundColor(context.getResources().getColor(R.color.raceFirst));
				break;
			case 2:
				holder.pilotName.setTextColor(context.getResources().getColor(android.R.color.white));
				holder.position.setTextColor(context.getResources().getColor(android.R.color.white));
				holder.tile.setBackgroundColor(context.getResources().getColor(R.color.raceSecond));
				break;
			case 3:
				holder.pilotName.setTextColor(context.getResources().getColor(android.R.color.white));
				holder.position.setTextColor(context.getResources().getColor(android.R.color.white));
				holder.tile.setBackgroundColor(context.getResources().getColor(R.color.raceThird));
				break;
			default:
				holder.pilotName.setTextColor(context.getResources().getColor(android.R.color.black));
				holder.position.setTextColor(context.getResources().getColor(android.R.color.black));
				holder.tile.setBackgroundColor(context.getResources().getColor(R.color.raceNoPlace));
		}

		holder.pilotName.setText(race.device.getPilotName());
		holder.position.setText(String.valueOf(race.position));

		// current lap
		if (race.currentLapNumber > 0) {
			// A lap number above zero selects the race_current_lap format, for example with the
			// formatted time and lap 2; at zero only the time and the seconds unit are shown.
			holder.currentLapTime.setText(context.getResources().getString(R.string.race_current_lap, Util.formatLapTime(race.currentLapTime), race.currentLapNumber));
		} else {
			holder.currentLapTime.setText(Util.formatLapTime(race.currentLapTime) + " " + context.getResources().getString(R.string.lap_time_seconds));
		}

		// best lap
		if (race.fastest) {
			// The fastest flag is checked before the lap number, so the fastest pilot always gets
			// race_fastest_lap; without it a best lap above zero uses race_best_lap, and otherwise
			// the plain time with the seconds unit is shown.
			holder.bestLapTime.setText(context.getResources().getString(R.string.race_fastest_lap, Util.formatLapTime(race.bestLapTime), race.bestLapNumber));
		} else if (race.bestLapNumber > 0) {
			holder.bestLapTime.setText(context.getResources().getString(R.string.race_best_lap, Util.formatLapTime(race.bestLapTime), race.bestLapNumber));
		} else {
			holder.bestLapTime.setText(Util.formatLapTime(race.bestLapTime) + " " + context.getResources().getString(R.string.lap_time_seconds));
		}

		holder.totalLapTime.setText(Util.formatLapTime(race.totalLapsTime) + " " + context.getResources().getString(R.string.lap_time_seconds));
		holder.currentLap.setText(String.valueOf(race.currentLapNumber));
		// The leading slash lets the two fields read as a fraction, for example currentLap 3
		// beside "/10" when maximumLaps is 10.
		holder.totalLaps.setText("/" + race.device.getSettings().maximumLaps);
	}

	/**
	 * Normal getter for item count
	 *
	 * @return the amount of races
	 */
	@Override
	public int getItemCount() {
		return this.races != null ? this.races.size() : 0;
	}

	/**
	 * The single race tile
	 */
	public static class RaceViewHolder extends RecyclerView.ViewHolder {
		protected LinearLayout tile;
		protected TextView pilotName;
		protected TextView position;
		protected TextView currentLapTime;
		protected TextView bestLapTime;
		protected TextView totalLapTime;
		protected TextView currentLap;
		protected TextView totalLaps;
		protected ImageView raceDeviceStatus;

		/**
		 * The race tile
		 *
		 * @param itemView the race tile container
		 */
		public RaceViewHolder(View itemView) {
			super(itemView);
			// Each view is found once when the holder is created, so repeated binds only set
			// values on the cached views.
			this.tile = (LinearLayout) itemView.findViewById(R.id.raceTile);
			this.pilotName = (TextView) itemView.findViewById(R.id.racePilotName);
			this.position = (TextView) itemView.findViewById(R.id.racePosition);
			this.currentLapTime = (TextView) itemView.findViewById(R.id.raceCurrentLapTime);
			this.bestLapTime = (TextView) itemView.findViewById(R.id.raceBestLapTime);
			this.totalLapTime = (TextView) itemView.findViewById(R.id.raceTotalLapTime);
			this.currentLap = (TextView) itemView.findViewById(R.id.raceCurrentLap);
			this.totalLaps = (TextView) itemView.findViewById(R.id.raceTotalLaps);
			this.raceDeviceStatus = (ImageView) itemView.findViewById(R.id.raceDeviceStatus);
		}
	}
}
