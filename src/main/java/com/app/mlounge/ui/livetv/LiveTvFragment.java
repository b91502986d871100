/*
 * Lists live TV channels from one selected source in a grid, lets the user narrow them by first
 * letter and by a name search, and turns a picked channel into a playable stream for
 * PlayerActivity or an external app. loadChannels dispatches on currentSource to a loader that
 * fetches a Retrofit list, a VavooService list or a remote M3U playlist, then fills allChannels,
 * sorts it by name and gives getFilteredChannels to the adapter. A click dispatches on the same
 * source label to a play or resolve method, and the stored default-player setting chooses dialog,
 * internal or external playback. Blocking network work runs on one background executor, and
 * results return through runOnUiThread.
 */
package com.app.mlounge.ui.livetv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.app.mlounge.PlayerActivity;
import com.app.mlounge.PlayerSelectionDialog;
import com.app.mlounge.R;
import com.app.mlounge.SettingsFragment;
import com.app.mlounge.adapters.LiveTvAdapter;
import com.app.mlounge.api.LiveTvApiClient;
import com.app.mlounge.api.LiveTvApiService;
import com.app.mlounge.models.CDNLiveChannel;
import com.app.mlounge.models.CDNLiveResponse;
import com.app.mlounge.models.LiveTvChannel;
import com.app.mlounge.models.TVNowChannelResponse;
import com.app.mlounge.models.TVNowLinkResponse;
import com.app.mlounge.models.TVNowResponse;
import com.app.mlounge.utils.CDNLiveDecoder;
import com.app.mlounge.utils.Logger;
import com.app.mlounge.utils.VavooService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts the channel grid and its loading, error and empty panels, which the show* helpers switch
 * between. Channel state lives in fields of this instance, so a reload or a filter change rereads
 * currentSource, currentFilter and currentSearchQuery at that moment rather than values captured
 * earlier.
 */
public class LiveTvFragment extends Fragment {

    /**
     * Bound by initViews from fragment_live_tv; the four show* helpers set their visibility
     * against each other so that one state is on screen at a time.
     */
    private GridView liveTvGrid;
    private LinearLayout loadingLayout;
    private LinearLayout errorLayout;
    private LinearLayout emptyLayout;
    private TextView errorText;
    private Button retryButton;

    /**
     * Created once in onCreate and used for the TVNow channel list and the CDN list call;
     * fetchTVNowLink and the DDL calls get their service from LiveTvApiClient on each call
     * instead.
     */
    private LiveTvApiService tvnowApiService; // For TVNow API
    private LiveTvAdapter liveTvAdapter;
    /**
     * Unfiltered channels of the current source only. loadChannels clears it before each load,
     * loaders append and sort it by name ignoring case, and every write happens on the main
     * thread, either in Retrofit callbacks or inside runOnUiThread. With no letter filter and no
     * search, getFilteredChannels hands back this same list.
     */
    private List<LiveTvChannel> allChannels;
    /**
     * Built on the first stream lookup and reused for every later one, so two lookups started
     * close together share one dialog and the newer message.
     */
    private ProgressDialog streamLoadingDialog;
    /**
     * Single-thread executor made in onCreateView and shut down in onDestroyView. Playlist
     * downloads, Vavoo list loads and stream resolutions run strictly one after another in
     * submission order, so a stream resolve requested during a slow playlist download waits until
     * that download finishes or times out.
     */
    private ExecutorService executorService;

    /**
     * Fetches the Vavoo channel list and resolves a chosen channel's link into a playable URL and
     * headers; both calls block and are only made from tasks on executorService.
     */
    private VavooService vavooService;

    /**
     * Must equal one of the string literals compared in loadChannels and in the click listeners,
     * character for character; any other value, including an unknown label chosen in the filter
     * dialog, falls through to the TVNow branch in both places.
     */
    private String currentSource = "Pluto TV"; // Default source
    /**
     * getFilteredChannels treats "ALL" and null as no letter filter, any value starting with "#"
     * as matching channels whose first letter is "#", and anything else as an exact match against
     * LiveTvChannel.getFirstLetter.
     */
    private String currentFilter = "ALL";
    /**
     * Kept trimmed and never null. It survives source switches and resetAndReload, so a freshly
     * loaded source is immediately searched with the query left over from the previous one.
     */
    private String currentSearchQuery = ""; // Track current search to maintain across filters

    /**
     * Creates the state that outlives the view: the Retrofit service, the channel list and the
     * VavooService. setHasOptionsMenu is what makes onCreateOptionsMenu and onOptionsItemSelected
     * run at all, so the filter and search actions depend on it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        tvnowApiService = LiveTvApiClient.getTVNowApiService();
        allChannels = new ArrayList<>();
        // requireContext succeeds here because onCreate runs only after the fragment is attached
        // to its host.
        vavooService = new VavooService(requireContext());
    }

    /**
     * Builds the view, creates the executor, binds views, installs listeners and starts the first
     * load, in that order. loadChannels calls showLoading and its results call liveTvAdapter, so
     * initViews and setupGridView must run before it or those calls would meet null fields.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, 
                           @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_tv, container, false);
        // A fresh executor per view pairs with the shutdown in onDestroyView; a shut-down executor
        // rejects new tasks, so reusing the old one after the view is rebuilt would make every
        // background load fail.
        executorService = Executors.newSingleThreadExecutor();
        
        initViews(view);
        setupGridView();
        // Loads whatever currentSource holds, so when the view is rebuilt for the same fragment
        // instance the last chosen source is reloaded rather than the default.
        loadChannels();

        return view;
    }

    /**
     * Binds the grid and state panels; the retry button goes through resetAndReload, which clears
     * only the letter filter and reloads the same source.
     */
    private void initViews(View view) {
        liveTvGrid = view.findViewById(R.id.live_tv_grid);
        loadingLayout = view.findViewById(R.id.loading_layout);
        errorLayout = view.findViewById(R.id.error_layout);
        emptyLayout = view.findViewById(R.id.empty_layout);
        errorText = view.findViewById(R.id.error_text);
        retryButton = view.findViewById(R.id.retry_button);

        retryButton.setOnClickListener(v -> resetAndReload());
    }

