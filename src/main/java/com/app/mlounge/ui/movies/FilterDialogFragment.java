/*
 * Builds a filter dialog with genre, year and sort spinners and an adult checkbox. withArguments
 * stores the current choices; onCreateDialog turns them into spinner positions; applyFilters maps
 * positions back to values through the genres list, the years list and getSortValues. Subclasses
 * can swap the layout and sort options by overriding getLayoutId, getSortLabels and getSortValues
 * and create themselves through withArguments, but their layout must keep the same view ids. The
 * listener is a plain field, not an argument, so it must be set again after recreation.
 */
package com.app.mlounge.ui.movies;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.app.mlounge.R;
import com.app.mlounge.models.Genre;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Dialog for the movie grid's genre, year, sort order and adult filters. The choice is reported
 * through FilterListener only when Apply is pressed; genre id 0 ("All Genres") and "All Years"
 * are reported as null.
 */
public class FilterDialogFragment extends DialogFragment {

    public interface FilterListener {
        /**
         * genre is a genre id as text; genre and year are null when unfiltered; sortBy is a sort
         * value, not its label.
         */
        void onFiltersApplied(String genre, Integer year, String sortBy, boolean includeAdult);
    }

    private static final String ARG_GENRES = "genres";
    private static final String ARG_GENRE = "genre";
    private static final String ARG_YEAR = "year";
    private static final String ARG_SORT_BY = "sortBy";
    private static final String ARG_ADULT = "adult";

    private static final String[] SORT_LABELS = {"Popularity", "Rating", "Release Date"};
    /**
     * Parallel to SORT_LABELS: the spinner shows label i and Apply reports value i, so both arrays
     * must keep the same length and order.
     */
    private static final String[] SORT_VALUES = {"popularity.desc", "vote_average.desc", "primary_release_date.desc"};

    private Spinner genreSpinner;
    private Spinner yearSpinner;
    private Spinner sortSpinner;
    private CheckBox adultCheckbox;

    private FilterListener filterListener;
    /**
     * Replaced from the arguments in onCreateDialog; genre spinner positions index straight into
     * it.
     */
    private List<Genre> genres = new ArrayList<>();
    /**
     * Parallel to the year spinner entries: index 0 is null for All Years, then years in
     * descending order.
     */
    private final List<Integer> years = new ArrayList<>();

    public static FilterDialogFragment newInstance(List<Genre> genres, String genre, Integer year,
                                                   String sortBy, boolean includeAdult) {
        return withArguments(new FilterDialogFragment(), genres, genre, year, sortBy, includeAdult);
    }

