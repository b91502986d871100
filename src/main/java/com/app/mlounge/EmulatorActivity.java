/*
 * Runs a SNES ROM read from the path in the launching intent, with one emulated frame per 16 ms
 * tick on the main thread. The ROM is read on a background executor and handed back to the UI
 * thread, which loads it into SNESEmulator and starts the frame loop. Each tick copies the
 * emulator's frame buffer into the shared frame array under its lock and asks the GLSurfaceView to
 * render, and FrameRenderer copies that array into a texture on the GL thread. Touch and gamepad
 * handlers set and clear bits in one joypad word, which the emulator reads back through getInput.
 * The menu overlay pauses the loop, and save/load state, auto save on pause and auto load after
 * the ROM loads all go through one state file kept next to the ROM.
 */
package com.app.mlounge;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.app.mlounge.databinding.ActivityEmulatorBinding;
import com.app.mlounge.databinding.DialogEmulatorExitBinding;
import com.app.mlounge.databinding.DialogEmulatorResetBinding;
import com.app.mlounge.emulator.SNESEmulator;
import com.app.mlounge.utils.Logger;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Plays the ROM at rom_path on SNESEmulator: one frame every 16 ms drawn onto the GLSurfaceView,
 * on-screen and gamepad buttons in the joypad word, and a menu for save/load state, reset and exit.
 */
public class EmulatorActivity extends AppCompatActivity implements SNESEmulator.InputCallback {
    private static final String TAG = "EmulatorActivity";
    /**
     * Delay between the end of one tick and the start of the next, so the real frame period is
     * this plus the time runFrame takes.
     */
    private static final long FRAME_MS = 16;

    // The joypad word: low byte as read from $4218, high byte from $4219.
    static final int BUTTON_A = 0x0080, BUTTON_X = 0x0040, BUTTON_L = 0x0020, BUTTON_R = 0x0010;
    /**
     * Each button owns one bit, so any set of held buttons is the OR of their masks; B plus Start,
     * for example, is 0x8000 | 0x1000 = 0x9000.
     */
    static final int BUTTON_B = 0x8000, BUTTON_Y = 0x4000, BUTTON_SELECT = 0x2000, BUTTON_START = 0x1000;
    static final int BUTTON_UP = 0x0800, BUTTON_DOWN = 0x0400, BUTTON_LEFT = 0x0200, BUTTON_RIGHT = 0x0100;

    private ActivityEmulatorBinding binding;
    private SNESEmulator emulator;
    /**
     * Frame ticks, the deferred loop restart and the ROM-loaded callback all run on the main
     * thread, so loaded, running and the menu state are only touched from there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker, used only to read the ROM file off the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** The last frame, handed from the frame loop to the GL thread. */
    final int[] frame = new int[SNESEmulator.SCREEN_WIDTH * SNESEmulator.SCREEN_HEIGHT];
    /**
     * Bits of the BUTTON_* masks currently held, written by the touch and key handlers and
     * returned as-is by getInput.
     */
    private int input;
    /**
     * loaded becomes true once loadROM succeeds and never resets; running is the flag the frame
     * loop checks before each tick, so clearing it stops the loop after the current tick.
     */
    private boolean loaded, running;
    private boolean autoSave, vibration;
    private String aspectRatio;
    private File stateFile;
    private Vibrator vibrator;