    /**
     * Creates an empty adapter and wires three entry points to the same per-source dispatch: the
     * adapter's own channel listener, the grid's item click for touch, and a key listener that
     * turns D-pad center or Enter presses into item clicks and long clicks. Both click listeners
     * map source labels to handlers the same way, so a source added or changed in one needs the
     * same change in the other.
     */
    private void setupGridView() {
        // Starts empty; the first successful load fills it through updateChannels.
        liveTvAdapter = new LiveTvAdapter(getContext(), new ArrayList<>());
        liveTvGrid.setAdapter(liveTvAdapter);

        // Each branch checks the field its source's loader fills: linksUrl for DDL and Vavoo,
        // streamUrl for the playlist sources, pkId for the TVNow fallback. A null or empty value
        // shows "No stream link available" and starts no request.
        liveTvAdapter.setOnChannelClickListener((channel, position) -> {
            // Channels of this source only get an offline toast; no lookup or dialog is started.
            if ("CDN Live".equals(currentSource)) {
                Toast.makeText(requireActivity(), "CDN Live is currently offline", Toast.LENGTH_SHORT).show();
                return;
            } else if ("DDL".equals(currentSource)) {
                String linksUrl = channel.getLinksUrl();
                if (linksUrl != null && !linksUrl.isEmpty()) {
                    fetchDDLLink(channel, linksUrl);
                } else {
                    Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                }
            } else if ("Pluto TV".equals(currentSource)) {
                String streamUrl = channel.getStreamUrl();
                if (streamUrl != null && !streamUrl.isEmpty()) {
                    playPlutoTVChannel(channel, streamUrl);
                } else {
                    Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                }
            } else if ("Vavoo".equals(currentSource)) {
                String linksUrl = channel.getLinksUrl();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Vavoo channel selected: " + channel.getChannelName() + ", vavoo URL: " + linksUrl);
                if (linksUrl != null && !linksUrl.isEmpty()) {
                    resolveVavooStream(channel, linksUrl);
                } else {
                    Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                }
            } else if ("IPTV Org".equals(currentSource)) {
                String streamUrl = channel.getStreamUrl();
                if (streamUrl != null && !streamUrl.isEmpty()) {
                    playIPTVOrgChannel(channel, streamUrl);
                } else {
                    Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                }
            } else if ("Xumo TV".equals(currentSource)) {
                String streamUrl = channel.getStreamUrl();
                if (streamUrl != null && !streamUrl.isEmpty()) {
                    playXumoTVChannel(channel, streamUrl);
                } else {
                    Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                }
            } else if ("Tubi TV".equals(currentSource)) {
                String streamUrl = channel.getStreamUrl();
                if (streamUrl != null && !streamUrl.isEmpty()) {
                    playTubiTVChannel(channel, streamUrl);
                } else {
                    Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                }
            } else if ("Yupp TV".equals(currentSource)) {
                String streamUrl = channel.getStreamUrl();
                if (streamUrl != null && !streamUrl.isEmpty()) {
                    playYuppTVChannel(channel, streamUrl);
                } else {
                    Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                }
            } else if ("US Local TV".equals(currentSource)) {
                String streamUrl = channel.getStreamUrl();
                if (streamUrl != null && !streamUrl.isEmpty()) {
                    playUSLocalTVChannel(channel, streamUrl);
                } else {
                    Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                }
            } else if ("Stirr TV".equals(currentSource)) {
                String streamUrl = channel.getStreamUrl();
                if (streamUrl != null && !streamUrl.isEmpty()) {
                    playStirrTVChannel(channel, streamUrl);
                } else {
                    Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                }
            } else if ("Samsung TV+".equals(currentSource)) {
                String streamUrl = channel.getStreamUrl();
                if (streamUrl != null && !streamUrl.isEmpty()) {
                    playSamsungTVPlusChannel(channel, streamUrl);
                } else {
                    Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                }
            } else if ("Roku TV".equals(currentSource)) {
                String streamUrl = channel.getStreamUrl();
                if (streamUrl != null && !streamUrl.isEmpty()) {
                    playRokuTVChannel(channel, streamUrl);
                } else {
                    Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                }
            } else if ("LG TV".equals(currentSource)) {
                String streamUrl = channel.getStreamUrl();
                if (streamUrl != null && !streamUrl.isEmpty()) {
                    playLGTVChannel(channel, streamUrl);
                } else {
                    Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Reached by every label not matched above; such channels are looked up by their
                // integer pkId, and a channel without one only gets a toast.
                Integer tvNowPkId = channel.getPkId();
                if (tvNowPkId != null) {
                    fetchTVNowLink(channel, tvNowPkId);
                } else {
                    Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The column count depends on screen width in dp; onConfigurationChanged repeats this call
        // when the width changes.
        setGridViewColumns();

        // Setup D-pad long-press workaround for TV remote controls
        liveTvGrid.setFocusable(true);
        // The grid takes focus for D-pad navigation but not in touch mode, where taps reach
        // onItemClick directly instead of going through the key listener.
        liveTvGrid.setFocusableInTouchMode(false);
        // Enable long-click to match onItemLongClickListener
        liveTvGrid.setLongClickable(true);
        // Tracks one press at a time in the listener's own fields. ACTION_DOWN with repeat 0
        // records the time, later repeats sent while the key is held fire the long click once
        // after 500 ms, and ACTION_UP either swallows the release after a long press or performs
        // the item click. For example, DOWN at 0 ms and UP at 120 ms gives one click; holding
        // until a repeat arrives at 550 ms gives one long click and no click on release.
        liveTvGrid.setOnKeyListener(new View.OnKeyListener() {
            // Reset on each fresh press (repeat count 0); it persists across events because this
            // anonymous listener lives as long as the grid.
            private long keyDownTime = 0;
            // Stops the long click from firing again on every further repeat and tells ACTION_UP
            // to swallow the release.
            private boolean longPressTriggered = false;
            // Measured from the first DOWN, but a long press is only noticed when a repeat event
            // arrives at or after this mark, so the real delay depends on the device's key repeat
            // rate.
            private static final long LONG_PRESS_THRESHOLD_MS = 500;

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Read before the action checks so that a press with no selected item passes
                    // straight through to the grid's normal handling.
                    final int position = liveTvGrid.getSelectedItemPosition();
                    if (position == AdapterView.INVALID_POSITION) {
                        return false;
                    }

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (event.getRepeatCount() == 0) {
                            // First key down - record time
                            keyDownTime = System.currentTimeMillis();
                            longPressTriggered = false;
                            Logger.d("LiveTvFragment", "Key DOWN - repeat: 0, time recorded");
                            // Not consumed, so the grid still sees the start of the press; whether
                            // it becomes a click or a long click is decided by the later events.
                            return false; // Let system handle first DOWN
                        } else {
                            // Repeat events - check if held long enough
                            long holdDuration = System.currentTimeMillis() - keyDownTime;
                            Logger.d("LiveTvFragment", "Key DOWN - repeat: " + event.getRepeatCount() + ", held: " + holdDuration + "ms");

                            // With the key pressed at 1000 ms and a repeat at 1480 ms, 480 is
                            // below 500 and nothing fires; a repeat at 1530 ms gives 530 and fires
                            // the long click, after which the flag blocks any further firing.
                            if (!longPressTriggered && holdDuration >= LONG_PRESS_THRESHOLD_MS) {
                                longPressTriggered = true;
                                View selectedView = liveTvGrid.getSelectedView();
                                // The grid's long-click listener is called directly with the
                                // selected view, because that view is what the listener forwards
                                // the long click to.
                                if (selectedView != null && liveTvGrid.getOnItemLongClickListener() != null) {
                                    Logger.d("LiveTvFragment", "D-pad long-press triggered on position: " + position);
                                    liveTvGrid.getOnItemLongClickListener().onItemLongClick(liveTvGrid, selectedView, position, liveTvAdapter.getItemId(position));
                                }
                            }
                            // Repeats are consumed whether or not the threshold was reached, so
                            // the grid itself never acts on a held key.
                            return true; // Consume repeat events
                        }
                    } else if (event.getAction() == KeyEvent.ACTION_UP) {
                        // holdTime only feeds the log; the branch below is chosen by
                        // longPressTriggered alone.
                        long holdTime = System.currentTimeMillis() - keyDownTime;
                        Logger.d("LiveTvFragment", "Key UP - duration: " + holdTime + "ms, longPressTriggered: " + longPressTriggered);

                        if (longPressTriggered) {
                            // Long-press already handled, consume UP silently
                            Logger.d("LiveTvFragment", "Consuming UP after long-press");
                            // Consuming the release stops a click from also firing after the long
                            // click already ran.
                            return true;
                        } else {
                            // Short press - manually trigger the click action
                            Logger.d("LiveTvFragment", "Short-press detected, triggering click");
                            // performItemClick reaches the OnItemClickListener set below, so D-pad
                            // presses use the same dispatch as taps; consuming the release keeps
                            // the grid from handling the same key again.
                            liveTvGrid.performItemClick(liveTvGrid.getSelectedView(), position, liveTvAdapter.getItemId(position));
                            return true;
                        }
                    }
                }
                // Arrow keys and every other key reach the grid's normal navigation untouched.
                return false;
            }
        });

        // Also setup item click listener for touch devices
        liveTvGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's current data, which differs from allChannels
                // once a letter filter or a search narrows it, so the channel is taken from the
                // adapter.
                LiveTvChannel channel = (LiveTvChannel) liveTvAdapter.getItem(position);
                
                 // Same source-to-handler mapping as the adapter listener above, only with the
                 // Vavoo branch placed later; the order does not matter because each label matches
                 // one branch.
                 if ("CDN Live".equals(currentSource)) {
                    Toast.makeText(requireActivity(), "CDN Live is currently offline", Toast.LENGTH_SHORT).show();
                    return;
                } else if ("DDL".equals(currentSource)) {
                    String linksUrl = channel.getLinksUrl();
                    if (linksUrl != null && !linksUrl.isEmpty()) {
                        fetchDDLLink(channel, linksUrl);
                    } else {
                        Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                    }
                } else if ("Pluto TV".equals(currentSource)) {
                    String streamUrl = channel.getStreamUrl();
                    if (streamUrl != null && !streamUrl.isEmpty()) {
                        playPlutoTVChannel(channel, streamUrl);
                    } else {
                        Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                    }
                } else if ("IPTV Org".equals(currentSource)) {
                    String streamUrl = channel.getStreamUrl();
                    if (streamUrl != null && !streamUrl.isEmpty()) {
                        playIPTVOrgChannel(channel, streamUrl);
                    } else {
                        Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                    }
                } else if ("Xumo TV".equals(currentSource)) {
                    String streamUrl = channel.getStreamUrl();
                    if (streamUrl != null && !streamUrl.isEmpty()) {
                        playXumoTVChannel(channel, streamUrl);
                    } else {
                        Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                    }
                } else if ("Tubi TV".equals(currentSource)) {
                    String streamUrl = channel.getStreamUrl();
                    if (streamUrl != null && !streamUrl.isEmpty()) {
                        playTubiTVChannel(channel, streamUrl);
                    } else {
                        Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                    }
                } else if ("Yupp TV".equals(currentSource)) {
                    String streamUrl = channel.getStreamUrl();
                    if (streamUrl != null && !streamUrl.isEmpty()) {
                        playYuppTVChannel(channel, streamUrl);
                    } else {
                        Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                    }
                } else if ("US Local TV".equals(currentSource)) {
                    String streamUrl = channel.getStreamUrl();
                    if (streamUrl != null && !streamUrl.isEmpty()) {
                        playUSLocalTVChannel(channel, streamUrl);
                    } else {
                        Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                    }
                } else if ("Stirr TV".equals(currentSource)) {
                    String streamUrl = channel.getStreamUrl();
                    if (streamUrl != null && !streamUrl.isEmpty()) {
                        playStirrTVChannel(channel, streamUrl);
                    } else {
                        Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                    }
                } else if ("Samsung TV+".equals(currentSource)) {
                    String streamUrl = channel.getStreamUrl();
                    if (streamUrl != null && !streamUrl.isEmpty()) {
                        playSamsungTVPlusChannel(channel, streamUrl);
                    } else {
                        Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                    }
                } else if ("Roku TV".equals(currentSource)) {
                    String streamUrl = channel.getStreamUrl();
                    if (streamUrl != null && !streamUrl.isEmpty()) {
                        playRokuTVChannel(channel, streamUrl);
                    } else {
                        Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                    }
                } else if ("LG TV".equals(currentSource)) {
                    String streamUrl = channel.getStreamUrl();
                    if (streamUrl != null && !streamUrl.isEmpty()) {
                        playLGTVChannel(channel, streamUrl);
                    } else {
                        Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                    }
                } else if ("Vavoo".equals(currentSource)) {
                        String linksUrl = channel.getLinksUrl();
                        com.app.mlounge.utils.Logger.d("LiveTvFragment", "Vavoo channel selected: " + channel.getChannelName() + ", vavoo URL: " + linksUrl);
                        if (linksUrl != null && !linksUrl.isEmpty()) {
                            resolveVavooStream(channel, linksUrl);
                        } else {
                            Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                        }
                } else {
                    // Unmatched labels land here, as in the adapter listener, and resolve by pkId
                    // through fetchTVNowLink.
                    Integer tvNowPkId = channel.getPkId();
                    if (tvNowPkId != null) {
                        fetchTVNowLink(channel, tvNowPkId);
                    } else {
                        Toast.makeText(requireActivity(), "No stream link available", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Forwards the long click to the cell view so whatever long-click handling that view has
        // runs; with no view the event is reported as not handled.
        liveTvGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // This will be hit by the workaround in onKey, which sends us the correct view.
                if (view != null) {
                    return view.performLongClick();
                }
                return false;
            }
        });
    }

    /**
     * A single dialog is reused for every stream lookup. It cannot be cancelled, so every path
     * after this call must reach hideStreamLoading while the fragment is attached. Nothing is
     * shown once the activity is finishing.
     */
    private void showStreamLoading(String channelName) {
        if (getActivity() == null || getActivity().isFinishing()) return;

        if (streamLoadingDialog == null) {
            streamLoadingDialog = new ProgressDialog(getActivity());
            streamLoadingDialog.setCancelable(false);
        }
        // A second lookup while the dialog is already up only changes its text, so dialogs never
        // stack.
        streamLoadingDialog.setMessage("Loading " + channelName + "...");
        if (!streamLoadingDialog.isShowing()) {
            streamLoadingDialog.show();
        }
    }

    /**
     * Does nothing when the dialog was never built or is already hidden, so every result path can
     * call it without checking first.
     */
    private void hideStreamLoading() {
        if (streamLoadingDialog != null && streamLoadingDialog.isShowing()) {
            streamLoadingDialog.dismiss();
        }
    }

    /**
     * Asks the TVNow API for one channel's links by pkId, turns each link entry into a URL plus
     * user agent, and hands the aligned lists to the route picked by the default-player setting.
     * Each outcome hides the loading dialog before a player opens or a toast appears.
     */
    private void fetchTVNowLink(LiveTvChannel channel, int pkId) {
        showStreamLoading(channel.getChannelName());

        LiveTvApiService service = LiveTvApiClient.getTVNowApiService();
        Call<TVNowLinkResponse> call = service.getTVNowLink(pkId);

        call.enqueue(new Callback<TVNowLinkResponse>() {
            @Override
            public void onResponse(Call<TVNowLinkResponse> call, Response<TVNowLinkResponse> response) {
                // An answer that comes after the user left the screen has nowhere to show.
                if (!isAdded()) return;
                // A non-successful response and a successful one with an empty body both end in
                // the same "Failed to fetch stream link" toast.
                if (response.isSuccessful() && response.body() != null) {
                    TVNowLinkResponse linkResponse = response.body();
                    List<TVNowLinkResponse.TVNowLink> links = linkResponse.getLinks();

                    if (links != null && !links.isEmpty()) {
                        // urls and userAgents stay index-aligned: each accepted link adds exactly
                        // one URL and one agent, using "" when that link had no agent, so
                        // userAgents.get(i) always belongs to urls.get(i).
                        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
                        java.util.ArrayList<String> userAgents = new java.util.ArrayList<>();
                        
                        for (TVNowLinkResponse.TVNowLink link : links) {
                            // Every item of one link is scanned; the last item with a non-empty
                            // link becomes the URL and the last non-null agent wins. Items [{link
                            // a}, {userAgent U}, {link b}] give URL b with agent U, since the
                            // middle item has no link and only sets the agent.
                            List<TVNowLinkResponse.TVNowUrlItem> urlItems = link.getUrl();
                            if (urlItems != null) {
                                String streamUrl = null;
                                String userAgent = null;
                                
                                for (TVNowLinkResponse.TVNowUrlItem item : urlItems) {
                                    if ("Link".equals(item.getLink())) {
                                        streamUrl = item.getLink();
                                    } else if (item.getLink() != null && !item.getLink().isEmpty() && !item.getLink().equals("Link")) {
                                        streamUrl = item.getLink();
                                    }
                                    
                                    if (item.getUserAgent() != null) {
                                        userAgent = item.getUserAgent();
                                    }
                                }
                                
                                // A link entry without any usable item adds nothing, so the lists
                                // hold fewer entries than the response had links.
                                if (streamUrl != null) {
                                    urls.add(streamUrl);
                                    userAgents.add(userAgent != null ? userAgent : "");
                                }
                            }
                        }

                        // urls can still be empty when links were returned, if none of them
                        // carried a usable item; that case gets its own "No stream available"
                        // toast.
                        if (!urls.isEmpty()) {
                            // Hidden before a player starts so the non-cancellable dialog is not
                            // left over the next screen.
                            hideStreamLoading();

                            // Check default player setting
                            String defaultPlayer = SettingsFragment.getDefaultPlayer(requireContext());

                            // The setting is read on each playback, so a changed default applies
                            // to the next channel without a reload. "always_ask" defers to
                            // PlayerSelectionDialog, "internal" opens PlayerActivity with every
                            // URL, and any other value is used as the package name of an external
                            // player, which gets only the first URL and agent.
                            if ("always_ask".equals(defaultPlayer)) {
                                // Show dialog to pick player
                                showPlayerSelectionDialog(channel, urls, userAgents);
                            } else if ("internal".equals(defaultPlayer)) {
                                // Play with internal player
                                playWithInternalPlayer(channel, urls, userAgents);
                            } else {
                                // Play with specified external player
                                playWithExternalPlayer(channel, urls.get(0), userAgents.isEmpty() ? null : userAgents.get(0), defaultPlayer);
                            }
                        } else {
                            hideStreamLoading();
                            Toast.makeText(requireActivity(), "No stream available", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        hideStreamLoading();
                        Toast.makeText(requireActivity(), "No links available", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    hideStreamLoading();
                    Toast.makeText(requireActivity(), "Failed to fetch stream link", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<TVNowLinkResponse> call, Throwable t) {
                // Checked first because requireActivity throws once the fragment is detached, and
                // a failure arriving after the user left has nowhere to show.
                if (!isAdded()) return;
                hideStreamLoading();
                Toast.makeText(requireActivity(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Resolves a DDL channel's links URL into a source URL plus a header map, then plays through
     * the header-aware routes, passing linksUrl along so the internal player receives it for
     * history.
     */
    private void fetchDDLLink(LiveTvChannel channel, String linksUrl) {
        showStreamLoading(channel.getChannelName());

        Call<com.app.mlounge.models.DDLLinkResponse> call = LiveTvApiClient.getDDLApiService().getDDLLink(linksUrl);

        call.enqueue(new Callback<com.app.mlounge.models.DDLLinkResponse>() {
            @Override
            public void onResponse(Call<com.app.mlounge.models.DDLLinkResponse> call, Response<com.app.mlounge.models.DDLLinkResponse> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    com.app.mlounge.models.DDLLinkResponse.DDLLinkData data = response.body().getData();
                    
                    // Both the data object and its source are required; a missing header map is
                    // replaced by an empty one so the lookups and logging below never meet null.
                    if (data != null && data.getSource() != null) {
                        hideStreamLoading();
                        
                        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
                        urls.add(data.getSource());
                        
                        // Get all headers from the map
                        java.util.Map<String, String> headers = data.getHeaders();
                        if (headers == null) {
                            headers = new java.util.HashMap<>();
                        }

                        java.util.ArrayList<String> userAgents = new java.util.ArrayList<>();
                        // Only the User-Agent entry is copied into userAgents, with "" when
                        // absent, so the list holds one entry for its one URL; every header, that
                        // agent included, still travels in the map.
                        String userAgent = headers.get("User-Agent");
                        if (userAgent != null && !userAgent.isEmpty()) {
                             userAgents.add(userAgent);
                        } else {
                             userAgents.add("");
                        }

                        // Debug logging
                        com.app.mlounge.utils.Logger.d("LiveTvFragment", "DDL Stream URL: " + data.getSource());
                        com.app.mlounge.utils.Logger.d("LiveTvFragment", "DDL Headers Map Size: " + headers.size());
                        com.app.mlounge.utils.Logger.d("LiveTvFragment", "DDL Headers Map Contents: " + headers.toString());

                        // Check default player setting
                        String defaultPlayer = SettingsFragment.getDefaultPlayer(requireContext());
                        com.app.mlounge.utils.Logger.d("LiveTvFragment", "Default Player: " + defaultPlayer);

                        // If user selects "Ask every time", show dialog
                        if ("always_ask".equals(defaultPlayer)) {
                            com.app.mlounge.utils.Logger.d("LiveTvFragment", "Calling showPlayerSelectionDialogWithHeaders");
                            showPlayerSelectionDialogWithHeaders(channel, urls, userAgents, headers, linksUrl);
                        } else if ("internal".equals(defaultPlayer)) {
                            com.app.mlounge.utils.Logger.d("LiveTvFragment", "Calling playWithInternalPlayerWithHeaders");
                            // Play directly with internal player, passing all headers
                            playWithInternalPlayerWithHeaders(channel, urls, userAgents, headers, linksUrl);
                        } else {
                            // userAgents.get(0) is always present because exactly one entry was
                            // added above, either the agent or "".
                            com.app.mlounge.utils.Logger.d("LiveTvFragment", "Calling playWithExternalPlayerWithHeaders");
                            // Play directly with specified external player, passing all headers
                            playWithExternalPlayerWithHeaders(channel, urls.get(0), userAgents.get(0), defaultPlayer, headers);
                        }
                    } else {
                        hideStreamLoading();
                        android.widget.Toast.makeText(requireActivity(), "No stream available", android.widget.Toast.LENGTH_SHORT).show();
                    }
                } else {
                    hideStreamLoading();
                    android.widget.Toast.makeText(requireActivity(), "Failed to fetch stream link", android.widget.Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<com.app.mlounge.models.DDLLinkResponse> call, Throwable t) {
                if (!isAdded()) return;
                hideStreamLoading();
                android.widget.Toast.makeText(requireActivity(), "Error: " + t.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the player chooser. The guard avoids the IllegalStateException that FragmentManager
     * throws when a dialog is committed after state was saved; in that case nothing plays and only
     * a warning is logged.
     */
    private void showPlayerSelectionDialog(LiveTvChannel channel, java.util.ArrayList<String> urls, java.util.ArrayList<String> userAgents) {
        if (!isAdded() || isStateSaved()) {
            Logger.w("LiveTvFragment", "Cannot show dialog - fragment not attached or state already saved");
            return;
        }

        PlayerSelectionDialog dialog = new PlayerSelectionDialog();
        // The listener captures the lists, so a choice made later in the dialog still plays this
        // channel's URLs even if another channel was clicked meanwhile.
        dialog.setPlayerSelectionListener(option -> {
            if (option.isInternalPlayer) {
                playWithInternalPlayer(channel, urls, userAgents);
            } else {
                // An external app receives only the first URL, so the fallback URLs play no part
                // on this route; an empty agent list becomes a null agent.
                playWithExternalPlayer(channel, urls.get(0), userAgents.isEmpty() ? null : userAgents.get(0), option.packageName);
            }
        });
        dialog.show(getParentFragmentManager(), "player_selection");
    }

    /**
     * Starts PlayerActivity with the first URL as the stream and the whole list as fallbacks, so
     * index 0 appears in both extras. pkId and linksUrl are forwarded only when the channel has
     * them, which differs by source.
     */
    private void playWithInternalPlayer(LiveTvChannel channel, java.util.ArrayList<String> urls, java.util.ArrayList<String> userAgents) {
        Intent intent = new Intent(requireActivity(), PlayerActivity.class);
        intent.putExtra("stream_url", urls.get(0));
        intent.putStringArrayListExtra("EXTRA_FALLBACK_STREAM_URLS", urls);
        intent.putExtra("stream_title", channel.getChannelName());
        // Each character outside A–Z, a–z and 0–9 becomes an underscore: "Music Hits 24/7" gives
        // "livetv_Music_Hits_24_7". playWithExternalPlayerWithHeaders and
        // playWithInternalPlayerWithHeaders build the id the same way, so the routes share a key
        // per channel name.
        intent.putExtra("content_id", "livetv_" + channel.getChannelName().replaceAll("[^a-zA-Z0-9]", "_"));
        intent.putExtra("content_type", "livetv");
        intent.putExtra("poster_path", channel.getLogoUrl()); // Pass channel logo for placeholder/poster
        // A live channel has no season or episode, so both are sent as 0.
        intent.putExtra("season", 0);
        intent.putExtra("episode", 0);
        
        // Pass pkId for TVNow channels
        if (channel.getPkId() != null) {
            intent.putExtra("live_tv_pk_id", channel.getPkId());
        }
        
        // Pass linksUrl for DDL channels
        if (channel.getLinksUrl() != null) {
            intent.putExtra("live_tv_links_url", channel.getLinksUrl());
        }
        
        // Pass the User Agent if available
        if (!userAgents.isEmpty() && userAgents.get(0) != null && !userAgents.get(0).isEmpty()) {
             // The header bundle and the fallback agent list are attached only when the first
             // agent is non-empty; with agents ["", "X"] neither extra is sent, even though the
             // second URL has an agent.
             Bundle headers = new Bundle();
             headers.putString("User-Agent", userAgents.get(0));
             intent.putExtra("stream_headers", headers);
             
             // Also pass fallback user agents
             intent.putStringArrayListExtra("EXTRA_FALLBACK_USER_AGENTS", userAgents);
        }
        
        Logger.d("LiveTvFragment", "Passing " + urls.size() + " stream sources to internal player");
        requireActivity().startActivity(intent);
    }

    /**
     * Delegates with no header map, so only the single user agent, if non-empty, becomes a header
     * for the external app.
     */
    private void playWithExternalPlayer(LiveTvChannel channel, String streamUrl, String userAgent, String packageName) {
        playWithExternalPlayerWithHeaders(channel, streamUrl, userAgent, packageName, null);
    }

    /**
     * Records the channel in watch history first, then resolves a com.mxtech package to an
     * installed variant, builds a flat header array and fires an ACTION_VIEW intent pinned to that
     * package. The history row is written even when the player turns out to be missing or fails to
     * start.
     */
    private void playWithExternalPlayerWithHeaders(LiveTvChannel channel, String streamUrl, String userAgent, String packageName, java.util.Map<String, String> allHeaders) {
        // Save watch progress to history/continue-watching before opening external player
        com.app.mlounge.database.WatchlistDatabaseHelper helper = 
            new com.app.mlounge.database.WatchlistDatabaseHelper(requireContext());
        
        // Same id rule as playWithInternalPlayer, so the history row from this route uses the same
        // key as the internal player's for that channel.
        String contentId = "livetv_" + channel.getChannelName().replaceAll("[^a-zA-Z0-9]", "_");
        
        // Determine which URL to save based on provider and availability
        String linksUrlToSave = channel.getLinksUrl();
        // A stored linksUrl always wins. Without one, the CDN Live provider stores the channel's
        // own streamUrl, Pluto TV and IPTV Org store the streamUrl argument, and every other
        // provider stores null.
        if ("CDN Live".equals(channel.getProvider()) && linksUrlToSave == null) {
            linksUrlToSave = channel.getStreamUrl();
        } else if ("Pluto TV".equals(channel.getProvider()) && linksUrlToSave == null) {
            linksUrlToSave = streamUrl;
        } else if ("IPTV Org".equals(channel.getProvider()) && linksUrlToSave == null) {
            linksUrlToSave = streamUrl;
        }
        
        // Only pkId and linksUrlToSave identify the stream in this row; position and duration are
        // saved as 0 and the stream URL argument is null.
        helper.saveWatchProgress(
            contentId,
            "livetv",
            channel.getChannelName(),
            channel.getLogoUrl(), // Poster path
            0, // season
            0, // episode
            0L, // position
            0L, // duration
            null, // stream url
            channel.getPkId(), // Save TVnow pkId
            linksUrlToSave // Save links_url or stream_url
        );
        com.app.mlounge.utils.Logger.d("LiveTvFragment", "Saved Live TV to history before external player: " + contentId);
        // The helper is closed right after its single write and not kept by the fragment.
        helper.close();

        // Resolve the correct MX Player package name if it's a generic MX Player request
        if (packageName.startsWith("com.mxtech")) {
            // Any package starting with the com.mxtech prefix is replaced by the first installed
            // candidate in this list order, so a request for one variant may open another one that
            // is installed.
            String[] candidates = {
                "com.mxtech.dvdeplayer.ad",
                "com.mxtech.dvdeplayer.pro",
                "com.mxtech.videoplayer.ad",
                "com.mxtech.videoplayer.pro",
                "com.mxtech.videoplayer"
            };
            
            boolean found = false;
            for (String candidate : candidates) {
                try {
                    // getPackageInfo throws NameNotFoundException for a package that is not
                    // installed, and the empty catch turns that into a move to the next candidate.
                    requireActivity().getPackageManager().getPackageInfo(candidate, 0);
                    packageName = candidate;
                    found = true;
                    Logger.d("LiveTvFragment", "Found MX Player variant: " + packageName);
                    break;
                } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    // Continue checking others
                }
            }
            
            if (!found) {
                android.widget.Toast.makeText(requireActivity(), 
                    "MX Player is not installed", 
                    android.widget.Toast.LENGTH_SHORT).show();
                // Returning here skips the intent entirely; the history row written above stays.
                return;
            }
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The stream URL is the intent data with a generic video MIME type, and setPackage
            // limits resolution to that one app; if it is absent, startActivity throws
            // ActivityNotFoundException, which the catch below handles.
            intent.setDataAndType(android.net.Uri.parse(streamUrl), "video/*");
            intent.setPackage(packageName);
            
            // Build headers list for external player
            java.util.ArrayList<String> headersList = new java.util.ArrayList<>();
            
            // Add all custom headers from the headers map
            if (allHeaders != null && !allHeaders.isEmpty()) {
                for (java.util.Map.Entry<String, String> entry : allHeaders.entrySet()) {
                    headersList.add(entry.getKey());
                    headersList.add(entry.getValue());
                }
                Logger.d("LiveTvFragment", "Adding " + allHeaders.size() + " custom headers for external player");
            }
            
            // Add User Agent separately if provided and not already in headers
            if (userAgent != null && !userAgent.isEmpty()) {
                // The separate agent is skipped when the map already has a "User-Agent" key, so
                // the map's value wins and that name does not appear twice.
                if (allHeaders == null || !allHeaders.containsKey("User-Agent")) {
                    headersList.add("User-Agent");
                    headersList.add(userAgent);
                }
            }
            
            // Pass headers to external player if any exist
            if (!headersList.isEmpty()) {
                // Headers travel as one array of alternating names and values: {"Origin", o,
                // "Referer", r} carries two headers in four slots, and map entries always come
                // before the separate agent.
                String[] headersArray = headersList.toArray(new String[0]);
                intent.putExtra("headers", headersArray);
                // length/2 is the header count because each header fills two slots.
                Logger.d("LiveTvFragment", "Passing " + (headersArray.length/2) + " headers to external player");
            }
            
            intent.putExtra("title", channel.getChannelName());
            
            Logger.d("LiveTvFragment", "Opening stream in external player: " + packageName);
            requireActivity().startActivity(intent);
        } catch (Exception e) {
            // Any failure to start the player, including a missing package, becomes a logged error
            // and a toast rather than a crash.
            Logger.e("LiveTvFragment", "Error opening external player", e);
            android.widget.Toast.makeText(requireActivity(), 
                "Error opening player: " + e.getMessage(), 
                android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared route for streams that carry a header map, used after resolveCDNLiveStream and
     * resolveVavooStream. The agent list holds one "" so index 0 exists for the dialog and
     * internal routes; the external route gets a null agent, so a User-Agent can only come from
     * the map.
     */
    private void playChannel(LiveTvChannel channel, String streamUrl, java.util.Map<String, String> headers, String linksUrl) {
        String defaultPlayer = SettingsFragment.getDefaultPlayer(requireContext());
        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        urls.add(streamUrl);
        java.util.ArrayList<String> userAgents = new java.util.ArrayList<>();
        userAgents.add(""); // Empty UA as headers are used

        if ("always_ask".equals(defaultPlayer)) {
            showPlayerSelectionDialogWithHeaders(channel, urls, userAgents, headers, linksUrl);
        } else if ("internal".equals(defaultPlayer)) {
            playWithInternalPlayerWithHeaders(channel, urls, userAgents, headers, linksUrl);
        } else {
            playWithExternalPlayerWithHeaders(channel, streamUrl, null, defaultPlayer, headers);
        }
    }

    /**
     * Downloads the player page on the executor, lets CDNLiveDecoder pull the playlist URL out of
     * its HTML, and on the main thread plays that URL with fixed Origin and Referer headers,
     * passing the page URL on as the links URL.
     */
    private void resolveCDNLiveStream(LiveTvChannel channel, String playerUrl) {
        showStreamLoading(channel.getChannelName());
        Logger.d("LiveTvFragment", "Resolving CDN Live stream for: " + channel.getChannelName());
        Logger.d("LiveTvFragment", "Player URL: " + playerUrl);

        executorService.execute(() -> {
            try {
                // Fetch HTML
                URL url = new URL(playerUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Ten-second connect and read limits keep the single executor from waiting without
                // end on a stalled server; a timeout is thrown as an exception and lands in the
                // catch.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                Logger.d("LiveTvFragment", "Connecting to: " + url);
                int responseCode = conn.getResponseCode();
                Logger.d("LiveTvFragment", "HTTP Response Code: " + responseCode);

                // Any status other than 200 becomes an exception, so the catch reports it, for
                // example as "Error: HTTP Error: 404".
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP Error: " + responseCode);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder html = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings, so one newline is put back after each line
                    // before the page goes to the decoder.
                    html.append(line).append("\n");
                }
                reader.close();

                Logger.d("LiveTvFragment", "Fetched HTML, length: " + html.length());

                // Extract playlist URL
                String playlistUrl = CDNLiveDecoder.extractPlaylistUrl(html.toString());
                Logger.d("LiveTvFragment", "Extraction result: " + (playlistUrl != null ? playlistUrl : "NULL"));

                // Skipped once the fragment has no activity; the result is then dropped and the
                // dialog is left as it is.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        // Hidden before either outcome so the dialog never outlives the result.
                        hideStreamLoading();
                        if (playlistUrl != null && !playlistUrl.isEmpty()) {
                            Logger.d("LiveTvFragment", "\u2713 Successfully extracted playlist URL");
                            Logger.d("LiveTvFragment", "Channel: " + channel.getChannelName());

                            // Create headers for CDN Live
                            java.util.Map<String, String> headers = new java.util.HashMap<>();
                            // Origin and Referer are fixed values for this source and reach the
                            // player only through the header map given to playChannel.
                            headers.put("Origin", "https://cdn-live.tv");
                            headers.put("Referer", "https://cdn-live.tv/");

                            // The page URL, not the extracted playlist, is passed as linksUrl, so
                            // the internal player receives the page address.
                            playChannel(channel, playlistUrl, headers, playerUrl);
                        } else {
                            Toast.makeText(requireActivity(), "Failed to extract stream URL", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            } catch (Exception e) {
                // Covers timeouts, non-200 codes, read errors and anything the decoder throws; the
                // exception message is shown in the toast.
                Logger.e("LiveTvFragment", "Error resolving CDN Live stream", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        hideStreamLoading();
                        Toast.makeText(requireActivity(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    /**
     * Header-aware counterpart of showPlayerSelectionDialog: the same saved-state guard, and
     * whichever player is chosen keeps the full header map, while linksUrl goes only to the
     * internal route.
     */
    private void showPlayerSelectionDialogWithHeaders(LiveTvChannel channel, java.util.ArrayList<String> urls,
            java.util.ArrayList<String> userAgents, java.util.Map<String, String> allHeaders, String linksUrl) {
        if (!isAdded() || isStateSaved()) {
            Logger.w("LiveTvFragment", "Cannot show dialog - fragment not attached or state already saved");
            return;
        }

        PlayerSelectionDialog dialog = new PlayerSelectionDialog();
        dialog.setPlayerSelectionListener(option -> {
            if (option.isInternalPlayer) {
                playWithInternalPlayerWithHeaders(channel, urls, userAgents, allHeaders, linksUrl);
            } else {
                playWithExternalPlayerWithHeaders(channel, urls.get(0), userAgents.isEmpty() ? null : userAgents.get(0),
                        option.packageName, allHeaders);
            }
        });
        dialog.show(getParentFragmentManager(), "player_selection");
    }

    /**
     * Passes only the first URL, with no fallback list, and copies every map entry into the
     * stream_headers bundle. linksUrl comes from the argument rather than the channel, which is
     * how resolveCDNLiveStream and resolveVavooStream hand their original URL through.
     */
    private void playWithInternalPlayerWithHeaders(LiveTvChannel channel, java.util.ArrayList<String> urls,
            java.util.ArrayList<String> userAgents, java.util.Map<String, String> allHeaders, String linksUrl) {
        Intent intent = new Intent(requireActivity(), PlayerActivity.class);
        String streamUrl = urls.get(0);
        
        Logger.d("LiveTvFragment", "=== STARTING PLAYER ===");
        Logger.d("LiveTvFragment", "Stream URL: " + streamUrl);
        Logger.d("LiveTvFragment", "Headers: " + allHeaders);
        Logger.d("LiveTvFragment", "======================");
        
        intent.putExtra("stream_url", streamUrl);
        intent.putExtra("stream_title", channel.getChannelName());

        // A null or empty map sends no stream_headers extra at all.
        if (allHeaders != null && !allHeaders.isEmpty()) {
            Bundle headers = new Bundle();
            for (java.util.Map.Entry<String, String> entry : allHeaders.entrySet()) {
                headers.putString(entry.getKey(), entry.getValue());
            }
            intent.putExtra("stream_headers", headers);
        }

        intent.putExtra("content_id", "livetv_" + channel.getChannelName().replaceAll("[^a-zA-Z0-9]", "_"));
        intent.putExtra("content_type", "livetv");
        intent.putExtra("poster_path", channel.getLogoUrl());
        intent.putExtra("season", 0);
        intent.putExtra("episode", 0);

        // Sent for every caller with a non-empty linksUrl, DDL and Vavoo included, not only the
        // CDN path named in the log.
        if (linksUrl != null && !linksUrl.isEmpty()) {
            intent.putExtra("live_tv_links_url", linksUrl);
            Logger.d("LiveTvFragment", "Passing CDN Live player URL for history: " + linksUrl);
        }

        Logger.d("LiveTvFragment", "Passing CDN Live stream with headers to internal player");
        requireActivity().startActivity(intent);
    }

    /**
     * Width in dp is pixels divided by density, giving one column per 110 dp clamped to 2..6. A
     * 1080 px screen at density 2.625 is about 411 dp, and 411/110 truncates to 3 columns; a 1920
     * px screen at density 1 gives 17, clamped to 6; a 200 dp window gives 1, raised to 2.
     */
    private void setGridViewColumns() {
        android.util.DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        
        int columnCount;
        
        columnCount = (int) (screenWidthDp / 110);
        columnCount = Math.max(2, Math.min(6, columnCount));
        
        liveTvGrid.setNumColumns(columnCount);
    }

    /**
     * Runs when the hosting activity handles the configuration change itself; the view is kept, so
     * only the column count is recomputed.
     */
    @Override
    public void onConfigurationChanged(@NonNull android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setGridViewColumns();
    }

    /**
     * Clears the previous source's channels and shows the loading panel before dispatching, so a
     * failed load never leaves the old list in allChannels. Any label not matched below, the final
     * else included, loads TVNow channels.
     */
    private void loadChannels() {
        allChannels.clear(); // Clear previous source channels
        showLoading(true);

        if ("Vavoo".equals(currentSource)) {
            loadVavooChannels();
        } else if ("Pluto TV".equals(currentSource)) {
            loadPlutoTVChannels();
        } else if ("IPTV Org".equals(currentSource)) {
            loadIPTVOrgChannels();
        } else if ("Xumo TV".equals(currentSource)) {
            loadXumoTVChannels();
        } else if ("Tubi TV".equals(currentSource)) {
            loadTubiTVChannels();
        } else if ("Yupp TV".equals(currentSource)) {
            loadYuppTVChannels();
        } else if ("US Local TV".equals(currentSource)) {
            loadUSLocalTVChannels();
        } else if ("Stirr TV".equals(currentSource)) {
            loadStirrTVChannels();
        } else if ("Samsung TV+".equals(currentSource)) {
            loadSamsungTVPlusChannels();
        } else if ("Roku TV".equals(currentSource)) {
            loadRokuTVChannels();
        } else if ("LG TV".equals(currentSource)) {
            loadLGTVChannels();
        } else {
            loadTVNowChannels();
        }
    }

    /**
     * Fetches the TVNow list through Retrofit, whose callbacks run on the main thread on Android,
     * so allChannels and the views are touched directly. Each entry converts itself through
     * toLiveTvChannel and must pass isChannelAllowed to be kept.
     */
    private void loadTVNowChannels() {
        Call<TVNowResponse> call = tvnowApiService.getTVNowChannels();

        call.enqueue(new Callback<TVNowResponse>() {
            @Override
            public void onResponse(Call<TVNowResponse> call, Response<TVNowResponse> response) {
                showLoading(false);
                // The channel list inside the body must be present as well; a body without it
                // counts as a failed load.
                if (response.isSuccessful() && response.body() != null && response.body().getChannels() != null) {
                    TVNowResponse tvnowResponse = response.body();
                    
                    for (TVNowChannelResponse channelResponse : tvnowResponse.getChannels()) {
                        LiveTvChannel channel = channelResponse.toLiveTvChannel();
                        if (isChannelAllowed(channel)) {
                            allChannels.add(channel);
                        }
                    }

                    // An empty list after screening counts as an error, while a non-empty list
                    // whose letter filter or search matches nothing shows the empty panel instead.
                    if (allChannels.isEmpty()) {
                        showError("No channels available");
                    } else {
                        // Sorted by name ignoring case, so "abc" and "ABC" sit together and the
                        // grid reads alphabetically before any filter applies.
                        java.util.Collections.sort(allChannels, new java.util.Comparator<LiveTvChannel>() {
                            @Override
                            public int compare(LiveTvChannel c1, LiveTvChannel c2) {
                                return c1.getChannelName().compareToIgnoreCase(c2.getChannelName());
                            }
                        });
                        List<LiveTvChannel> filteredChannels = getFilteredChannels();
                        liveTvAdapter.updateChannels(filteredChannels);
                        if (filteredChannels.isEmpty()) {
                            showEmpty(true);
                        } else {
                            showContent(true);
                        }
                    }
                } else {
                    showError("Failed to load channels");
                }
            }

            @Override
            public void onFailure(Call<TVNowResponse> call, Throwable t) {
                showLoading(false);
                showError("Error: " + t.getMessage());
            }
        });
    }

    /**
     * Loads this list from a full URL passed to the Retrofit call and keeps only entries whose
     * status is exactly "online", storing each entry's URL in streamUrl; isChannelAllowed is not
     * applied.
     */
    private void loadCDNLiveChannels() {
        Call<CDNLiveResponse> call = tvnowApiService.getCDNLiveChannels("https://api.cdn-live.tv/api/v1/channels/?user=cdnlivetv&plan=free");

        call.enqueue(new Callback<CDNLiveResponse>() {
            @Override
            public void onResponse(Call<CDNLiveResponse> call, Response<CDNLiveResponse> response) {
                showLoading(false);
                if (response.isSuccessful() && response.body() != null && response.body().getChannels() != null) {
                    for (CDNLiveChannel channelResponse : response.body().getChannels()) {
                        // Filter: Only add online channels
                        if ("online".equals(channelResponse.getStatus())) {
                            LiveTvChannel channel = new LiveTvChannel();
                            channel.setChannelName(channelResponse.getName());
                            channel.setLogoUrl(channelResponse.getImage());
                            channel.setStreamUrl(channelResponse.getUrl()); // CDN Live specific URL
                            channel.setProvider("CDN Live");
                            allChannels.add(channel);
                        }
                    }
                    
                    if (allChannels.isEmpty()) {
                        showError("No channels available");
                    } else {
                        java.util.Collections.sort(allChannels, new java.util.Comparator<LiveTvChannel>() {
                            @Override
                            public int compare(LiveTvChannel c1, LiveTvChannel c2) {
                                return c1.getChannelName().compareToIgnoreCase(c2.getChannelName());
                            }
                        });
                        List<LiveTvChannel> filteredChannels = getFilteredChannels();
                        liveTvAdapter.updateChannels(filteredChannels);
                        if (filteredChannels.isEmpty()) {
                            showEmpty(true);
                        } else {
                            showContent(true);
                        }
                    }
                } else {
                    showError("Failed to load CDN Live channels");
                }
            }

            @Override
            public void onFailure(Call<CDNLiveResponse> call, Throwable t) {
                showLoading(false);
                showError("Error: " + t.getMessage());
            }
        });
    }

    /**
     * VavooService.getChannels blocks, so it runs on the executor, while conversion, screening and
     * sorting happen inside runOnUiThread, which keeps every write to allChannels on the main
     * thread.
     */
    private void loadVavooChannels() {
        Logger.d("LiveTvFragment", "Loading Vavoo channels...");
        executorService.execute(() -> {
            try {
                // Blocking network call; any exception from it skips the conversion and ends in
                // the error panel below.
                List<VavooService.VavooChannel> vavooChannels = vavooService.getChannels();
                Logger.d("LiveTvFragment", "Vavoo: fetched " + vavooChannels.size() + " channels");

                // The fetched list is dropped when the fragment has lost its activity.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        for (VavooService.VavooChannel vc : vavooChannels) {
                            LiveTvChannel channel = new LiveTvChannel();
                            channel.setChannelName(vc.name);
                            channel.setLogoUrl(vc.poster);
                            channel.setStreamUrl(null); // No stream yet, need resolution
                            channel.setLinksUrl(vc.url); // Store vavoo URL in linksUrl field
                            channel.setProvider("Vavoo");
                            // The group is stored as the country only when present; otherwise the
                            // channel keeps its default.
                            if (vc.group != null) {
                                channel.setCountry(vc.group); // Use group as country category proxy
                            }
                            
                            if (isChannelAllowed(channel)) {
                                allChannels.add(channel);
                            }
                        }

                        if (allChannels.isEmpty()) {
                            showError("No Vavoo channels available");
                        } else {
                            java.util.Collections.sort(allChannels, (c1, c2) -> 
                                c1.getChannelName().compareToIgnoreCase(c2.getChannelName()));
                            List<LiveTvChannel> filteredChannels = getFilteredChannels();
                            liveTvAdapter.updateChannels(filteredChannels);
                            if (filteredChannels.isEmpty()) {
                                showEmpty(true);
                            } else {
                                showContent(true);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Logger.e("LiveTvFragment", "Error loading Vavoo channels", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        showError("Error loading Vavoo channels: " + e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Resolves the stored vavoo URL into a playable URL plus headers off the main thread, then
     * plays through playChannel with the vavoo URL as the links URL. A null result, a null URL and
     * an empty URL all give the same failure toast.
     */
    private void resolveVavooStream(LiveTvChannel channel, String vavooUrl) {
        showStreamLoading(channel.getChannelName());
        Logger.d("LiveTvFragment", "Resolving Vavoo stream for: " + channel.getChannelName());
        Logger.d("LiveTvFragment", "Vavoo URL: " + vavooUrl);

        executorService.execute(() -> {
            try {
                VavooService.ResolvedStream resolvedStream = vavooService.resolveLink(vavooUrl);

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        hideStreamLoading();
                        if (resolvedStream != null && resolvedStream.url != null && !resolvedStream.url.isEmpty()) {
                            Logger.d("LiveTvFragment", "Vavoo resolved to: " + resolvedStream.url);

                            // Convert JSONObject headers to Map
                            java.util.Map<String, String> headers = new java.util.HashMap<>();
                            if (resolvedStream.headers != null) {
                                // Every key of the JSON header object is copied with optString,
                                // which returns the string form of non-string values.
                                java.util.Iterator<String> keys = resolvedStream.headers.keys();
                                while (keys.hasNext()) {
                                    String key = keys.next();
                                    headers.put(key, resolvedStream.headers.optString(key));
                                }
                            }

                            // Play using standard flow, with the vavoo URL as links URL for history
                            playChannel(channel, resolvedStream.url, headers, vavooUrl);
                        } else {
                            Toast.makeText(requireActivity(), "Failed to resolve Vavoo stream", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                Logger.e("LiveTvFragment", "Error resolving Vavoo stream", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        hideStreamLoading();
                        Toast.makeText(requireActivity(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    /**
     * Loads DDL channels through Retrofit and keeps every entry without isChannelAllowed, storing
     * its links URL for fetchDDLLink to resolve on click.
     */
    private void loadDDLChannels() {
        Call<List<com.app.mlounge.models.DDLChannelResponse>> call = LiveTvApiClient.getDDLApiService().getDDLChannels();

        call.enqueue(new Callback<List<com.app.mlounge.models.DDLChannelResponse>>() {
            @Override
            public void onResponse(Call<List<com.app.mlounge.models.DDLChannelResponse>> call, Response<List<com.app.mlounge.models.DDLChannelResponse>> response) {
                showLoading(false);
                // Any successful non-null body reaches the loop; an empty array then ends in the
                // "No channels available" error.
                if (response.isSuccessful() && response.body() != null) {
                    List<com.app.mlounge.models.DDLChannelResponse> channelResponses = response.body();
                    
                    for (com.app.mlounge.models.DDLChannelResponse channelResponse : channelResponses) {
                        LiveTvChannel channel = new LiveTvChannel();
                        channel.setChannelName(channelResponse.getTitle());
                        channel.setLogoUrl(channelResponse.getLogo());
                        channel.setLinksUrl(channelResponse.getLinks());
                        channel.setProvider("DDL");
                        allChannels.add(channel);
                    }

                    if (allChannels.isEmpty()) {
                        showError("No channels available");
                    } else {
                        java.util.Collections.sort(allChannels, new java.util.Comparator<LiveTvChannel>() {
                            @Override
                            public int compare(LiveTvChannel c1, LiveTvChannel c2) {
                                return c1.getChannelName().compareToIgnoreCase(c2.getChannelName());
                            }
                        });
                        List<LiveTvChannel> filteredChannels = getFilteredChannels();
                        liveTvAdapter.updateChannels(filteredChannels);
                        if (filteredChannels.isEmpty()) {
                            showEmpty(true);
                        } else {
                            showContent(true);
                        }
                    }
                } else {
                    showError("Failed to load DDL channels");
                }
            }

            @Override
            public void onFailure(Call<List<com.app.mlounge.models.DDLChannelResponse>> call, Throwable t) {
                showLoading(false);
                showError("Error: " + t.getMessage());
            }
        });
    }

    /**
     * Downloads an M3U playlist on the executor and pairs each #EXTINF line with the next line
     * that is neither blank nor a comment, taken as its stream URL. Channels go to a local list
     * and join allChannels only on the main thread; unlike most playlist loaders here, no
     * isChannelAllowed screen is applied.
     */
    private void loadPlutoTVChannels() {
        com.app.mlounge.utils.Logger.d("LiveTvFragment", "Loading Pluto TV channels from: https://livetv.example/plutotv_us.m3u8");
        executorService.execute(() -> {
            try {
                URL url = new URL("https://livetv.example/plutotv_us.m3u8");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Pluto TV HTTP Response: " + responseCode);

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP Error: " + responseCode);
                }

                // InputStreamReader without a charset uses the platform default, UTF-8 on Android,
                // to decode channel names.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String currentExtInf = null;
                List<LiveTvChannel> channels = new ArrayList<>();

                // Given "#EXTINF:-1,News", "#EXTGRP:Info", "news.m3u8", the middle line is skipped
                // as a comment and the URL still pairs with News. A URL line with no pending
                // #EXTINF is ignored, and an #EXTINF followed by another #EXTINF is replaced by
                // the later one.
                while ((line = reader.readLine()) != null) {
                    // Trimmed first so leading spaces cannot hide the #EXTINF: prefix or the # of
                    // a comment line.
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        currentExtInf = line;
                    } else if (!line.isEmpty() && !line.startsWith("#") && currentExtInf != null) {
                        LiveTvChannel channel = parsePlutoTVChannel(currentExtInf, line);
                        if (channel != null) {
                            channels.add(channel);
                        }
                        // Cleared after every pairing, even when parsing failed, so one #EXTINF
                        // never produces two channels.
                        currentExtInf = null;
                    }
                }
                reader.close();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Parsed " + channels.size() + " Pluto TV channels");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        // Nothing is added when parsing yields no channel, and the source's own
                        // "No … channels available" error is shown.
                        if (!channels.isEmpty()) {
                            allChannels.addAll(channels);
                            java.util.Collections.sort(allChannels, new java.util.Comparator<LiveTvChannel>() {
                                @Override
                                public int compare(LiveTvChannel c1, LiveTvChannel c2) {
                                    return c1.getChannelName().compareToIgnoreCase(c2.getChannelName());
                                }
                            });
                            List<LiveTvChannel> filteredChannels = getFilteredChannels();
                            liveTvAdapter.updateChannels(filteredChannels);
                            if (filteredChannels.isEmpty()) {
                                showEmpty(true);
                            } else {
                                showContent(true);
                            }
                        } else {
                            showError("No Pluto TV channels available");
                        }
                    });
                }

            } catch (Exception e) {
                com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error loading Pluto TV channels", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        showError("Error: " + e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Reads the logo from the tvg-logo attribute and the name from the text after the last comma.
     * For #EXTINF:-1 tvg-logo="logo.png",Daily News, the value starts 10 characters after the
     * attribute's index, the length of tvg-logo=" with its quote, giving logo.png and the name
     * Daily News. A name containing a comma keeps only its last part; no comma or an empty name
     * returns null.
     */
    private LiveTvChannel parsePlutoTVChannel(String extInf, String url) {
        try {
            String logoUrl = null;

            // Extract logo URL from tvg-logo attribute
            int logoStart = extInf.indexOf("tvg-logo=\"");
            if (logoStart != -1) {
                logoStart += 10;
                int logoEnd = extInf.indexOf("\"", logoStart);
                if (logoEnd != -1) {
                    logoUrl = extInf.substring(logoStart, logoEnd);
                }
            }

            // Extract channel name from the end after the last comma
            String channelName = null;
            int lastComma = extInf.lastIndexOf(",");
            if (lastComma != -1) {
                channelName = extInf.substring(lastComma + 1).trim();
            }

            if (channelName == null || channelName.isEmpty()) {
                return null;
            }

            LiveTvChannel channel = new LiveTvChannel();
            channel.setChannelName(channelName);
            channel.setLogoUrl(logoUrl);
            channel.setStreamUrl(url);
            channel.setProvider("Pluto TV");

            return channel;
        } catch (Exception e) {
            com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error parsing Pluto TV channel", e);
            return null;
        }
    }

    /**
     * Route for a ready stream URL with no headers: one URL, one empty agent, and the
     * default-player setting picks dialog, internal or external. The external route gets a null
     * agent, so no header array is sent.
     */
    private void playPlutoTVChannel(LiveTvChannel channel, String streamUrl) {
        String defaultPlayer = SettingsFragment.getDefaultPlayer(requireContext());
        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        urls.add(streamUrl);
        java.util.ArrayList<String> userAgents = new java.util.ArrayList<>();
        userAgents.add(""); // Empty UA for Pluto TV

        if ("always_ask".equals(defaultPlayer)) {
            showPlayerSelectionDialog(channel, urls, userAgents);
        } else if ("internal".equals(defaultPlayer)) {
            playWithInternalPlayer(channel, urls, userAgents);
        } else {
            playWithExternalPlayer(channel, streamUrl, null, defaultPlayer);
        }
    }

   /**
    * Same download-and-pair loop as loadPlutoTVChannels for another playlist, but each parsed
    * channel must also pass isChannelAllowed before it is collected.
    */
   private void loadXumoTVChannels() {
        com.app.mlounge.utils.Logger.d("LiveTvFragment", "Loading Xumo TV channels from: https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/xumo_playlist.m3u");
        executorService.execute(() -> {
            try {
                URL url = new URL("https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/xumo_playlist.m3u");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Xumo TV HTTP Response: " + responseCode);

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP Error: " + responseCode);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String currentExtInf = null;
                List<LiveTvChannel> channels = new ArrayList<>();

                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        currentExtInf = line;
                    } else if (!line.isEmpty() && !line.startsWith("#") && currentExtInf != null) {
                        LiveTvChannel channel = parseXumoTVChannel(currentExtInf, line);
                        if (channel != null && isChannelAllowed(channel)) {
                            channels.add(channel);
                        }
                        currentExtInf = null;
                    }
                }
                reader.close();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Parsed " + channels.size() + " Xumo TV channels");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        if (!channels.isEmpty()) {
                            allChannels.addAll(channels);
                            java.util.Collections.sort(allChannels, new java.util.Comparator<LiveTvChannel>() {
                                @Override
                                public int compare(LiveTvChannel c1, LiveTvChannel c2) {
                                    return c1.getChannelName().compareToIgnoreCase(c2.getChannelName());
                                }
                            });
                            List<LiveTvChannel> filteredChannels = getFilteredChannels();
                            liveTvAdapter.updateChannels(filteredChannels);
                            if (filteredChannels.isEmpty()) {
                                showEmpty(true);
                            } else {
                                showContent(true);
                            }
                        } else {
                            showError("No Xumo TV channels available");
                        }
                    });
                }

            } catch (Exception e) {
                com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error loading Xumo TV channels", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        showError("Error: " + e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Same tvg-logo and last-comma parsing as parsePlutoTVChannel; only the provider label
     * differs, and playWithExternalPlayerWithHeaders has no branch for it, so external playback
     * stores no links URL for these channels.
     */
    private LiveTvChannel parseXumoTVChannel(String extInf, String url) {
        try {
            String logoUrl = null;

            int logoStart = extInf.indexOf("tvg-logo=\"");
            if (logoStart != -1) {
                logoStart += 10;
                int logoEnd = extInf.indexOf("\"", logoStart);
                if (logoEnd != -1) {
                    logoUrl = extInf.substring(logoStart, logoEnd);
                }
            }

            String channelName = null;
            int lastComma = extInf.lastIndexOf(",");
            if (lastComma != -1) {
                channelName = extInf.substring(lastComma + 1).trim();
            }

            if (channelName == null || channelName.isEmpty()) {
                return null;
            }

            LiveTvChannel channel = new LiveTvChannel();
            channel.setChannelName(channelName);
            channel.setLogoUrl(logoUrl);
            channel.setStreamUrl(url);
            channel.setProvider("Xumo TV");

            return channel;
        } catch (Exception e) {
            com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error parsing Xumo TV channel", e);
            return null;
        }
    }

    /**
     * Same routing as playPlutoTVChannel; the single "" entry gives the dialog and internal routes
     * an index 0 to read.
     */
    private void playXumoTVChannel(LiveTvChannel channel, String streamUrl) {
        String defaultPlayer = SettingsFragment.getDefaultPlayer(requireContext());
        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        urls.add(streamUrl);
        java.util.ArrayList<String> userAgents = new java.util.ArrayList<>();
        userAgents.add("");

        if ("always_ask".equals(defaultPlayer)) {
            showPlayerSelectionDialog(channel, urls, userAgents);
        } else if ("internal".equals(defaultPlayer)) {
            playWithInternalPlayer(channel, urls, userAgents);
        } else {
            playWithExternalPlayer(channel, streamUrl, null, defaultPlayer);
        }
    }

    /**
     * Same pairing loop as loadXumoTVChannels for this playlist. isChannelAllowed runs on the
     * executor while parsing; it only reads the channel passed in, so it touches no shared state
     * off the main thread.
     */
    private void loadTubiTVChannels() {
        com.app.mlounge.utils.Logger.d("LiveTvFragment", "Loading Tubi TV channels from: https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/tubi_playlist.m3u");
        executorService.execute(() -> {
            try {
                URL url = new URL("https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/tubi_playlist.m3u");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Tubi TV HTTP Response: " + responseCode);

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP Error: " + responseCode);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String currentExtInf = null;
                List<LiveTvChannel> channels = new ArrayList<>();

                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        currentExtInf = line;
                    } else if (!line.isEmpty() && !line.startsWith("#") && currentExtInf != null) {
                        LiveTvChannel channel = parseTubiTVChannel(currentExtInf, line);
                        if (channel != null && isChannelAllowed(channel)) {
                            channels.add(channel);
                        }
                        currentExtInf = null;
                    }
                }
                reader.close();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Parsed " + channels.size() + " Tubi TV channels");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        if (!channels.isEmpty()) {
                            allChannels.addAll(channels);
                            java.util.Collections.sort(allChannels, new java.util.Comparator<LiveTvChannel>() {
                                @Override
                                public int compare(LiveTvChannel c1, LiveTvChannel c2) {
                                    return c1.getChannelName().compareToIgnoreCase(c2.getChannelName());
                                }
                            });
                            List<LiveTvChannel> filteredChannels = getFilteredChannels();
                            liveTvAdapter.updateChannels(filteredChannels);
                            if (filteredChannels.isEmpty()) {
                                showEmpty(true);
                            } else {
                                showContent(true);
                            }
                        } else {
                            showError("No Tubi TV channels available");
                        }
                    });
                }

            } catch (Exception e) {
                com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error loading Tubi TV channels", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        showError("Error: " + e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Same attribute and last-comma rules as parsePlutoTVChannel; a tvg-logo=" without a closing
     * quote leaves the logo null instead of failing.
     */
    private LiveTvChannel parseTubiTVChannel(String extInf, String url) {
        try {
            String logoUrl = null;

            int logoStart = extInf.indexOf("tvg-logo=\"");
            if (logoStart != -1) {
                logoStart += 10;
                int logoEnd = extInf.indexOf("\"", logoStart);
                if (logoEnd != -1) {
                    logoUrl = extInf.substring(logoStart, logoEnd);
                }
            }

            String channelName = null;
            int lastComma = extInf.lastIndexOf(",");
            if (lastComma != -1) {
                channelName = extInf.substring(lastComma + 1).trim();
            }

            if (channelName == null || channelName.isEmpty()) {
                return null;
            }

            LiveTvChannel channel = new LiveTvChannel();
            channel.setChannelName(channelName);
            channel.setLogoUrl(logoUrl);
            channel.setStreamUrl(url);
            channel.setProvider("Tubi TV");

            return channel;
        } catch (Exception e) {
            com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error parsing Tubi TV channel", e);
            return null;
        }
    }

    /**
     * Same routing as playPlutoTVChannel; an external player receives the URL and the channel name
     * as its title extra, and nothing else.
     */
    private void playTubiTVChannel(LiveTvChannel channel, String streamUrl) {
        String defaultPlayer = SettingsFragment.getDefaultPlayer(requireContext());
        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        urls.add(streamUrl);
        java.util.ArrayList<String> userAgents = new java.util.ArrayList<>();
        userAgents.add("");

        if ("always_ask".equals(defaultPlayer)) {
            showPlayerSelectionDialog(channel, urls, userAgents);
        } else if ("internal".equals(defaultPlayer)) {
            playWithInternalPlayer(channel, urls, userAgents);
        } else {
            playWithExternalPlayer(channel, streamUrl, null, defaultPlayer);
        }
    }

    /**
     * Same loop as loadXumoTVChannels for this playlist; a status other than 200 is shown in the
     * error panel as "Error: HTTP Error: " followed by the code.
     */
    private void loadYuppTVChannels() {
        com.app.mlounge.utils.Logger.d("LiveTvFragment", "Loading Yupp TV channels from: https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/Yupptv.m3u");
        executorService.execute(() -> {
            try {
                URL url = new URL("https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/Yupptv.m3u");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Yupp TV HTTP Response: " + responseCode);

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP Error: " + responseCode);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String currentExtInf = null;
                List<LiveTvChannel> channels = new ArrayList<>();

                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        currentExtInf = line;
                    } else if (!line.isEmpty() && !line.startsWith("#") && currentExtInf != null) {
                        LiveTvChannel channel = parseYuppTVChannel(currentExtInf, line);
                        if (channel != null && isChannelAllowed(channel)) {
                            channels.add(channel);
                        }
                        currentExtInf = null;
                    }
                }
                reader.close();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Parsed " + channels.size() + " Yupp TV channels");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        if (!channels.isEmpty()) {
                            allChannels.addAll(channels);
                            java.util.Collections.sort(allChannels, new java.util.Comparator<LiveTvChannel>() {
                                @Override
                                public int compare(LiveTvChannel c1, LiveTvChannel c2) {
                                    return c1.getChannelName().compareToIgnoreCase(c2.getChannelName());
                                }
                            });
                            List<LiveTvChannel> filteredChannels = getFilteredChannels();
                            liveTvAdapter.updateChannels(filteredChannels);
                            if (filteredChannels.isEmpty()) {
                                showEmpty(true);
                            } else {
                                showContent(true);
                            }
                        } else {
                            showError("No Yupp TV channels available");
                        }
                    });
                }

            } catch (Exception e) {
                com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error loading Yupp TV channels", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        showError("Error: " + e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Same rules as the other playlist parsers; an #EXTINF without any comma gives no name, the
     * channel is dropped, and its URL line is still consumed by the loop.
     */
    private LiveTvChannel parseYuppTVChannel(String extInf, String url) {
        try {
            String logoUrl = null;

            int logoStart = extInf.indexOf("tvg-logo=\"");
            if (logoStart != -1) {
                logoStart += 10;
                int logoEnd = extInf.indexOf("\"", logoStart);
                if (logoEnd != -1) {
                    logoUrl = extInf.substring(logoStart, logoEnd);
                }
            }

            String channelName = null;
            int lastComma = extInf.lastIndexOf(",");
            if (lastComma != -1) {
                channelName = extInf.substring(lastComma + 1).trim();
            }

            if (channelName == null || channelName.isEmpty()) {
                return null;
            }

            LiveTvChannel channel = new LiveTvChannel();
            channel.setChannelName(channelName);
            channel.setLogoUrl(logoUrl);
            channel.setStreamUrl(url);
            channel.setProvider("Yupp TV");

            return channel;
        } catch (Exception e) {
            com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error parsing Yupp TV channel", e);
            return null;
        }
    }

    /**
     * Routes like playPlutoTVChannel; because this provider label is not one of the three checked
     * in playWithExternalPlayerWithHeaders, external playback records a null links URL in history.
     */
    private void playYuppTVChannel(LiveTvChannel channel, String streamUrl) {
        String defaultPlayer = SettingsFragment.getDefaultPlayer(requireContext());
        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        urls.add(streamUrl);
        java.util.ArrayList<String> userAgents = new java.util.ArrayList<>();
        userAgents.add("");

        if ("always_ask".equals(defaultPlayer)) {
            showPlayerSelectionDialog(channel, urls, userAgents);
        } else if ("internal".equals(defaultPlayer)) {
            playWithInternalPlayer(channel, urls, userAgents);
        } else {
            playWithExternalPlayer(channel, streamUrl, null, defaultPlayer);
        }
    }

    /**
     * Same loop as loadXumoTVChannels for this playlist. The try block covers URL building,
     * connecting, reading and parsing, so a malformed URL, a timeout or a read error all end in
     * the error panel with the exception message.
     */
    private void loadUSLocalTVChannels() {
        com.app.mlounge.utils.Logger.d("LiveTvFragment", "Loading US Local TV channels from: https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/US_LOCAL.m3u");
        executorService.execute(() -> {
            try {
                URL url = new URL("https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/US_LOCAL.m3u");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "US Local TV HTTP Response: " + responseCode);

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP Error: " + responseCode);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String currentExtInf = null;
                List<LiveTvChannel> channels = new ArrayList<>();

                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        currentExtInf = line;
                    } else if (!line.isEmpty() && !line.startsWith("#") && currentExtInf != null) {
                        LiveTvChannel channel = parseUSLocalTVChannel(currentExtInf, line);
                        if (channel != null && isChannelAllowed(channel)) {
                            channels.add(channel);
                        }
                        currentExtInf = null;
                    }
                }
                reader.close();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Parsed " + channels.size() + " US Local TV channels");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        if (!channels.isEmpty()) {
                            allChannels.addAll(channels);
                            java.util.Collections.sort(allChannels, new java.util.Comparator<LiveTvChannel>() {
                                @Override
                                public int compare(LiveTvChannel c1, LiveTvChannel c2) {
                                    return c1.getChannelName().compareToIgnoreCase(c2.getChannelName());
                                }
                            });
                            List<LiveTvChannel> filteredChannels = getFilteredChannels();
                            liveTvAdapter.updateChannels(filteredChannels);
                            if (filteredChannels.isEmpty()) {
                                showEmpty(true);
                            } else {
                                showContent(true);
                            }
                        } else {
                            showError("No US Local TV channels available");
                        }
                    });
                }

            } catch (Exception e) {
                com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error loading US Local TV channels", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        showError("Error: " + e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Same rules as parsePlutoTVChannel; spaces after the last comma are trimmed, so a name made
     * only of spaces counts as empty and returns null.
     */
    private LiveTvChannel parseUSLocalTVChannel(String extInf, String url) {
        try {
            String logoUrl = null;

            int logoStart = extInf.indexOf("tvg-logo=\"");
            if (logoStart != -1) {
                logoStart += 10;
                int logoEnd = extInf.indexOf("\"", logoStart);
                if (logoEnd != -1) {
                    logoUrl = extInf.substring(logoStart, logoEnd);
                }
            }

            String channelName = null;
            int lastComma = extInf.lastIndexOf(",");
            if (lastComma != -1) {
                channelName = extInf.substring(lastComma + 1).trim();
            }

            if (channelName == null || channelName.isEmpty()) {
                return null;
            }

            LiveTvChannel channel = new LiveTvChannel();
            channel.setChannelName(channelName);
            channel.setLogoUrl(logoUrl);
            channel.setStreamUrl(url);
            channel.setProvider("US Local TV");

            return channel;
        } catch (Exception e) {
            com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error parsing US Local TV channel", e);
            return null;
        }
    }

    /**
     * Same routing as playPlutoTVChannel, with the default-player setting reread on every click.
     */
    private void playUSLocalTVChannel(LiveTvChannel channel, String streamUrl) {
        String defaultPlayer = SettingsFragment.getDefaultPlayer(requireContext());
        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        urls.add(streamUrl);
        java.util.ArrayList<String> userAgents = new java.util.ArrayList<>();
        userAgents.add("");

        if ("always_ask".equals(defaultPlayer)) {
            showPlayerSelectionDialog(channel, urls, userAgents);
        } else if ("internal".equals(defaultPlayer)) {
            playWithInternalPlayer(channel, urls, userAgents);
        } else {
            playWithExternalPlayer(channel, streamUrl, null, defaultPlayer);
        }
    }

    /**
     * Same loop as loadXumoTVChannels for this playlist; a playlist whose entries are all screened
     * out adds nothing and shows the source's own no-channels error.
     */
    private void loadStirrTVChannels() {
        com.app.mlounge.utils.Logger.d("LiveTvFragment", "Loading Stirr TV channels from: https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/Stirr-All.m3u");
        executorService.execute(() -> {
            try {
                URL url = new URL("https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/Stirr-All.m3u");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Stirr TV HTTP Response: " + responseCode);

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP Error: " + responseCode);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String currentExtInf = null;
                List<LiveTvChannel> channels = new ArrayList<>();

                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        currentExtInf = line;
                    } else if (!line.isEmpty() && !line.startsWith("#") && currentExtInf != null) {
                        LiveTvChannel channel = parseStirrTVChannel(currentExtInf, line);
                        if (channel != null && isChannelAllowed(channel)) {
                            channels.add(channel);
                        }
                        currentExtInf = null;
                    }
                }
                reader.close();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Parsed " + channels.size() + " Stirr TV channels");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        if (!channels.isEmpty()) {
                            allChannels.addAll(channels);
                            java.util.Collections.sort(allChannels, new java.util.Comparator<LiveTvChannel>() {
                                @Override
                                public int compare(LiveTvChannel c1, LiveTvChannel c2) {
                                    return c1.getChannelName().compareToIgnoreCase(c2.getChannelName());
                                }
                            });
                            List<LiveTvChannel> filteredChannels = getFilteredChannels();
                            liveTvAdapter.updateChannels(filteredChannels);
                            if (filteredChannels.isEmpty()) {
                                showEmpty(true);
                            } else {
                                showContent(true);
                            }
                        } else {
                            showError("No Stirr TV channels available");
                        }
                    });
                }

            } catch (Exception e) {
                com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error loading Stirr TV channels", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        showError("Error: " + e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Same rules as parsePlutoTVChannel; when tvg-logo appears more than once, indexOf picks the
     * first occurrence.
     */
    private LiveTvChannel parseStirrTVChannel(String extInf, String url) {
        try {
            String logoUrl = null;

            int logoStart = extInf.indexOf("tvg-logo=\"");
            if (logoStart != -1) {
                logoStart += 10;
                int logoEnd = extInf.indexOf("\"", logoStart);
                if (logoEnd != -1) {
                    logoUrl = extInf.substring(logoStart, logoEnd);
                }
            }

            String channelName = null;
            int lastComma = extInf.lastIndexOf(",");
            if (lastComma != -1) {
                channelName = extInf.substring(lastComma + 1).trim();
            }

            if (channelName == null || channelName.isEmpty()) {
                return null;
            }

            LiveTvChannel channel = new LiveTvChannel();
            channel.setChannelName(channelName);
            channel.setLogoUrl(logoUrl);
            channel.setStreamUrl(url);
            channel.setProvider("Stirr TV");

            return channel;
        } catch (Exception e) {
            com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error parsing Stirr TV channel", e);
            return null;
        }
    }

    /**
     * Same routing as playPlutoTVChannel; the stream URL is checked as non-empty by the click
     * listeners before this runs.
     */
    private void playStirrTVChannel(LiveTvChannel channel, String streamUrl) {
        String defaultPlayer = SettingsFragment.getDefaultPlayer(requireContext());
        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        urls.add(streamUrl);
        java.util.ArrayList<String> userAgents = new java.util.ArrayList<>();
        userAgents.add("");

        if ("always_ask".equals(defaultPlayer)) {
            showPlayerSelectionDialog(channel, urls, userAgents);
        } else if ("internal".equals(defaultPlayer)) {
            playWithInternalPlayer(channel, urls, userAgents);
        } else {
            playWithExternalPlayer(channel, streamUrl, null, defaultPlayer);
        }
    }

    /**
     * Same loop as loadXumoTVChannels for this playlist. Tasks queue on the single executor, so
     * switching sources quickly runs their downloads one after another rather than in parallel.
     */
    private void loadSamsungTVPlusChannels() {
        com.app.mlounge.utils.Logger.d("LiveTvFragment", "Loading Samsung TV+ channels from: https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/SamsungTVPlus-All.m3u");
        executorService.execute(() -> {
            try {
                URL url = new URL("https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/SamsungTVPlus-All.m3u");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Samsung TV+ HTTP Response: " + responseCode);

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP Error: " + responseCode);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String currentExtInf = null;
                List<LiveTvChannel> channels = new ArrayList<>();

                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        currentExtInf = line;
                    } else if (!line.isEmpty() && !line.startsWith("#") && currentExtInf != null) {
                        LiveTvChannel channel = parseSamsungTVPlusChannel(currentExtInf, line);
                        if (channel != null && isChannelAllowed(channel)) {
                            channels.add(channel);
                        }
                        currentExtInf = null;
                    }
                }
                reader.close();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Parsed " + channels.size() + " Samsung TV+ channels");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        if (!channels.isEmpty()) {
                            allChannels.addAll(channels);
                            java.util.Collections.sort(allChannels, new java.util.Comparator<LiveTvChannel>() {
                                @Override
                                public int compare(LiveTvChannel c1, LiveTvChannel c2) {
                                    return c1.getChannelName().compareToIgnoreCase(c2.getChannelName());
                                }
                            });
                            List<LiveTvChannel> filteredChannels = getFilteredChannels();
                            liveTvAdapter.updateChannels(filteredChannels);
                            if (filteredChannels.isEmpty()) {
                                showEmpty(true);
                            } else {
                                showContent(true);
                            }
                        } else {
                            showError("No Samsung TV+ channels available");
                        }
                    });
                }

            } catch (Exception e) {
                com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error loading Samsung TV+ channels", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        showError("Error: " + e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Same rules as parsePlutoTVChannel; any exception while parsing is logged and returns null,
     * so one malformed entry drops only that channel.
     */
    private LiveTvChannel parseSamsungTVPlusChannel(String extInf, String url) {
        try {
            String logoUrl = null;

            int logoStart = extInf.indexOf("tvg-logo=\"");
            if (logoStart != -1) {
                logoStart += 10;
                int logoEnd = extInf.indexOf("\"", logoStart);
                if (logoEnd != -1) {
                    logoUrl = extInf.substring(logoStart, logoEnd);
                }
            }

            String channelName = null;
            int lastComma = extInf.lastIndexOf(",");
            if (lastComma != -1) {
                channelName = extInf.substring(lastComma + 1).trim();
            }

            if (channelName == null || channelName.isEmpty()) {
                return null;
            }

            LiveTvChannel channel = new LiveTvChannel();
            channel.setChannelName(channelName);
            channel.setLogoUrl(logoUrl);
            channel.setStreamUrl(url);
            channel.setProvider("Samsung TV+");

            return channel;
        } catch (Exception e) {
            com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error parsing Samsung TV+ channel", e);
            return null;
        }
    }

    /**
     * Same routing as playPlutoTVChannel; with "always_ask" the dialog reuses the same one-URL
     * lists for either choice.
     */
    private void playSamsungTVPlusChannel(LiveTvChannel channel, String streamUrl) {
        String defaultPlayer = SettingsFragment.getDefaultPlayer(requireContext());
        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        urls.add(streamUrl);
        java.util.ArrayList<String> userAgents = new java.util.ArrayList<>();
        userAgents.add("");

        if ("always_ask".equals(defaultPlayer)) {
            showPlayerSelectionDialog(channel, urls, userAgents);
        } else if ("internal".equals(defaultPlayer)) {
            playWithInternalPlayer(channel, urls, userAgents);
        } else {
            playWithExternalPlayer(channel, streamUrl, null, defaultPlayer);
        }
    }

    /**
     * Same loop as loadXumoTVChannels for this playlist; when getActivity() is null by the time
     * parsing ends, runOnUiThread is skipped and the parsed channels are discarded.
     */
    private void loadRokuTVChannels() {
        com.app.mlounge.utils.Logger.d("LiveTvFragment", "Loading Roku TV channels from: https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/Roku-All.m3u");
        executorService.execute(() -> {
            try {
                URL url = new URL("https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/Roku-All.m3u");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Roku TV HTTP Response: " + responseCode);

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP Error: " + responseCode);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String currentExtInf = null;
                List<LiveTvChannel> channels = new ArrayList<>();

                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        currentExtInf = line;
                    } else if (!line.isEmpty() && !line.startsWith("#") && currentExtInf != null) {
                        LiveTvChannel channel = parseRokuTVChannel(currentExtInf, line);
                        if (channel != null && isChannelAllowed(channel)) {
                            channels.add(channel);
                        }
                        currentExtInf = null;
                    }
                }
                reader.close();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Parsed " + channels.size() + " Roku TV channels");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        if (!channels.isEmpty()) {
                            allChannels.addAll(channels);
                            java.util.Collections.sort(allChannels, new java.util.Comparator<LiveTvChannel>() {
                                @Override
                                public int compare(LiveTvChannel c1, LiveTvChannel c2) {
                                    return c1.getChannelName().compareToIgnoreCase(c2.getChannelName());
                                }
                            });
                            List<LiveTvChannel> filteredChannels = getFilteredChannels();
                            liveTvAdapter.updateChannels(filteredChannels);
                            if (filteredChannels.isEmpty()) {
                                showEmpty(true);
                            } else {
                                showContent(true);
                            }
                        } else {
                            showError("No Roku TV channels available");
                        }
                    });
                }

            } catch (Exception e) {
                com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error loading Roku TV channels", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        showError("Error: " + e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Same rules as parsePlutoTVChannel; the URL line is stored as given, without any check that
     * it is a well-formed address.
     */
    private LiveTvChannel parseRokuTVChannel(String extInf, String url) {
        try {
            String logoUrl = null;

            int logoStart = extInf.indexOf("tvg-logo=\"");
            if (logoStart != -1) {
                logoStart += 10;
                int logoEnd = extInf.indexOf("\"", logoStart);
                if (logoEnd != -1) {
                    logoUrl = extInf.substring(logoStart, logoEnd);
                }
            }

            String channelName = null;
            int lastComma = extInf.lastIndexOf(",");
            if (lastComma != -1) {
                channelName = extInf.substring(lastComma + 1).trim();
            }

            if (channelName == null || channelName.isEmpty()) {
                return null;
            }

            LiveTvChannel channel = new LiveTvChannel();
            channel.setChannelName(channelName);
            channel.setLogoUrl(logoUrl);
            channel.setStreamUrl(url);
            channel.setProvider("Roku TV");

            return channel;
        } catch (Exception e) {
            com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error parsing Roku TV channel", e);
            return null;
        }
    }

    /**
     * Same routing as playPlutoTVChannel; an external package name in the setting is used as-is
     * unless it starts with com.mxtech.
     */
    private void playRokuTVChannel(LiveTvChannel channel, String streamUrl) {
        String defaultPlayer = SettingsFragment.getDefaultPlayer(requireContext());
        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        urls.add(streamUrl);
        java.util.ArrayList<String> userAgents = new java.util.ArrayList<>();
        userAgents.add("");

        if ("always_ask".equals(defaultPlayer)) {
            showPlayerSelectionDialog(channel, urls, userAgents);
        } else if ("internal".equals(defaultPlayer)) {
            playWithInternalPlayer(channel, urls, userAgents);
        } else {
            playWithExternalPlayer(channel, streamUrl, null, defaultPlayer);
        }
    }

    /**
     * Same loop as loadXumoTVChannels for this playlist; results are appended to allChannels,
     * which loadChannels emptied before this task was queued.
     */
    private void loadLGTVChannels() {
        com.app.mlounge.utils.Logger.d("LiveTvFragment", "Loading LG TV channels from: https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/LGTV.m3u");
        executorService.execute(() -> {
            try {
                URL url = new URL("https://playlists.example/IPTV-Scraper-Zilla/refs/heads/main/LGTV.m3u");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "LG TV HTTP Response: " + responseCode);

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP Error: " + responseCode);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String currentExtInf = null;
                List<LiveTvChannel> channels = new ArrayList<>();

                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        currentExtInf = line;
                    } else if (!line.isEmpty() && !line.startsWith("#") && currentExtInf != null) {
                        LiveTvChannel channel = parseLGTVChannel(currentExtInf, line);
                        if (channel != null && isChannelAllowed(channel)) {
                            channels.add(channel);
                        }
                        currentExtInf = null;
                    }
                }
                reader.close();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Parsed " + channels.size() + " LG TV channels");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        if (!channels.isEmpty()) {
                            allChannels.addAll(channels);
                            java.util.Collections.sort(allChannels, new java.util.Comparator<LiveTvChannel>() {
                                @Override
                                public int compare(LiveTvChannel c1, LiveTvChannel c2) {
                                    return c1.getChannelName().compareToIgnoreCase(c2.getChannelName());
                                }
                            });
                            List<LiveTvChannel> filteredChannels = getFilteredChannels();
                            liveTvAdapter.updateChannels(filteredChannels);
                            if (filteredChannels.isEmpty()) {
                                showEmpty(true);
                            } else {
                                showContent(true);
                            }
                        } else {
                            showError("No LG TV channels available");
                        }
                    });
                }

            } catch (Exception e) {
                com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error loading LG TV channels", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        showError("Error: " + e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Same rules as parsePlutoTVChannel; the logo may be null, which the adapter receives as the
     * channel's logo URL.
     */
    private LiveTvChannel parseLGTVChannel(String extInf, String url) {
        try {
            String logoUrl = null;

            int logoStart = extInf.indexOf("tvg-logo=\"");
            if (logoStart != -1) {
                logoStart += 10;
                int logoEnd = extInf.indexOf("\"", logoStart);
                if (logoEnd != -1) {
                    logoUrl = extInf.substring(logoStart, logoEnd);
                }
            }

            String channelName = null;
            int lastComma = extInf.lastIndexOf(",");
            if (lastComma != -1) {
                channelName = extInf.substring(lastComma + 1).trim();
            }

            if (channelName == null || channelName.isEmpty()) {
                return null;
            }

            LiveTvChannel channel = new LiveTvChannel();
            channel.setChannelName(channelName);
            channel.setLogoUrl(logoUrl);
            channel.setStreamUrl(url);
            channel.setProvider("LG TV");

            return channel;
        } catch (Exception e) {
            com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error parsing LG TV channel", e);
            return null;
        }
    }

    /**
     * Same routing as playPlutoTVChannel; the internal route gets a one-entry fallback list
     * holding the same URL.
     */
    private void playLGTVChannel(LiveTvChannel channel, String streamUrl) {
        String defaultPlayer = SettingsFragment.getDefaultPlayer(requireContext());
        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        urls.add(streamUrl);
        java.util.ArrayList<String> userAgents = new java.util.ArrayList<>();
        userAgents.add("");

        if ("always_ask".equals(defaultPlayer)) {
            showPlayerSelectionDialog(channel, urls, userAgents);
        } else if ("internal".equals(defaultPlayer)) {
            playWithInternalPlayer(channel, urls, userAgents);
        } else {
            playWithExternalPlayer(channel, streamUrl, null, defaultPlayer);
        }
    }

    /**
     * Same pairing loop as the other playlist loaders for the iptv-org index, without the
     * isChannelAllowed screen; parseIPTVOrgChannel drops logos from one image host.
     */
    private void loadIPTVOrgChannels() {
        com.app.mlounge.utils.Logger.d("LiveTvFragment", "Loading IPTV Org channels from: https://iptv-org.github.io/iptv/index.m3u");
        executorService.execute(() -> {
            try {
                URL url = new URL("https://iptv-org.github.io/iptv/index.m3u");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                int responseCode = conn.getResponseCode();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "IPTV Org HTTP Response: " + responseCode);

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP Error: " + responseCode);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                String currentExtInf = null;
                List<LiveTvChannel> channels = new ArrayList<>();

                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        currentExtInf = line;
                    } else if (!line.isEmpty() && !line.startsWith("#") && currentExtInf != null) {
                        LiveTvChannel channel = parseIPTVOrgChannel(currentExtInf, line);
                        if (channel != null) {
                            channels.add(channel);
                        }
                        currentExtInf = null;
                    }
                }
                reader.close();
                com.app.mlounge.utils.Logger.d("LiveTvFragment", "Parsed " + channels.size() + " IPTV Org channels");

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        if (!channels.isEmpty()) {
                            allChannels.addAll(channels);
                            java.util.Collections.sort(allChannels, new java.util.Comparator<LiveTvChannel>() {
                                @Override
                                public int compare(LiveTvChannel c1, LiveTvChannel c2) {
                                    return c1.getChannelName().compareToIgnoreCase(c2.getChannelName());
                                }
                            });
                            List<LiveTvChannel> filteredChannels = getFilteredChannels();
                            liveTvAdapter.updateChannels(filteredChannels);
                            if (filteredChannels.isEmpty()) {
                                showEmpty(true);
                            } else {
                                showContent(true);
                            }
                        } else {
                            showError("No IPTV Org channels available");
                        }
                    });
                }

            } catch (Exception e) {
                com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error loading IPTV Org channels", e);
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        showLoading(false);
                        showError("Error: " + e.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Differs from the other playlist parsers in one step: a logo whose URL contains the host name
     * tested below is set to null, so that channel appears without a logo.
     */
    private LiveTvChannel parseIPTVOrgChannel(String extInf, String url) {
        try {
            String logoUrl = null;

            int logoStart = extInf.indexOf("tvg-logo=\"");
            if (logoStart != -1) {
                logoStart += 10;
                int logoEnd = extInf.indexOf("\"", logoStart);
                if (logoEnd != -1) {
                    logoUrl = extInf.substring(logoStart, logoEnd);
                    // The test is a plain substring match anywhere in the logo URL, path and query
                    // included.
                    if (logoUrl.contains("imgur.com")) {
                        logoUrl = null;
                    }
                }
            }

            String channelName = null;
            int lastComma = extInf.lastIndexOf(",");
            if (lastComma != -1) {
                channelName = extInf.substring(lastComma + 1).trim();
            }

            if (channelName == null || channelName.isEmpty()) {
                return null;
            }

            LiveTvChannel channel = new LiveTvChannel();
            channel.setChannelName(channelName);
            channel.setLogoUrl(logoUrl);
            channel.setStreamUrl(url);
            channel.setProvider("IPTV Org");

            return channel;
        } catch (Exception e) {
            com.app.mlounge.utils.Logger.e("LiveTvFragment", "Error parsing IPTV Org channel", e);
            return null;
        }
    }

    /**
     * Same routing as playPlutoTVChannel; this provider is one of the three for which external
     * playback stores the stream URL in history when the channel has no links URL.
     */
    private void playIPTVOrgChannel(LiveTvChannel channel, String streamUrl) {
        String defaultPlayer = SettingsFragment.getDefaultPlayer(requireContext());
        java.util.ArrayList<String> urls = new java.util.ArrayList<>();
        urls.add(streamUrl);
        java.util.ArrayList<String> userAgents = new java.util.ArrayList<>();
        userAgents.add("");

        if ("always_ask".equals(defaultPlayer)) {
            showPlayerSelectionDialog(channel, urls, userAgents);
        } else if ("internal".equals(defaultPlayer)) {
            playWithInternalPlayer(channel, urls, userAgents);
        } else {
            playWithExternalPlayer(channel, streamUrl, null, defaultPlayer);
        }
    }

    /**
     * Inflates the filter and search actions. Key handling for them is set up in a task posted to
     * the grid, so it runs after this call returns and the toolbar has had a chance to create the
     * action views that findViewById looks up.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.live_tv_menu, menu);

        // Set up key handling for toolbar focus return
        liveTvGrid.post(() -> setupToolbarFocusHandling(menu));
        
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Lets D-pad Down on the filter or search action jump into the grid at its first visible item,
     * and wires the search field to filter as the user types. The action views are looked up in
     * the activity by the menu item ids; a view that is not found keeps its default key handling.
     */
    private void setupToolbarFocusHandling(Menu menu) {
        MenuItem filterItem = menu.findItem(R.id.action_filter);
        if (filterItem != null) {
             View view = requireActivity().findViewById(R.id.action_filter);
             if (view != null) {
                 view.setOnKeyListener((v, keyCode, event) -> {
                     if (event.getAction() == KeyEvent.ACTION_DOWN) {
                         if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                             // requestFocusFromTouch leaves touch mode before taking focus, so the
                             // selection set next is shown.
                             liveTvGrid.requestFocusFromTouch();
                             liveTvGrid.setSelection(liveTvGrid.getFirstVisiblePosition());
                             return true;
                         }
                     }
                     return false;
                 });
             }
        }
        
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        if (searchView != null) {
            searchView.setQueryHint("Search channels...");
            // Make search view full width
            searchView.setMaxWidth(Integer.MAX_VALUE);
            
            // Override key listener for search view
            View searchViewBar = requireActivity().findViewById(R.id.action_search);
            if (searchViewBar != null) {
                searchViewBar.setOnKeyListener((v, keyCode, event) -> {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // DPad Down -> Move to Grid
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            liveTvGrid.requestFocusFromTouch();
                            liveTvGrid.setSelection(liveTvGrid.getFirstVisiblePosition());
                            return true;
                        }
                    }
                    return false;
                });
            }

            // Submit and change both write currentSearchQuery and refilter allChannels without any
            // network call; change fires on every keystroke, so submit mostly adds clearing focus
            // from the field.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A blank submission is ignored but still reported as handled by returning
                    // true.
                    if (!query.trim().isEmpty()) {
                        performSearch(query.trim());
                        searchView.clearFocus();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Real-time search as user types
                    currentSearchQuery = newText.trim();
                    // Clearing the field gives an empty query, which getFilteredChannels treats as
                    // no search, bringing back the letter-filtered list.
                    applyFiltersAndSearch();
                    return true;
                }
            });
        }
    }

    /**
     * Only the filter action is handled here; every other id, the search item included, goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_filter) {
            showFilterDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the query as given; its one caller already passes a trimmed, non-empty string.
     */
    private void performSearch(String query) {
        currentSearchQuery = query;
        applyFiltersAndSearch();
    }

    /**
     * Applies the letter filter, then a case-insensitive substring search on the name. With filter
     * "B" and query "news", [Beach News, Blue Movies, Cartoon News] first narrows to the two B
     * channels, then to Beach News. With "ALL" and no query, allChannels itself is returned rather
     * than a new list.
     */
    private List<LiveTvChannel> getFilteredChannels() {
        List<LiveTvChannel> filtered = new ArrayList<>();
        List<LiveTvChannel> sourceList;
        
        // First apply letter filter
        if (currentFilter != null && !currentFilter.equals("ALL")) {
            sourceList = new ArrayList<>();
            for (LiveTvChannel channel : allChannels) {
                String firstLetter = channel.getFirstLetter();
                // Any filter starting with "#" selects channels whose getFirstLetter is "#"; other
                // values must equal it exactly.
                if (currentFilter.startsWith("#") && firstLetter.equals("#")) {
                    sourceList.add(channel);
                } else if (firstLetter.equals(currentFilter)) {
                    sourceList.add(channel);
                }
            }
        } else {
            sourceList = allChannels;
        }

        // Then apply search query
        if (currentSearchQuery.isEmpty()) {
            return sourceList;
        }

        // Both the query and each name are lowercased with the default locale before the contains
        // test.
        String queryLower = currentSearchQuery.toLowerCase();
        for (LiveTvChannel channel : sourceList) {
            if (channel.getChannelName().toLowerCase().contains(queryLower)) {
                filtered.add(channel);
            }
        }

        return filtered;
    }

    /**
     * Lists, in A–Z order, each letter that starts at least one channel of the current source, for
     * the filter dialog. The scan for a letter stops at its first match, so the cost is at most 26
     * passes over allChannels; "#" is never part of this list.
     */
    private List<String> getAvailableLetters() {
        List<String> letters = new ArrayList<>();
        
        // Add A-Z letters
        for (char c = 'A'; c <= 'Z'; c++) {
            String letter = String.valueOf(c);
            // Check if any channel starts with this letter
            for (LiveTvChannel channel : allChannels) {
                if (channel.getFirstLetter().equals(letter)) {
                    if (!letters.contains(letter)) {
                        letters.add(letter);
                    }
                    break;
                }
            }
        }
        
        return letters;
    }

    /**
     * Callback from LiveTvFilterDialogFragment. Both fields are set before loading, so on a source
     * change the new list arrives already filtered by the new letter and the search carries over.
     * With the same source only the grid is refiltered. Switching to another source with letter
     * "C" clears allChannels, loads the new source and shows only its C channels.
     */
    private void applyFilter(String sourceFilter, String letterFilter) {
        boolean sourceChanged = !currentSource.equals(sourceFilter);
        
        currentSource = sourceFilter;
        currentFilter = letterFilter;
        
        // Only reload if source changed
        if (sourceChanged) {
            loadChannels();
        } else {
            // If only letter filter changed, just apply it
            applyFiltersAndSearch();
        }
    }

    /**
     * Refilters allChannels in memory and shows the grid or the empty panel; it makes no network
     * call and never shows the error panel.
     */
    private void applyFiltersAndSearch() {
        List<LiveTvChannel> filtered = getFilteredChannels();
        liveTvAdapter.updateChannels(filtered);
        
        if (filtered.isEmpty()) {
            showEmpty(true);
        } else {
            showContent(true);
        }
    }

    /**
     * Gives the dialog the current source, the current letter and the letters present in
     * allChannels, and routes the user's choice into applyFilter; like the player chooser, it is
     * skipped once state is saved.
     */
    private void showFilterDialog() {
        if (!isAdded() || isStateSaved()) return;
        
        List<String> availableLetters = getAvailableLetters();
        LiveTvFilterDialogFragment filterDialog = LiveTvFilterDialogFragment.newInstance(
            currentSource, currentFilter, availableLetters);
        
        filterDialog.setFilterListener(this::applyFilter);
        filterDialog.show(getParentFragmentManager(), "live_tv_filter_dialog");
    }

    /**
     * Retry path: drops the letter filter and reloads the same source; the search query is kept,
     * so the reloaded list may still be narrowed.
     */
    private void resetAndReload() {
        currentFilter = "ALL";
        loadChannels();
    }

    /**
     * Showing hides the other three views. Hiding only removes the spinner and relies on the
     * caller to show the grid, the error or the empty panel next, as each loader callback does.
     */
    private void showLoading(boolean show) {
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            liveTvGrid.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the message and leaves the error panel as the only visible state; its retry button
     * leads to resetAndReload.
     */
    private void showError(String message) {
        errorText.setText(message);
        errorLayout.setVisibility(View.VISIBLE);
        liveTvGrid.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Every caller passes true, which shows the empty panel and hides the grid along with the
     * error and loading panels.
     */
    private void showEmpty(boolean show) {
        emptyLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        liveTvGrid.setVisibility(show ? View.GONE : View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Every caller passes true, which shows the grid and hides the three panels.
     */
    private void showContent(boolean show) {
        liveTvGrid.setVisibility(show ? View.VISIBLE : View.GONE);
        errorLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Filter out unwanted channels (adult content, names starting with '#')
     */
    private boolean isChannelAllowed(LiveTvChannel channel) {
        if (channel == null) {
            return false;
        }
        String name = channel.getChannelName();
        // Null, empty and whitespace-only names are rejected, so channels that pass always have a
        // usable name for sorting and searching.
        if (name == null || name.trim().isEmpty()) {
            return false;
        }

        String lowerName = name.toLowerCase();
        // A plain substring test, so "Movies 18+" and "Club18+" are both rejected; lowercasing
        // does not change these characters.
        if (lowerName.contains("18+")) {
            return false;
        }
        // Tested on the trimmed name, so "  #Promo" is rejected as well as "#Promo".
        if (name.trim().startsWith("#")) {
            return false;
        }
        return true;
    }

    /**
     * Stops the executor created in onCreateView; shutdown lets already queued tasks run to the
     * end but rejects any new ones.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (executorService != null && !executorService.isShutdown()) {
            // The isShutdown check avoids shutting down twice; onCreateView creates a fresh
            // executor when the view is rebuilt.
            executorService.shutdown();
        }
    }
}
