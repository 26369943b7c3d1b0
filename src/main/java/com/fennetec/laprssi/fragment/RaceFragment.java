/*
 * Shows race statistics recomputed every 100 ms while the fragment is started. onStart shows the
 * placeholder, registers for events and starts raceStatisticTask, which runs RaceStatistic.crunch
 * over the service's devices while connected; onStop ends both the task and the registration. Each
 * non-empty RaceStatisticEvent replaces the adapter and shows the list.
 */
package com.fennetec.laprssi.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennetec.laprssi.MainActivity;
import com.fennetec.laprssi.R;
import com.fennetec.laprssi.adapter.RaceAdapter;
import com.fennetec.laprssi.events.RaceStatisticEvent;
import com.fennetec.laprssi.util.RaceStatistic;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RaceFragment extends Fragment {

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * fragment.
     */
    private Handler handler = new Handler();

    private MainActivity activity;
    private RecyclerView raceRecyclerView;
    private TextView placeholder;
    private RaceAdapter raceAdapter;
    private RaceStatistic raceStatistic = new RaceStatistic();

    private Runnable raceStatisticTask = new Runnable() {
        @Override
        public void run() {
            // Rescheduled before the connection check, so the loop keeps ticking while
            // disconnected and resumes crunching once connected, until onStop removes it.
            handler.postDelayed(this, 100);
            if (activity.isConnected()) {
                raceStatistic.crunch(activity.getService().getDevices());
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_race, container, false);

        activity = (MainActivity) getActivity();
        placeholder = (TextView) view.findViewById(android.R.id.empty);
        raceRecyclerView = (RecyclerView) view.findViewById(R.id.raceRecyclerView);

        raceRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ((SimpleItemAnimator)raceRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        return view;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRaceStatisticEvent(RaceStatisticEvent event) {
        // An empty race list leaves the view as it is, so the placeholder stays until the first
        // non-empty event; swapAdapter with false keeps the existing views for reuse by the new
        // adapter.
        if ( event.races.size() > 0 ) {
            toggleUI(true);

            raceAdapter = new RaceAdapter(activity, event.races);
            raceRecyclerView.swapAdapter(raceAdapter, false);
        }
    }

    private void toggleUI(boolean on) {
        if ( on ) {
            placeholder.setVisibility(View.GONE);
            raceRecyclerView.setVisibility(View.VISIBLE);
        }
        else {
            raceRecyclerView.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        toggleUI(false);
        handler.post(raceStatisticTask);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        handler.removeCallbacks(raceStatisticTask);
    }
}
