/*
 * Supplies the TV variant of the shared filter dialog: the superclass does the work, and this
 * subclass only picks the layout and the sort options it shows.
 */
package com.app.mlounge.ui.tvshows;

import com.app.mlounge.R;
import com.app.mlounge.models.Genre;
import com.app.mlounge.ui.movies.FilterDialogFragment;

import java.util.List;

/**
 * The movie filter dialog with TV's layout and sort orders (first air date instead of release
 * date).
 */
public class TvShowFilterDialogFragment extends FilterDialogFragment {

    /**
     * SORT_LABELS and SORT_VALUES are parallel: the label at an index names the sort key at the
     * same index, e.g. "First Air Date" maps to first_air_date.desc, so both arrays must keep the
     * same length and order.
     */
    private static final String[] SORT_LABELS = {"Popularity", "Rating", "First Air Date"};
    private static final String[] SORT_VALUES = {"popularity.desc", "vote_average.desc", "first_air_date.desc"};

    public static TvShowFilterDialogFragment newInstance(List<Genre> genres, String genre, Integer year,
                                                         String sortBy, boolean includeAdult) {
        // Passes the current filter choices to the superclass's withArguments, which gives back
        // this new fragment typed as the subclass.
        return withArguments(new TvShowFilterDialogFragment(), genres, genre, year, sortBy, includeAdult);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_tv_filter;
    }

    @Override
    protected String[] getSortLabels() {
        return SORT_LABELS;
    }

    @Override
    protected String[] getSortValues() {
        return SORT_VALUES;
    }
}
