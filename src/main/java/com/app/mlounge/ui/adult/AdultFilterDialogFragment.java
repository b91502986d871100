/*
 * Shows one category spinner in an alert dialog. newInstance puts the category list and the
 * current choice into the fragment arguments so they survive recreation. onCreateDialog reads them
 * back, preselects the current category and wires Cancel, Reset and Apply. The listener is a plain
 * field, not an argument, so after the fragment is recreated it stays null until setFilterListener
 * is called again.
 */
package com.app.mlounge.ui.adult;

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

/**
 * Dialog for picking the video category. The choice is reported through FilterListener only when
 * Apply is pressed.
 */
public class AdultFilterDialogFragment extends DialogFragment {

    /**
     * Receives the selected category's text exactly as shown in the spinner.
     */
    public interface FilterListener {
        void onFiltersApplied(String category);
    }

    private static final String ARG_CATEGORIES = "categories";
    private static final String ARG_SELECTED_CATEGORY = "selectedCategory";

    private FilterListener filterListener;

    public static AdultFilterDialogFragment newInstance(List<String> categories, String selectedCategory) {
        AdultFilterDialogFragment fragment = new AdultFilterDialogFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList because that is the list type Bundle stores; a null categories
        // list throws here.
        args.putStringArrayList(ARG_CATEGORIES, new ArrayList<>(categories));
        args.putString(ARG_SELECTED_CATEGORY, selectedCategory);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies its container when setView
        // attaches it.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_adult_filter, null);
        Spinner categorySpinner = view.findViewById(R.id.category_spinner);

        // Reads the same list stored by newInstance, so spinner positions follow that list's
        // order.
        List<String> categories = requireArguments().getStringArrayList(ARG_CATEGORIES);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, categories);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
        // getPosition gives -1 when the stored category is null or not in the list; the guard then
        // leaves the spinner on its first entry.
        int position = adapter.getPosition(requireArguments().getString(ARG_SELECTED_CATEGORY));
        if (position >= 0) {
            categorySpinner.setSelection(position);
        }

        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
        // Reset only moves the spinner back to the first entry; nothing is reported until Apply.
        view.findViewById(R.id.reset_button).setOnClickListener(v -> categorySpinner.setSelection(0));
        Button applyButton = view.findViewById(R.id.apply_button);
        applyButton.setOnClickListener(v -> {
            // getSelectedItem is null for an empty category list, and Apply then only closes the
            // dialog.
            if (filterListener != null && categorySpinner.getSelectedItem() != null) {
                filterListener.onFiltersApplied(categorySpinner.getSelectedItem().toString());
            }
            dismiss();
        });

        // The dialog has no title or buttons of its own; every control comes from the inflated
        // layout.
        return new AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
                .setView(view)
                .create();
    }

    /**
     * Without a listener, Apply just dismisses.
     */
    public void setFilterListener(FilterListener listener) {
        this.filterListener = listener;
    }
}
