/*
 * Lists the laps of every device in one list, highest lap number first. loadLaps collects and
 * sorts them and sets a fresh LapAdapter. It runs on start when connected and again on each
 * LapEvent, which arrives only between onStart and onStop.
 */
package com.fennetec.laprssi.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennetec.laprssi.MainActivity;
import com.fennetec.laprssi.R;
import com.fennetec.laprssi.adapter.LapAdapter;
import com.fennetec.laprssi.events.LapEvent;
import com.fennetec.laprssi.msp.models.Device;
import com.fennetec.laprssi.msp.models.Lap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LapFragment extends ListFragment {

    private MainActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate(R.layout.fragment_laps, container, false);

        // Set here, before onStart uses it for the connection check.
        activity = (MainActivity) getActivity();

        return view;
    }

    public void loadLaps() {
        ArrayList<Lap> laps = new ArrayList<>();
        // Every call rebuilds the whole list from the service's devices rather than adding the one
        // new lap.
        for (Device device : activity.getService().getDevices()) {
            if (device.getLaps().size() > 0) {
                laps.addAll(device.getLaps());
            }
        }

        if (laps.size() > 0) {
            Collections.sort(laps, new LapComparator());
        }

        LapAdapter adapter = new LapAdapter(getActivity(), laps);
        setListAdapter(adapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLapEvent(LapEvent event) {
        loadLaps();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        if(activity.isConnected()) {
            loadLaps();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private class LapComparator implements Comparator<Lap> {
        @Override
        public int compare(Lap left, Lap right) {
            // Sorts by number descending, so laps 1, 3, 2 come out as 3, 2, 1; equal numbers from
            // different devices return 0 and keep their collected order, since Collections.sort is
            // stable.
            return left.number < right.number ? 1 : (left.number > right.number ? -1 : 0);
        }
    }
}
