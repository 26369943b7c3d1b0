package com.fennetec.laprssi.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fennetec.laprssi.PidFlightLapApplication;
import com.fennetec.laprssi.R;

import billing.BillingService;

/**
 * Offers the full version on the main screen while billing is enabled and it is not bought. A
 * completed purchase unlocks it and the offer goes; in the full version nothing is shown.
 */
public class BillingFragment extends Fragment implements BillingService.PurchaseListener {

    private PidFlightLapApplication application;
    private BillingService billingService = new BillingService();

    private View view;
    private TextView billingText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_billing, container, false);

        application = (PidFlightLapApplication) getActivity().getApplicationContext();
        billingText = (TextView) view.findViewById(R.id.billingText);
        Button billingBuy = (Button) view.findViewById(R.id.billingBuy);

        billingBuy.setOnClickListener(v -> billingService.purchase(this));

        updateUI();
        return view;
    }

    @Override
    public void onPurchaseResult(boolean complete) {
        if (complete) {
            application.setFullVersion(true);
            Toast.makeText(getActivity(), R.string.billing_complete, Toast.LENGTH_SHORT).show();
        } else {
            // Not paid: the app stays free and the offer stays.
            billingText.setText(R.string.billing_unpaid);
        }
        updateUI();
    }

    private void updateUI() {
        if (application.isBillingEnabled() && !application.isFullVersion()) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
