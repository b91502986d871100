/*
 * Shows a dialog with one button per service name and reports the tapped name to a listener.
 * newInstance copies the names into the fragment arguments, onCreate reads them back, and
 * onCreateDialog inflates a row for each name and wires its click. Any row click or Cancel
 * dismisses the dialog.
 */
package com.app.mlounge;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class ServiceSelectionDialogFragment extends DialogFragment {

    private static final String ARG_SERVICES = "services";
    private List<String> services;
    /**
     * Not saved in the arguments, so after the fragment is recreated it is null until set again,
     * and picks then only dismiss.
     */
    private ServiceSelectionListener listener;

    public interface ServiceSelectionListener {
        void onServiceSelected(String service);
    }

    public static ServiceSelectionDialogFragment newInstance(List<String> services) {
        ServiceSelectionDialogFragment fragment = new ServiceSelectionDialogFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList because the bundle stores that type, and kept in the arguments
        // so the names survive fragment recreation.
        args.putStringArrayList(ARG_SERVICES, new ArrayList<>(services));
        fragment.setArguments(args);
        return fragment;
    }

    public void setServiceSelectionListener(ServiceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Stays null when no arguments were set, and onCreateDialog then shows only Cancel.
            services = getArguments().getStringArrayList(ARG_SERVICES);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_service_selection, null);

        LinearLayout buttonsContainer = dialogView.findViewById(R.id.service_buttons_container);
        Button cancelButton = dialogView.findViewById(R.id.cancel_button);

        if (services != null) {
            for (String service : services) {
                // Inflated against the container for its layout params but attached only by
                // addView below, so rows appear in list order.
                View buttonView = inflater.inflate(R.layout.dialog_service_item, buttonsContainer, false);
                ImageView serviceIcon = buttonView.findViewById(R.id.service_icon);
                TextView serviceName = buttonView.findViewById(R.id.service_name);
                TextView serviceDescription = buttonView.findViewById(R.id.service_description);

                serviceName.setText(service);

                // Set appropriate icon and description based on service
                switch (service) {
                    case "Premiumize":
                        serviceIcon.setImageResource(R.drawable.ic_menu_premiumize);
                        serviceDescription.setText("Unrestrict via Premiumize");
                        break;
                    case "Real-Debrid":
                        serviceIcon.setImageResource(R.drawable.ic_menu_real_debrid);
                        serviceDescription.setText("Unrestrict via Real-Debrid");
                        break;
                    case "TorBox":
                        serviceIcon.setImageResource(R.drawable.ic_menu_real_debrid);
                        serviceDescription.setText("Unrestrict via TorBox");
                        break;
                }

                // The lambda captures this iteration's service, so each row reports its own name.
                buttonView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onServiceSelected(service);
                    }
                    dismiss();
                });

                buttonsContainer.addView(buttonView);
            }
        }

        cancelButton.setOnClickListener(v -> dismiss());

        builder.setView(dialogView);
        return builder.create();
    }
}
