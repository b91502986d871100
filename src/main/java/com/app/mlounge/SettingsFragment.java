/*
 * Builds the settings screen and keeps its choices in one private SharedPreferences file. Other
 * screens read that file through the static readers and showPinDialog without needing this
 * fragment. onCreateView binds each control to a key: it first loads the stored value, or a
 * default, into the view, then attaches a listener that writes each change back with apply().
 * Controls are matched to keys and values by array index, so each parallel array must keep the
 * same order and length as its partner. The one exception is the App toggle, which reads and
 * writes its state through the App instance instead of this file. The PIN buttons chain
 * showPinDialog calls, and updatePinStatus refreshes the PIN views after each change.
 */
package com.app.mlounge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.app.mlounge.databinding.FragmentSettingsBinding;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The settings screen. Its values live in the "app_settings" preferences; the static readers
 * below are what the other screens call.
 */
public class SettingsFragment extends Fragment {
    /**
     * Every key below is stored in this one file, so the static readers and onCreateView always
     * see the same values.
     */
    static final String PREFS_NAME = "app_settings";
    static final String KEY_DEFAULT_PLAYER = "default_player";
    static final String KEY_DISABLED_PROVIDERS = "disabled_providers";
    static final String KEY_SHOW_ADULT_IN_LISTS = "show_adult_in_lists";
    static final String KEY_PIN = "adult_pin";
    static final String KEY_DISABLE_PIN_REQUIREMENT = "disable_pin_requirement";
    static final String KEY_EMULATOR_AUTO_SAVE = "emulator_auto_save";
    static final String KEY_EMULATOR_AUTO_LOAD = "emulator_auto_load";
    static final String KEY_EMULATOR_VIBRATION = "emulator_vibration";
    static final String KEY_SHOW_TOUCH_CONTROLS = "show_touch_controls";
    static final String KEY_CONTROL_OPACITY = "control_opacity";
    static final String KEY_EMULATOR_ASPECT_RATIO = "emulator_aspect_ratio";
    /**
     * The string itself is stored, not its index. A stored value missing from this array makes
     * indexOf return -1, which setupSpinner clamps to the first entry.
     */
    static final String[] ASPECT_RATIOS = {"4:3", "8:7", "Stretch"};

    /** Drawer items that the cb_show_* switches hide, and the keys that keep their state. */
    static final int[] SECTION_ITEMS = {R.id.nav_movies, R.id.nav_tv_shows, R.id.nav_anime,
            R.id.nav_live_tv, R.id.nav_adult_xxx, R.id.nav_games, R.id.nav_favorites, R.id.nav_watched};
    /**
     * SECTION_KEYS[i] belongs to the i-th switch in onCreateView's sections array and to
     * SECTION_ITEMS[i]. Its default is true, so a section stays shown until its switch is turned
     * off.
     */
    static final String[] SECTION_KEYS = {"show_movies", "show_tv_shows", "show_anime",
            "show_live_tv", "show_adult_xxx", "show_games", "show_favorites", "show_watched"};

    private static final String[] PLAYER_NAMES = {"Always ask", "Cinema HQ Player", "MX Player",
            "MX Player Pro", "VLC Player", "Just Player"};
    /**
     * Picking PLAYER_NAMES[i] stores PLAYER_VALUES[i], so the two arrays must stay the same length
     * and in the same order.
     */
    private static final String[] PLAYER_VALUES = {"always_ask", "internal",
            "com.mxtech.videoplayer.ad", "com.mxtech.videoplayer.pro", "org.videolan.vlc",
            "com.brouken.player"};
    /** Provider names as their getName() gives them, in the order of providerSwitches(). */
    private static final String[] PROVIDER_NAMES = {"MultiEmbed", "PrimeSrc", "UHDMovies", "4KHDHub",
            "KMMovies", "FMovies", "VidRock", "TwoEmbed", "Vixsrc", "MoviesMod", "VidZee", "HiAnime",
            "Eporner", "Torrentio"};

    /**
     * Called only with a string that has already passed showPinDialog's four-digit check.
     */
    interface PinListener {
        void onPin(String pin);
    }

    /**
     * Set in onCreateView and cleared in onDestroyView, so updatePinStatus and the other view code
     * only work while the view exists.
     */
    private FragmentSettingsBinding binding;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** "always_ask", "internal" or the package name of an external player. */
    public static String getDefaultPlayer(Context context) {
        return prefs(context).getString(KEY_DEFAULT_PLAYER, "always_ask");
    }

    /** The names, as each provider's getName() gives them, of the providers switched off. */
    public static Set<String> getDisabledProviders(Context context) {
        // Returns a fresh HashSet so the caller can change it; the provider switch listener
        // depends on this when it adds or removes a name before saving.
        return new HashSet<>(prefs(context).getStringSet(KEY_DISABLED_PROVIDERS, new HashSet<>()));
    }