    private final Runnable frameLoop = new Runnable() {
        @Override
        public void run() {
            // Returning here without reposting is what ends the loop; startLoop must post it again
            // to resume.
            if (!running) return;
            emulator.runFrame();
            int[] buffer = emulator.getFrameBuffer();
            if (buffer != null) {
                // The GL thread reads frame inside the same lock, so it never sees a half-copied
                // frame.
                synchronized (frame) {
                    System.arraycopy(buffer, 0, frame, 0, frame.length);
                }
                // The surface is in RENDERMODE_WHEN_DIRTY, so this request is the only thing that
                // makes a new frame appear.
                binding.emulatorSurface.requestRender();
            }
            handler.postDelayed(this, FRAME_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityEmulatorBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        String romPath = getIntent().getStringExtra("rom_path");
        String gameName = getIntent().getStringExtra("game_name");
        if (romPath == null) {
            Toast.makeText(this, "No ROM given", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The state file is the ROM path plus ".state", so each ROM has exactly one save slot
        // shared by the menu, auto save and auto load.
        stateFile = new File(romPath + ".state");
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        SharedPreferences prefs = SettingsFragment.prefs(this);
        autoSave = prefs.getBoolean(SettingsFragment.KEY_EMULATOR_AUTO_SAVE, true);
        boolean autoLoad = prefs.getBoolean(SettingsFragment.KEY_EMULATOR_AUTO_LOAD, false);
        vibration = prefs.getBoolean(SettingsFragment.KEY_EMULATOR_VIBRATION, true);
        aspectRatio = prefs.getString(SettingsFragment.KEY_EMULATOR_ASPECT_RATIO, "4:3");
        binding.controlsOverlay.setVisibility(prefs.getBoolean(SettingsFragment.KEY_SHOW_TOUCH_CONTROLS, true)
                ? View.VISIBLE : View.GONE);
        // Opacity is stored as a percentage; the default 70 gives an alpha of 0.7.
        binding.controlsOverlay.setAlpha(prefs.getInt(SettingsFragment.KEY_CONTROL_OPACITY, 70) / 100f);

        emulator = new SNESEmulator();
        emulator.setInputCallback(this);
        binding.emulatorSurface.setRenderer(new FrameRenderer());
        // Must follow setRenderer, since GLSurfaceView accepts the render mode only once a
        // renderer is set.
        binding.emulatorSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setupButtons();
        setupMenu();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back only toggles the menu, so leaving the game goes through the menu's exit
                // dialog.
                if (binding.menuOverlay.getVisibility() == View.VISIBLE) hideMenu(); else showMenu();
            }
        });

        binding.loadingOverlay.setVisibility(View.VISIBLE);
        binding.loadingText.setText("Loading " + (gameName != null ? gameName : "game") + "...");
        executor.execute(() -> {
            byte[] rom = null;
            try {
                // A failed read leaves rom null and is only logged here; the null reaches loadROM
                // below, whose false result shows the failure toast.
                rom = Files.readAllBytes(new File(romPath).toPath());
            } catch (Exception e) {
                Logger.e(TAG, "Cannot read ROM: " + e.getMessage(), e);
            }
            byte[] data = rom;
            runOnUiThread(() -> {
                // The activity may have been closed while the file was being read, so the result
                // is dropped then.
                if (isFinishing() || isDestroyed()) return;
                if (!emulator.loadROM(data)) {
                    Toast.makeText(this, "Failed to load ROM", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                loaded = true;
                binding.loadingOverlay.setVisibility(View.GONE);
                // The saved state is loaded before the first frame runs, so the game starts from
                // it rather than from power-on.
                if (autoLoad && stateFile.exists()) loadState();
                startLoop();
            });
        });
    }

    @Override
    public int getInput() {
        return input;
    }

    private void setupButtons() {
        bindButton(binding.btnA, BUTTON_A);
        bindButton(binding.btnB, BUTTON_B);
        bindButton(binding.btnX, BUTTON_X);
        bindButton(binding.btnY, BUTTON_Y);
        bindButton(binding.btnL, BUTTON_L);
        bindButton(binding.btnR, BUTTON_R);
        bindButton(binding.btnStart, BUTTON_START);
        bindButton(binding.btnSelect, BUTTON_SELECT);
        bindButton(binding.btnDpadUp, BUTTON_UP);
        bindButton(binding.btnDpadDown, BUTTON_DOWN);
        bindButton(binding.btnDpadLeft, BUTTON_LEFT);
        bindButton(binding.btnDpadRight, BUTTON_RIGHT);
        binding.btnMenu.setOnClickListener(v -> showMenu());
    }

    private void bindButton(View button, int mask) {
        // Returning true for every event keeps the button receiving the gesture, so its UP or
        // CANCEL always arrives and clears the bit.
        button.setOnTouchListener((v, event) -> {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                // Several buttons can be held at once; each touch only sets or clears its own bit.
                input |= mask;
                v.setPressed(true);
                if (vibration && vibrator != null) vibrator.vibrate(20);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                input &= ~mask;
                v.setPressed(false);
            }
            return true;
        });
    }

    /** Gamepad buttons by position: the bottom face button is the SNES B, the right one A. */
    private static int keyMask(int keyCode) {
        // Select is absent, so a gamepad Select never reaches the joypad word and onKeyDown uses
        // it for the menu; any unmapped key gives 0, which callers take as not handled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return BUTTON_B;
            case KeyEvent.KEYCODE_BUTTON_B: return BUTTON_A;
            case KeyEvent.KEYCODE_BUTTON_X: return BUTTON_Y;
            case KeyEvent.KEYCODE_BUTTON_Y: return BUTTON_X;
            case KeyEvent.KEYCODE_BUTTON_L1: return BUTTON_L;
            case KeyEvent.KEYCODE_BUTTON_R1: return BUTTON_R;
            case KeyEvent.KEYCODE_BUTTON_START: return BUTTON_START;
            case KeyEvent.KEYCODE_DPAD_UP: return BUTTON_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return BUTTON_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return BUTTON_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return BUTTON_RIGHT;
            default: return 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the menu shows, all keys go to the default handling so the D-pad and OK move focus
        // between the menu items.
        if (binding.menuOverlay.getVisibility() != View.VISIBLE) {
            // Select on a controller, or OK on a TV remote, opens the menu.
            if (keyCode == KeyEvent.KEYCODE_BUTTON_SELECT || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                showMenu();
                return true;
            }
            int mask = keyMask(keyCode);
            if (mask != 0) {
                input |= mask;
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int mask = keyMask(keyCode);
        // Only a key whose bit is still set is consumed, so other key-ups, such as those for menu
        // navigation, fall through to the default handling.
        if (mask != 0 && (input & mask) != 0) {
            input &= ~mask;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void setupMenu() {
        binding.menuResume.setOnClickListener(v -> hideMenu());
        binding.menuSaveState.setOnClickListener(v -> {
            saveState();
            hideMenu();
        });
        binding.menuLoadState.setOnClickListener(v -> {
            loadState();
            hideMenu();
        });
        binding.menuToggleControls.setOnClickListener(v -> {
            binding.controlsOverlay.setVisibility(binding.controlsOverlay.getVisibility() == View.VISIBLE
                    ? View.GONE : View.VISIBLE);
            hideMenu();
        });
        binding.menuReset.setOnClickListener(v -> {
            DialogEmulatorResetBinding reset = DialogEmulatorResetBinding.inflate(getLayoutInflater());
            AlertDialog dialog = new AlertDialog.Builder(this).setView(reset.getRoot()).create();
            reset.btnYes.setOnClickListener(b -> {
                // The reset runs while the menu is still open and the loop stopped; hideMenu then
                // restarts the loop.
                emulator.reset();
                dialog.dismiss();
                hideMenu();
            });
            reset.btnNo.setOnClickListener(b -> dialog.dismiss());
            dialog.show();
        });
        binding.menuExit.setOnClickListener(v -> {
            DialogEmulatorExitBinding exit = DialogEmulatorExitBinding.inflate(getLayoutInflater());
            AlertDialog dialog = new AlertDialog.Builder(this).setView(exit.getRoot()).create();
            exit.btnSaveExit.setOnClickListener(b -> {
                // The state is written before finish, and onPause skips auto save while finishing,
                // so only this button saves on exit.
                saveState();
                dialog.dismiss();
                finish();
            });
            exit.btnExit.setOnClickListener(b -> {
                dialog.dismiss();
                finish();
            });
            exit.btnCancel.setOnClickListener(b -> dialog.dismiss());
            dialog.show();
        });
    }

    private void showMenu() {
        running = false;
        binding.menuOverlay.setVisibility(View.VISIBLE);
        // Focus on Resume lets a gamepad or remote navigate the menu at once.
        binding.menuResume.requestFocus();
    }

    private void hideMenu() {
        binding.menuOverlay.setVisibility(View.GONE);
        startLoop();
    }

    private void startLoop() {
        // Does nothing before the ROM has loaded, while already running, or while the menu shows,
        // so onResume and hideMenu can both call it freely.
        if (!loaded || running || binding.menuOverlay.getVisibility() == View.VISIBLE) return;
        running = true;
        // Removing any pending tick first keeps at most one frame loop alive.
        handler.removeCallbacks(frameLoop);
        handler.post(frameLoop);
    }

    private void saveState() {
        // Not yet loaded gives a null state, which takes the same failure path as a failed write.
        byte[] state = loaded ? emulator.saveState() : null;
        try {
            if (state == null) throw new IllegalStateException("no state");
            // The write replaces any earlier state file in full.
            Files.write(stateFile.toPath(), state);
            Toast.makeText(this, "State saved", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.e(TAG, "Save state failed: " + e.getMessage(), e);
            Toast.makeText(this, "Failed to save state", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadState() {
        if (!stateFile.exists()) {
            Toast.makeText(this, "No saved state", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // A false result from loadState shows the failure toast just as an exception does.
            boolean ok = emulator.loadState(Files.readAllBytes(stateFile.toPath()));
            Toast.makeText(this, ok ? "State loaded" : "Failed to load state", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Logger.e(TAG, "Load state failed: " + e.getMessage(), e);
            Toast.makeText(this, "Failed to load state", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        binding.emulatorSurface.onResume();
        startLoop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loop stops with the activity, and onResume restarts it through startLoop unless the
        // menu is open.
        running = false;
        handler.removeCallbacks(frameLoop);
        binding.emulatorSurface.onPause();
        // Leaving the app (not the game) keeps the progress when auto save is on.
        if (autoSave && loaded && !isFinishing()) saveState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(frameLoop);
        // shutdownNow interrupts a ROM read that may still be running.
        executor.shutdownNow();
        // emulator is still null when onCreate finished early for lack of a ROM path.
        if (emulator != null) emulator.shutdown();
    }

    /** Draws the last frame as a texture, fitted to the chosen aspect ratio. */
    private class FrameRenderer implements GLSurfaceView.Renderer {
        /**
         * A 256 by 256 bitmap serves as the texture, and each frame is written into its top-left
         * corner.
         */
        private final Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        /**
         * Surface size in pixels, set in onSurfaceChanged and used to fit the picture in
         * onDrawFrame.
         */
        private int width, height;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            int[] texture = new int[1];
            gl.glGenTextures(1, texture, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
            // Nearest filtering keeps the pixels sharp when the small frame is scaled up.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            // The frame's 224 rows, flipped, since GL counts rows from the bottom.
            ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES,
                    new int[] {0, SNESEmulator.SCREEN_HEIGHT, SNESEmulator.SCREEN_WIDTH, -SNESEmulator.SCREEN_HEIGHT}, 0);
            gl.glEnable(GL10.GL_TEXTURE_2D);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            width = w;
            height = h;
            gl.glViewport(0, 0, w, h);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            synchronized (frame) {
                // Copies the frame under the lock shared with the frame loop.
                bitmap.setPixels(frame, 0, SNESEmulator.SCREEN_WIDTH, 0, 0,
                        SNESEmulator.SCREEN_WIDTH, SNESEmulator.SCREEN_HEIGHT);
            }
            // Uploads the whole bitmap again every time a frame is drawn.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            // Any other aspect setting gives 0, which fills the whole surface.
            float ratio = "8:7".equals(aspectRatio) ? 8f / 7f : "4:3".equals(aspectRatio) ? 4f / 3f : 0f;
            int w = width, h = height;
            // The picture is bound by height when the surface is wider than the ratio, else by
            // width: on 1920 by 1080 at 4:3, 1920 > 1440, so it is 1440 by 1080 with x offset 240;
            // on 1080 by 1920 it is 1080 by 810 with y offset 555.
            if (ratio > 0 && width > height * ratio) w = (int) (height * ratio);
            else if (ratio > 0) h = (int) (width / ratio);
            ((GL11Ext) gl).glDrawTexiOES((width - w) / 2, (height - h) / 2, 0, w, h);
        }
    }
}
