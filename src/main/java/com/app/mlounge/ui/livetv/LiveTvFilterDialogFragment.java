/*
 * Shows a dialog where the user picks a live TV source and a channel filter, then reports both to
 * a listener. newInstance stores the starting source, filter and letter list in the arguments
 * bundle, and onCreate reads them back into fields. onCreateDialog then builds the views, fills
 * both spinners, preselects the saved filter and wires the buttons, in that order. Nothing reaches
 * the caller until Apply calls the listener and dismisses the dialog.
 */
package com.app.mlounge.ui.livetv;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.mlounge.R;

import java.util.ArrayList;
import java.util.List;

public class LiveTvFilterDialogFragment extends DialogFragment {

    public interface FilterListener {
        void onFiltersApplied(String source, String letter);
    }

    private static final String ARG_SELECTED_SOURCE = "selectedSource";
    private static final String ARG_SELECTED_FILTER = "selectedFilter";
    private static final String ARG_AVAILABLE_LETTERS = "availableLetters";

    private Spinner sourceSpinner;
    private Spinner filterSpinner;

    private FilterListener filterListener;
    private String selectedSource;
    private String selectedFilter;
    private List<String> availableLetters;

    /**
     * A null source is stored as UK TV Now and a null letter list as an empty one. A given list is
     * copied into a new ArrayList, so later changes by the caller don't reach the bundle.
     */
    public static LiveTvFilterDialogFragment newInstance(String selectedSource, String selectedFilter, List<String> availableLetters) {
        LiveTvFilterDialogFragment fragment = new LiveTvFilterDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SELECTED_SOURCE, selectedSource != null ? selectedSource : "UK TV Now");
        args.putString(ARG_SELECTED_FILTER, selectedFilter);
        args.putStringArrayList(ARG_AVAILABLE_LETTERS,
                availableLetters != null ? new ArrayList<>(availableLetters) : new ArrayList<>());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            selectedSource = getArguments().getString(ARG_SELECTED_SOURCE, "UK TV Now");
            selectedFilter = getArguments().getString(ARG_SELECTED_FILTER);
            availableLetters = getArguments().getStringArrayList(ARG_AVAILABLE_LETTERS);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_live_tv_filter, null);

        // The order matters: setCurrentSelection reads the adapter that setupSpinner installs, and
        // the buttons act on both spinners.
        initViews(view);
        setupSpinner();
        setCurrentSelection();
        setupButtons(view);

        builder.setView(view);
        return builder.create();
    }

    private void initViews(View view) {
        sourceSpinner = view.findViewById(R.id.source_spinner);
        filterSpinner = view.findViewById(R.id.filter_spinner);
    }

    private void setupSpinner() {
        List<String> sources = new ArrayList<>();
        sources.add("Pluto TV");
        sources.add("Xumo TV");
        sources.add("Tubi TV");
        sources.add("Yupp TV");
        sources.add("US Local TV");
        sources.add("Stirr TV");
        sources.add("Samsung TV+");
        sources.add("Roku TV");
        sources.add("LG TV");
        sources.add("Vavoo");
        sources.add("IPTV Org");

        ArrayAdapter<String> sourceAdapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_item, sources);
        sourceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        sourceSpinner.setAdapter(sourceAdapter);

        // getPosition compares with equals and returns -1 for a name not in the list, which leaves
        // the spinner on its first entry, Pluto TV.
        int sourcePosition = sourceAdapter.getPosition(selectedSource);
        if (sourcePosition >= 0) {
            sourceSpinner.setSelection(sourcePosition);
        }

        // Two fixed entries always come first, so letters start at position 2; with letters A and
        // B the list is All Channels, # (Numbers & Symbols), A, B.
        List<String> filters = new ArrayList<>();
        filters.add("All Channels");
        filters.add("# (Numbers & Symbols)");

        if (availableLetters != null) {
            filters.addAll(availableLetters);
        }

        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(requireContext(), R.layout.spinner_item, filters);
        filterAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        filterSpinner.setAdapter(filterAdapter);
    }

    private void setCurrentSelection() {
        if (selectedFilter != null && filterSpinner.getAdapter() != null) {
            // The cast holds because setupSpinner installs an ArrayAdapter of strings before this
            // runs; a filter not in the list leaves position 0, All Channels.
            ArrayAdapter<String> adapter = (ArrayAdapter<String>) filterSpinner.getAdapter();
            int position = adapter.getPosition(selectedFilter);
            if (position >= 0) {
                filterSpinner.setSelection(position);
            }
        }
    }

    private void setupButtons(View view) {
        Button cancelButton = view.findViewById(R.id.cancel_button);
        Button resetButton = view.findViewById(R.id.reset_button);
        Button applyButton = view.findViewById(R.id.apply_button);

        cancelButton.setOnClickListener(v -> dismiss());
        resetButton.setOnClickListener(v -> {
            // Position 0 is All Channels; the listener only hears of the reset if Apply is pressed
            // afterwards.
            filterSpinner.setSelection(0);
            // Keep source selection as is
        });
        applyButton.setOnClickListener(v -> {
            applyFilters();
            dismiss();
        });
    }

    private void applyFilters() {
        if (filterListener != null) {
            String selectedSource = sourceSpinner.getSelectedItem() != null ?
                    sourceSpinner.getSelectedItem().toString() : "UK TV Now";

            // All Channels is reported as null, while the # entry and each letter go out as their
            // display text, e.g. choosing B sends "B".
            String selectedLetter = null;
            if (filterSpinner.getSelectedItem() != null) {
                String selected = filterSpinner.getSelectedItem().toString();
                if (!selected.equals("All Channels")) {
                    selectedLetter = selected;
                }
            }

            filterListener.onFiltersApplied(selectedSource, selectedLetter);
        }
    }

    /**
     * Kept only in this field, not in the arguments, so it must be set on the instance before
     * Apply; without it Apply just dismisses.
     */
    public void setFilterListener(FilterListener listener) {
        this.filterListener = listener;
    }
}