    public static boolean shouldShowAdultInLists(Context context) {
        return prefs(context).getBoolean(KEY_SHOW_ADULT_IN_LISTS, false);
    }

    /** Whether opening the adult section asks for the PIN. */
    static boolean isPinRequired(Context context) {
        SharedPreferences prefs = prefs(context);
        // A PIN is asked for only when one is stored and the disable switch is off; with no PIN
        // stored, the switch changes nothing.
        return prefs.getString(KEY_PIN, null) != null
                && !prefs.getBoolean(KEY_DISABLE_PIN_REQUIREMENT, false);
    }

    static boolean checkPin(Context context, String pin) {
        // With no PIN stored, getString gives null, and equals returns false for any entered pin.
        return pin.equals(prefs(context).getString(KEY_PIN, null));
    }

    /** Asks for a four-digit PIN with dialog_pin; the listener gets it once four digits are in. */
    static void showPinDialog(Context context, String title, String message, PinListener listener) {
        // Inflated with no parent because the AlertDialog supplies the container.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_pin, null);
        ((TextView) view.findViewById(R.id.tv_pin_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_pin_message)).setText(message);
        EditText[] digits = {view.findViewById(R.id.et_pin_1), view.findViewById(R.id.et_pin_2),
                view.findViewById(R.id.et_pin_3), view.findViewById(R.id.et_pin_4)};
        // Stops before the last field, which has no next field. Every other field moves focus
        // forward as soon as it holds one character.
        for (int i = 0; i < digits.length - 1; i++) {
            EditText next = digits[i + 1];
            digits[i].addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
                @Override public void afterTextChanged(Editable s) {
                    if (s.length() == 1) next.requestFocus();
                }
            });
        }
        AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        view.findViewById(R.id.btn_cancel_pin).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.btn_confirm_pin).setOnClickListener(v -> {
            StringBuilder pin = new StringBuilder();
            for (EditText digit : digits) pin.append(digit.getText());
            // The fields are joined and checked as a whole. "1","2","3","4" gives "1234" and
            // passes, while a blank field leaves three characters and fails, keeping the dialog
            // open.
            if (!pin.toString().matches("\\d{4}")) {
                Toast.makeText(context, "Enter four digits", Toast.LENGTH_SHORT).show();
                return;
            }
            // Dismissing before calling the listener lets a listener that opens another dialog, as
            // askCurrentPin does with askNewPin, show it after this one has closed.
            dialog.dismiss();
            listener.onPin(pin.toString());
        });
        dialog.show();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentSettingsBinding.inflate(inflater, container, false);
        SharedPreferences prefs = prefs(requireContext());

        // An unknown stored player gives index -1, which setupSpinner turns into "Always ask" at
        // index 0.
        setupSpinner(binding.spinnerDefaultPlayer, PLAYER_NAMES,
                Arrays.asList(PLAYER_VALUES).indexOf(getDefaultPlayer(requireContext())),
                position -> prefs.edit().putString(KEY_DEFAULT_PLAYER, PLAYER_VALUES[position]).apply());

        SwitchCompat[] sections = {binding.cbShowMovies, binding.cbShowTvShows, binding.cbShowAnime,
                binding.cbShowLiveTv, binding.cbShowAdultXxx, binding.cbShowGames,
                binding.cbShowFavorites, binding.cbShowWatched};
        for (int i = 0; i < sections.length; i++) {
            String key = SECTION_KEYS[i];
            sections[i].setChecked(prefs.getBoolean(key, true));
            sections[i].setOnCheckedChangeListener((button, checked) -> {
                prefs.edit().putBoolean(key, checked).apply();
                // The drawer is refreshed only when the host is MainActivity; any other host just
                // saves the value.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).applyDrawerVisibility();
                }
            });
        }
        bindSwitch(binding.cbShowAdultInLists, KEY_SHOW_ADULT_IN_LISTS, false);
        bindSwitch(binding.cbDisablePinRequirement, KEY_DISABLE_PIN_REQUIREMENT, false);

        SwitchCompat[] providers = {binding.switchProviderMultiembed, binding.switchProviderPrimesrc,
                binding.switchProviderUhdmovies, binding.switchProvider4khdhub,
                binding.switchProviderKmmovies, binding.switchProviderFmovies,
                binding.switchProviderVidrock, binding.switchProviderTwoembed,
                binding.switchProviderVixsrc, binding.switchProviderMoviesmod,
                binding.switchProviderVidzee, binding.switchProviderHianime,
                binding.switchProviderEporner, binding.switchProviderTorrentio};
        // Read once here, only to set each switch's starting state.
        Set<String> disabled = getDisabledProviders(requireContext());
        for (int i = 0; i < providers.length; i++) {
            String name = PROVIDER_NAMES[i];
            providers[i].setChecked(!disabled.contains(name));
            providers[i].setOnCheckedChangeListener((button, checked) -> {
                // Read again on every toggle rather than reusing disabled, so changes made by
                // other provider switches since the view was built are kept.
                Set<String> now = getDisabledProviders(requireContext());
                if (checked) now.remove(name); else now.add(name);
                prefs.edit().putStringSet(KEY_DISABLED_PROVIDERS, now).apply();
            });
        }

        bindSwitch(binding.switchEmulatorAutoSave, KEY_EMULATOR_AUTO_SAVE, true);
        bindSwitch(binding.switchEmulatorAutoLoad, KEY_EMULATOR_AUTO_LOAD, false);
        bindSwitch(binding.switchEmulatorVibration, KEY_EMULATOR_VIBRATION, true);
        bindSwitch(binding.switchShowTouchControls, KEY_SHOW_TOUCH_CONTROLS, true);
        // 70 is used until the user moves the bar; every progress change is saved at once.
        binding.seekbarControlOpacity.setProgress(prefs.getInt(KEY_CONTROL_OPACITY, 70));
        binding.seekbarControlOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                prefs.edit().putInt(KEY_CONTROL_OPACITY, progress).apply();
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        setupSpinner(binding.spinnerEmulatorAspectRatio, ASPECT_RATIOS,
                Arrays.asList(ASPECT_RATIOS).indexOf(prefs.getString(KEY_EMULATOR_ASPECT_RATIO, "4:3")),
                position -> prefs.edit().putString(KEY_EMULATOR_ASPECT_RATIO, ASPECT_RATIOS[position]).apply());

        // This toggle is not kept in app_settings; its state comes from the App instance and
        // changes go straight back through it.
        App app = App.getInstance();
        binding.switchHoneygain.setChecked(app.isHoneygainEnabled());
        binding.switchHoneygain.setOnCheckedChangeListener((button, checked) -> {
            if (checked) app.enableHoneygain(); else app.disableHoneygain();
        });

        binding.btnSetPin.setOnClickListener(v -> askNewPin());
        // Change PIN first checks the current PIN and only then asks for a new one. Remove PIN
        // checks it and then deletes the key.
        binding.btnChangePin.setOnClickListener(v -> askCurrentPin(this::askNewPin));
        binding.btnRemovePin.setOnClickListener(v -> askCurrentPin(() -> {
            prefs.edit().remove(KEY_PIN).apply();
            updatePinStatus();
        }));
        // Called once the listeners are set, so the status text and the PIN buttons match the
        // stored PIN when the screen opens.
        updatePinStatus();
        return binding.getRoot();
    }

    /**
     * Loads the stored boolean, or defaultValue when it is absent, then saves every later change
     * under the same key.
     */
    private void bindSwitch(SwitchCompat view, String key, boolean defaultValue) {
        SharedPreferences prefs = prefs(requireContext());
        view.setChecked(prefs.getBoolean(key, defaultValue));
        view.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean(key, checked).apply());
    }

    private void setupSpinner(Spinner spinner, String[] entries, int selected, SelectionListener listener) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Clamps an indexOf miss of -1 to the first entry.
        spinner.setSelection(Math.max(selected, 0));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private interface SelectionListener {
        void onSelected(int position);
    }

    /**
     * Overwrites any stored PIN without a check of its own; the Change path reaches it only after
     * askCurrentPin has passed.
     */
    private void askNewPin() {
        showPinDialog(requireContext(), "Set PIN", "Enter a new four-digit PIN", pin -> {
            prefs(requireContext()).edit().putString(KEY_PIN, pin).apply();
            updatePinStatus();
            Toast.makeText(requireContext(), "PIN saved", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * onRight runs only when the entered PIN matches the stored one; otherwise a toast is shown
     * and nothing changes.
     */
    private void askCurrentPin(Runnable onRight) {
        showPinDialog(requireContext(), "Current PIN", "Enter your current PIN", pin -> {
            if (checkPin(requireContext(), pin)) {
                onRight.run();
            } else {
                Toast.makeText(requireContext(), "Wrong PIN", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows "Set" when no PIN is stored, and "Change" and "Remove" when one is.
     */
    private void updatePinStatus() {
        boolean set = prefs(requireContext()).getString(KEY_PIN, null) != null;
        binding.tvPinStatus.setText(set ? "PIN is set" : "No PIN set");
        binding.btnSetPin.setVisibility(set ? View.GONE : View.VISIBLE);
        binding.btnChangePin.setVisibility(set ? View.VISIBLE : View.GONE);
        binding.btnRemovePin.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references once the view is gone, while the fragment itself may live on.
        binding = null;
    }
}