    /**
     * Generic so a subclass gets its own type back. A null genre list is stored as empty, and year
     * is stored only when non-null, so containsKey later tells no year from a real one.
     */
    protected static <T extends FilterDialogFragment> T withArguments(T fragment, List<Genre> genres,
            String genre, Integer year, String sortBy, boolean includeAdult) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_GENRES, genres != null ? new ArrayList<>(genres) : new ArrayList<Genre>());
        args.putString(ARG_GENRE, genre);
        if (year != null) {
            args.putInt(ARG_YEAR, year);
        }
        args.putString(ARG_SORT_BY, sortBy);
        args.putBoolean(ARG_ADULT, includeAdult);
        fragment.setArguments(args);
        return fragment;
    }

    protected int getLayoutId() {
        return R.layout.dialog_filter;
    }

    protected String[] getSortLabels() {
        return SORT_LABELS;
    }

    protected String[] getSortValues() {
        return SORT_VALUES;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // Unchecked because the Bundle only knows a Serializable; withArguments stores an
        // ArrayList of Genre under this key.
        genres = (List<Genre>) args.getSerializable(ARG_GENRES);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme);
        View view = requireActivity().getLayoutInflater().inflate(getLayoutId(), null);

        genreSpinner = view.findViewById(R.id.genre_spinner);
        yearSpinner = view.findViewById(R.id.year_spinner);
        sortSpinner = view.findViewById(R.id.sort_spinner);
        adultCheckbox = view.findViewById(R.id.adult_checkbox);

        List<String> genreNames = new ArrayList<>();
        int genrePosition = 0;
        // Preselects the genre whose id text equals the stored string; for example, stored "28"
        // matches a genre with id 28. A null or unmatched value keeps position 0.
        for (int i = 0; i < genres.size(); i++) {
            genreNames.add(genres.get(i).getName());
            if (String.valueOf(genres.get(i).getId()).equals(args.getString(ARG_GENRE))) {
                genrePosition = i;
            }
        }
        setupSpinner(genreSpinner, genreNames, genrePosition);

        List<String> yearNames = new ArrayList<>();
        yearNames.add("All Years");
        // The null at index 0 lines up with All Years, so years.get(position) works for every
        // spinner position.
        years.add(null);
        int yearPosition = 0;
        // Counts down from the current year Y to 1950, so position 1 is Y and 1950 sits at
        // position Y - 1949.
        for (int year = Calendar.getInstance().get(Calendar.YEAR); year >= 1950; year--) {
            // years.size() before the add is exactly the index this year is about to get. A stored
            // year after Y or before 1950 matches nothing and leaves All Years selected.
            if (args.containsKey(ARG_YEAR) && args.getInt(ARG_YEAR) == year) {
                yearPosition = years.size();
            }
            yearNames.add(String.valueOf(year));
            years.add(year);
        }
        setupSpinner(yearSpinner, yearNames, yearPosition);

        int sortPosition = 0;
        // Matches the stored sort value, not its label; an unknown or null value keeps the first
        // sort.
        for (int i = 0; i < getSortValues().length; i++) {
            if (getSortValues()[i].equals(args.getString(ARG_SORT_BY))) {
                sortPosition = i;
            }
        }
        setupSpinner(sortSpinner, Arrays.asList(getSortLabels()), sortPosition);
        adultCheckbox.setChecked(args.getBoolean(ARG_ADULT));

        Button cancelButton = view.findViewById(R.id.cancel_button);
        Button resetButton = view.findViewById(R.id.reset_button);
        Button applyButton = view.findViewById(R.id.apply_button);
        cancelButton.setOnClickListener(v -> dismiss());
        // Reset only changes the controls; nothing is reported until Apply.
        resetButton.setOnClickListener(v -> {
            genreSpinner.setSelection(0);
            yearSpinner.setSelection(0);
            sortSpinner.setSelection(0);
            adultCheckbox.setChecked(false);
        });
        applyButton.setOnClickListener(v -> {
            // Runs before dismiss so it reads the controls while they still hold the user's
            // choice.
            applyFilters();
            dismiss();
        });

        builder.setView(view);
        return builder.create();
    }

    /**
     * Builds a fresh adapter over the given list; position must be valid for that list.
     */
    private void setupSpinner(Spinner spinner, List<String> items, int position) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(position);
    }

    private void applyFilters() {
        if (filterListener == null) {
            return;
        }
        String genre = null;
        int genrePosition = genreSpinner.getSelectedItemPosition();
        // Positions map straight onto genres because the names were added in list order. A genre
        // with id 0, or an out-of-range position, yields null.
        if (genrePosition >= 0 && genrePosition < genres.size() && genres.get(genrePosition).getId() != 0) {
            genre = String.valueOf(genres.get(genrePosition).getId());
        }
        // getSelectedItemPosition is -1 with no selection; Math.max maps that to 0, giving null
        // for the year.
        Integer year = years.get(Math.max(0, yearSpinner.getSelectedItemPosition()));
        // For example, position 1 in the base dialog gives vote_average.desc, and -1 falls back to
        // popularity.desc.
        String sortBy = getSortValues()[Math.max(0, sortSpinner.getSelectedItemPosition())];
        filterListener.onFiltersApplied(genre, year, sortBy, adultCheckbox.isChecked());
    }

    public void setFilterListener(FilterListener listener) {
        this.filterListener = listener;
    }
}
