/*
 * Shows five spinners in a fixed order, genre, type, status, language and sort, and reports their
 * displayed labels on Apply. One index ties everything together: ARG_SELECTED[i], spinnerIds[i],
 * labels.get(i), spinners[i] and label(i) all mean the same filter. newInstance stores the genre
 * list and the five current labels as arguments. onCreateDialog fills the spinners array, which
 * the Reset and Apply handlers then read.
 */
package com.app.mlounge.ui.anime;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.mlounge.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dialog for the anime genre, type, status, language and sort. It reports the labels as shown;
 * AnimeFragment converts them for the API. Nothing is reported unless Apply is pressed.
 */
public class AnimeFilterDialogFragment extends DialogFragment {

    /**
     * Arguments arrive in spinner order, each the label text rather than an API value.
     */
    public interface FilterListener {
        void onFiltersApplied(String genre, String type, String status, String language, String sort);
    }

    private static final String ARG_GENRES = "genres";
    /**
     * Argument keys in spinner order. Reordering them means reordering spinnerIds, labels and the
     * listener's parameters as well.
     */
    private static final String[] ARG_SELECTED = {"genre", "type", "status", "language", "sort"};

    private FilterListener filterListener;
    /**
     * Holds one spinner per filter, filled in onCreateDialog; label() and Reset need the dialog to
     * have been built first.
     */
    private final Spinner[] spinners = new Spinner[5];

    public static AnimeFilterDialogFragment newInstance(List<String> genres, String genre, String type,
                                                        String status, String language, String sort) {
        AnimeFilterDialogFragment fragment = new AnimeFilterDialogFragment();
        Bundle args = new Bundle();
        // Only the genre names are passed in; the other four option lists come from resources at
        // build time.
        args.putStringArrayList(ARG_GENRES, new ArrayList<>(genres));
        // Same order as ARG_SELECTED, so selected[0] is stored under genre and selected[4] under
        // sort; null labels are stored as null.
        String[] selected = {genre, type, status, language, sort};
        for (int i = 0; i < selected.length; i++) {
            args.putString(ARG_SELECTED[i], selected[i]);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = requireActivity().getLayoutInflater().inflate(R.layout.dialog_anime_filter, null);

        List<String> genres = new ArrayList<>();
        // All Genres is fixed at position 0, so the passed genres begin at 1 and Reset lands on
        // All Genres. A passed list that already contains it would show it twice.
        genres.add("All Genres");
        genres.addAll(requireArguments().getStringArrayList(ARG_GENRES));
        int[] spinnerIds = {R.id.genre_spinner, R.id.type_spinner, R.id.status_spinner,
                R.id.language_spinner, R.id.sort_spinner};
        List<List<String>> labels = Arrays.asList(genres,
                Arrays.asList(getResources().getStringArray(R.array.anime_types)),
                Arrays.asList(getResources().getStringArray(R.array.anime_statuses)),
                Arrays.asList(getResources().getStringArray(R.array.anime_languages)),
                Arrays.asList(getResources().getStringArray(R.array.anime_sorts)));
        for (int i = 0; i < spinners.length; i++) {
            spinners[i] = view.findViewById(spinnerIds[i]);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                    android.R.layout.simple_spinner_item, labels.get(i));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinners[i].setAdapter(adapter);
            // Math.max turns getPosition's -1, for a null or unknown stored label, into position
            // 0. For example, a stored sort missing from anime_sorts selects the first sort.
            spinners[i].setSelection(Math.max(0, adapter.getPosition(requireArguments().getString(ARG_SELECTED[i]))));
        }

        view.findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
        // Resets all five spinners to their first entries without reporting anything.
        view.findViewById(R.id.reset_button).setOnClickListener(v -> {
            for (Spinner spinner : spinners) {
                spinner.setSelection(0);
            }
        });
        view.findViewById(R.id.apply_button).setOnClickListener(v -> {
            if (filterListener != null) {
                // Reports labels as displayed, even at position 0, so an unfiltered genre arrives
                // as the literal All Genres.
                filterListener.onFiltersApplied(label(0), label(1), label(2), label(3), label(4));
            }
            dismiss();
        });

        return new AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
                .setView(view)
                .create();
    }

    /**
     * Returns the text of the chosen entry in the spinner at that index of the fixed genre-to-sort
     * order.
     */
    private String label(int spinner) {
        return spinners[spinner].getSelectedItem().toString();
    }

    public void setFilterListener(FilterListener listener) {
        this.filterListener = listener;
    }
}
