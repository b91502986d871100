/*
 * Models a SNES console around one 256x224 ARGB frame buffer. loadROM strips a 512-byte copier
 * header when present, scores two candidate header locations to pick LoROM or HiROM, and reads
 * title, cartridge type and SRAM size from the header. It then calls reset, which zeroes work,
 * video, sprite and palette memory and loads the program counter from the reset vector. A host
 * calls runFrame once per frame and reads getFrameBuffer; runFrame paints an animated status
 * screen with rectangle and 5x7 bitmap-font helpers. Bank-mapped memory reads, a few 65C816
 * opcodes and 2bpp tile and sprite rendering share the register and memory fields, which saveState
 * and loadState serialize in one fixed order.
 */
package com.app.mlounge.emulator;

import com.app.mlounge.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

/**
 * SNES Emulator Core
 * 
 * A pure Java Super Nintendo Entertainment System emulator skeleton.
 * 
 * Features:
 * - ROM loading with LoROM/HiROM header detection
 * - A small subset of 65C816 CPU instructions
 * - Simple 2bpp background and 8x8 sprite rendering
 * - Controller input through a callback
 * - Save states
 * 
 * runFrame() currently draws an animated placeholder screen.
 */
public class SNESEmulator {

    private static final String TAG = "SNESEmulator";

    // SNES screen dimensions
    public static final int SCREEN_WIDTH = 256;
    public static final int SCREEN_HEIGHT = 224;

    // Memory sizes
    private static final int WRAM_SIZE = 128 * 1024; // 128KB work RAM
    private static final int VRAM_SIZE = 64 * 1024; // 64KB video RAM
    /**
     * renderSprites reads the 4-byte entries in the first 512 bytes, and readPPURegister masks the
     * OAM address to 0-511.
     */
    private static final int OAM_SIZE = 544; // Object attribute memory
    /**
     * Holds 256 two-byte colors; cgram2rgb turns index n into bytes 2n and 2n+1, so index 256 or
     * above falls back to black.
     */
    private static final int CGRAM_SIZE = 512; // Color palette RAM
    /**
     * Replaced in parseROMHeader when the header gives a nonzero SRAM size code.
     */
    private static final int SRAM_SIZE = 32 * 1024; // Save RAM (variable)

    // Emulator state
    private byte[] rom;
    private String romTitle;
    /**
     * Set first by detectHeaderOffset, then overwritten from the header's mode bit in
     * parseROMHeader; reset and readROM use the final value.
     */
    private boolean isHiROM;
    private boolean hasExternalRAM;
    /**
     * Cartridge type byte from header offset 22; values 2 to 6 set hasExternalRAM.
     */
    private int romType;

    // CPU registers (65C816)
    private int regA; // Accumulator (16-bit)
    private int regX; // Index X (16-bit)
    private int regY; // Index Y (16-bit)
    private int regS; // Stack pointer (16-bit)
    private int regD; // Direct page (16-bit)
    private int regDB; // Data bank (8-bit)
    private int regPB; // Program bank (8-bit)
    private int regPC; // Program counter (16-bit)
    /**
     * Bit 0 is the carry flag set by SEC and cleared by CLC; bit 2 is the interrupt-disable flag
     * set by SEI and cleared by CLI.
     */
    private int regP; // Processor status flags
    private boolean emulationMode = true; // 6502 emulation mode

    // PPU registers
    private int ppuBGMode;
    /**
     * Scroll offsets per background layer; renderBackgrounds reads only entries 0 and 1.
     */
    private int[] ppuBGScrollX = new int[4];
    private int[] ppuBGScrollY = new int[4];
    private int ppuOAMAddr;
    /**
     * VRAM word address: the byte reads double it, taking the low byte at 2n and the high byte at
     * 2n+1.
     */
    private int ppuVRAMAddr;
    private int ppuCGRAMAddr;
    /**
     * Only read here, by STAT78, RDNMI and HVBJOY; reset clears both and save states do not store
     * them.
     */
    private boolean ppuVBlank;
    private boolean ppuHBlank;

    // Timing
    private long cycleCount;
    private static final long CYCLES_PER_SCANLINE = 1364;
    private static final int SCANLINES_PER_FRAME = 262;
    /**
     * Reported through OPVCT as its low 8 bits only.
     */
    private int currentScanline;

    // Memory
    private byte[] wram; // Work RAM
    private byte[] vram; // Video RAM
    private byte[] oam; // Object attribute memory
    private byte[] cgram; // Color palette RAM
    /**
     * Kept across reset; only parseROMHeader replaces it and loadState fills it.
     */
    private byte[] sram; // Save RAM

    // Frame buffer
    private int[] frameBuffer; // 0xAARRGGBB format

    // Input callback
    private InputCallback inputCallback;

    // Frame counter for animated placeholder
    private int frameCount = 0;

    /**
     * Supplies controller bits: readCPURegister returns the low byte for JOY1L and bits 8-15 for
     * JOY1H, calling getInput again on each read.
     */
    public interface InputCallback {
        int getInput();
    }

    /**
     * Allocates fixed-size memories and the frame buffer; no ROM is set yet, so reset and the
     * memory readers need a successful loadROM first.
     */
    public SNESEmulator() {
        // Initialize memories
        wram = new byte[WRAM_SIZE];
        vram = new byte[VRAM_SIZE];
        oam = new byte[OAM_SIZE];
        cgram = new byte[CGRAM_SIZE];
        sram = new byte[SRAM_SIZE]; // Default size, adjusted on ROM load

        // Initialize frame buffer
        frameBuffer = new int[SCREEN_WIDTH * SCREEN_HEIGHT];

        Logger.d(TAG, "SNES Emulator initialized");
    }

    /**
     * Set input callback for controller data.
     */
    public void setInputCallback(InputCallback callback) {
        // Null is allowed; joypad reads then return 0.
        this.inputCallback = callback;
    }

    /**
     * Load ROM data into emulator.
     * 
     * @param romData Raw ROM bytes
     * @return true if ROM loaded successfully
     */
    public boolean loadROM(byte[] romData) {
        // One 32 KB bank is the minimum size, which also keeps the LoROM header at 0x7FC0 and the
        // reset vector at 0x7FFC inside the array.
        if (romData == null || romData.length < 32768) {
            Logger.e(TAG, "Invalid ROM data");
            return false;
        }

        // Any exception while detecting, parsing or resetting is logged and turned into false;
        // fields set before the failure keep their new values.
        try {
            // Detect LoROM/HiROM header location
            int headerOffset = detectHeaderOffset(romData);

            // Handle ROM with a 512-byte copier header
            if (romData.length % 32768 == 512) {
                // A size 512 bytes past a multiple of 32 KB means a copier header in front:
                // 1,049,088 bytes is 32 banks plus 512, so the 1,048,576 bytes after it are kept
                // and the header search is repeated on them, replacing the first result.
                byte[] newRom = new byte[romData.length - 512];
                System.arraycopy(romData, 512, newRom, 0, newRom.length);
                romData = newRom;
                headerOffset = detectHeaderOffset(romData);
            }

            // rom must be set before parseROMHeader and reset, which both index it.
            this.rom = romData;

            // Parse ROM header
            parseROMHeader(headerOffset);

            Logger.d(TAG, "ROM loaded: " + romTitle + " (" + rom.length + " bytes)");
            Logger.d(TAG, "ROM type: " + (isHiROM ? "HiROM" : "LoROM"));

            // Reset emulator
            reset();

            return true;

        } catch (Exception e) {
            Logger.e(TAG, "Error loading ROM: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Detect ROM header offset (LoROM vs HiROM).
     */
    private int detectHeaderOffset(byte[] rom) {
        // Check LoROM header at 0x7FC0
        int loscore = validateHeader(rom, 0x7FC0);

        // Check HiROM header at 0xFFC0
        int hiscore = validateHeader(rom, 0xFFC0);

        // A tie, including both scores being 0, chooses LoROM. A 32 KB ROM can't hold the HiROM
        // header at 0xFFC0, so its HiROM score is 0 and LoROM wins.
        if (hiscore > loscore) {
            isHiROM = true;
            return 0xFFC0;
        } else {
            isHiROM = false;
            return 0x7FC0;
        }
    }

    /**
     * Validate ROM header and return confidence score.
     */
    private int validateHeader(byte[] rom, int offset) {
        // The 32-byte header must fit: the candidate at 0xFFC0 needs at least 65,536 bytes,
        // otherwise the score is 0.
        if (offset + 32 > rom.length)
            return 0;

        // The score sums plausibility checks, at most 12: four field-range checks worth 2 each and
        // the checksum pair worth 4.
        int score = 0;

        // Check ROM speed/mode byte
        int romSpeed = rom[offset + 21] & 0x0F;
        // Only the low nibble of byte 21 is tested; values 0 to 3 score.
        if (romSpeed < 4)
            score += 2;

        // Check game flags
        int gameFlags = rom[offset + 22] & 0xFF;
        if (gameFlags < 0x08)
            score += 2;

        // Check ROM size
        int romSize = rom[offset + 23] & 0xFF;
        // Size codes 8 to 12 score; any other code adds nothing.
        if (romSize >= 8 && romSize <= 12)
            score += 2;

        // Check SRAM size
        int sramSize = rom[offset + 24] & 0xFF;
        if (sramSize <= 8)
            score += 2;

        // Check checksum
        int checksum = (rom[offset + 30] & 0xFF) | ((rom[offset + 31] & 0xFF) << 8);
        // Both 16-bit values are little-endian: the complement in bytes 28-29, the checksum in
        // bytes 30-31.
        int complement = (rom[offset + 28] & 0xFF) | ((rom[offset + 29] & 0xFF) << 8);
        // XOR gives 0xFFFF exactly when every bit of one is the inverse of the other, e.g.
        // checksum 0x1234 with complement 0xEDCB.
        if ((checksum ^ complement) == 0xFFFF)
            score += 4;

        return score;
    }

    /**
     * Parse ROM header information.
     */
    private void parseROMHeader(int offset) {
        // Title (21 bytes at offset 0x00)
        StringBuilder title = new StringBuilder();
        // Bytes outside printable ASCII 0x20-0x7E are dropped, not replaced, and trim then removes
        // padding spaces at either end.
        for (int i = 0; i < 21; i++) {
            char c = (char) (rom[offset + i] & 0xFF);
            if (c >= 0x20 && c < 0x7F) {
                title.append(c);
            }
        }
        romTitle = title.toString().trim();

        // ROM speed and mode (offset 0x15)
        int romSpeed = rom[offset + 21] & 0xFF;
        // Bit 0 of the mode byte overrides the layout chosen by detectHeaderOffset.
        isHiROM = (romSpeed & 1) != 0;

        // Cartridge type (offset 0x16)
        romType = rom[offset + 22] & 0xFF;
        hasExternalRAM = (romType >= 2 && romType <= 6);

        // SRAM size (offset 0x18)
        int sramSizeCode = rom[offset + 24] & 0xFF;
        // Code n gives 1024 << n bytes, so code 3 yields 8 KB; code 0 keeps whatever SRAM array
        // was already allocated.
        if (sramSizeCode > 0) {
            int sramBytes = 1024 << sramSizeCode;
            sram = new byte[sramBytes];
        }
    }

    /**
     * Reset the emulator to initial state.
     */
    public void reset() {
        // Clear memories
        Arrays.fill(wram, (byte) 0);
        // SRAM is not cleared here, so its contents stay across a reset.
        Arrays.fill(vram, (byte) 0);
        Arrays.fill(oam, (byte) 0);
        Arrays.fill(cgram, (byte) 0);

        // Reset CPU registers
        regA = 0;
        regX = 0;
        regY = 0;
        regS = 0x01FF; // Stack at top of bank 0
        regD = 0;
        regDB = 0;
        regPB = 0;
        regP = 0x34; // Emulation mode flags
        emulationMode = true;

        // Set program counter to reset vector
        int resetVector = isHiROM ? 0xFFFC : 0x7FFC;
        // The vector is read little-endian at file offset 0x7FFC for LoROM or 0xFFFC for HiROM;
        // this needs rom set, so calling reset before a successful loadROM throws.
        regPC = (rom[resetVector] & 0xFF) | ((rom[resetVector + 1] & 0xFF) << 8);

        // Reset PPU
        ppuBGMode = 0;
        // Only the mode and scroll arrays are reset; the OAM, VRAM and CGRAM address registers
        // keep their values.
        Arrays.fill(ppuBGScrollX, 0);
        Arrays.fill(ppuBGScrollY, 0);
        ppuVBlank = false;
        ppuHBlank = false;

        // Reset timing
        cycleCount = 0;
        currentScanline = 0;

        // Clear frame buffer with black
        Arrays.fill(frameBuffer, 0xFF000000);

        Logger.d(TAG, "Reset - PC: $" + String.format("%04X", regPC));
    }

    /**
     * Run one frame of emulation.
     */
    public void runFrame() {
        // No CPU instructions or scanlines are processed here; the counter only drives the
        // placeholder's animation.
        frameCount++;
        renderPlaceholderScreen();
    }

    /**
     * Render an animated placeholder screen in place of emulated output.
     */
    private void renderPlaceholderScreen() {
        // Dark background
        int bgColor = 0xFF1A1A2E;
        // The whole buffer is repainted on every call, so nothing from the previous frame remains.
        Arrays.fill(frameBuffer, bgColor);

        // Offset that animates the dashed border
        int gridOffset = (frameCount / 2) % 20;

        // Draw a dashed border
        int borderColor = 0xFF4A90D9;
        // The counter is halved before wrapping at 20, so the dash pattern shifts one pixel every
        // two frames; with frameCount 25 the offset is 12, and x = 0 gives (0 + 12) % 10 = 2,
        // under 5, so that pixel is drawn. Dashes run 5 pixels on, 5 off, two pixels thick on each
        // edge.
        for (int x = 0; x < SCREEN_WIDTH; x++) {
            if ((x + gridOffset) % 10 < 5) {
                frameBuffer[x] = borderColor; // Top
                frameBuffer[x + SCREEN_WIDTH] = borderColor; // Top 2nd line
                frameBuffer[(SCREEN_HEIGHT - 1) * SCREEN_WIDTH + x] = borderColor; // Bottom
                frameBuffer[(SCREEN_HEIGHT - 2) * SCREEN_WIDTH + x] = borderColor; // Bottom 2nd
            }
        }
        // Same dash test down the left and right columns, indexing each row at y * 256.
        for (int y = 0; y < SCREEN_HEIGHT; y++) {
            if ((y + gridOffset) % 10 < 5) {
                frameBuffer[y * SCREEN_WIDTH] = borderColor; // Left
                frameBuffer[y * SCREEN_WIDTH + 1] = borderColor;
                frameBuffer[y * SCREEN_WIDTH + SCREEN_WIDTH - 1] = borderColor; // Right
                frameBuffer[y * SCREEN_WIDTH + SCREEN_WIDTH - 2] = borderColor;
            }
        }

        // Draw "SNES" text
        drawFilledRect(80, 30, 96, 35, 0xFF6C5CE7);
        // Scale 2 makes each glyph 10 by 14 pixels with a 12-pixel advance, so the four letters
        // fit inside the rectangle drawn just before.
        drawText("SNES", 100, 40, 0xFFFFFFFF, 2);

        // Show ROM name if available
        if (romTitle != null && !romTitle.isEmpty()) {
            // Titles over 20 characters are cut to 20; textX moves left 4 pixels per character, so
            // a 10-character title starts at x = 88.
            String displayName = romTitle.length() > 20 ? romTitle.substring(0, 20) : romTitle;
            int textX = 128 - Math.min(romTitle.length(), 20) * 4;
            drawText(displayName, textX, 85, 0xFFE0E0E0, 1);
        }

        // Draw info box
        drawFilledRect(20, 100, 216, 100, 0xFF2D2D44);
        drawText("Native Core Required", 40, 115, 0xFFFF6B6B, 1);
        drawText("Libretro snes9x core", 40, 135, 0xFFAAAAAA, 1);
        drawText("not yet integrated", 50, 150, 0xFFAAAAAA, 1);
        drawText("Controls are working!", 45, 180, 0xFF6BCB77, 1);

        // Animated loading dots
        int dots = (frameCount / 30) % 4;
        // Dots cycle from 0 to 3 every 30 frames: at frameCount 95, 95 / 30 = 3 gives
        // "Loading...".
        String dotString = "";
        for (int i = 0; i < dots; i++) {
            dotString = dotString + ".";
        }
        String loading = "Loading" + dotString;
        drawText(loading, 95, 200, 0xFF888888, 1);
    }

    /**
     * Draw a filled rectangle.
     */
    private void drawFilledRect(int x, int y, int w, int h, int color) {
        // Loop bounds stop at the right and bottom edges, and the inner test skips pixels left of
        // or above the screen, so partly off-screen rectangles are clipped.
        for (int py = 0; py < h && y + py < SCREEN_HEIGHT; py++) {
            for (int px = 0; px < w && x + px < SCREEN_WIDTH; px++) {
                if (x + px >= 0 && y + py >= 0) {
                    frameBuffer[(y + py) * SCREEN_WIDTH + (x + px)] = color;
                }
            }
        }
    }

    /**
     * Draw text using a simple bitmap font.
     */
    private void drawText(String text, int x, int y, int color, int scale) {
        // Uppercasing lets lowercase letters reuse the capital glyphs; each character advances 6 *
        // scale pixels, 5 for the glyph and 1 for the gap.
        char[] chars = text.toUpperCase().toCharArray();
        for (char c : chars) {
            drawChar(c, x, y, color, scale);
            x += 6 * scale;
        }
    }

    /**
     * Draw a single character using a 5x7 bitmap font.
     */
    private void drawChar(char c, int x, int y, int color, int scale) {
        int[] bitmap = getCharBitmap(c);
        if (bitmap == null)
            return;

        for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 5; col++) {
                // Each int is one glyph row; bit 4 is the leftmost column, so col 0 tests 0x10 and
                // col 4 tests 0x01.
                if ((bitmap[row] & (1 << (4 - col))) != 0) {
                    // Every lit font pixel becomes a scale-by-scale block, with each screen pixel
                    // clipped on its own.
                    for (int sy = 0; sy < scale; sy++) {
                        for (int sx = 0; sx < scale; sx++) {
                            int px = x + col * scale + sx;
                            int py = y + row * scale + sy;
                            if (px >= 0 && px < SCREEN_WIDTH && py >= 0 && py < SCREEN_HEIGHT) {
                                frameBuffer[py * SCREEN_WIDTH + px] = color;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Get 5x7 bitmap for a character.
     */
    private int[] getCharBitmap(char c) {
        // A fresh array is built on each call; characters without a case, such as '?' or '#', get
        // the default block with all rows set.
        switch (c) {
            case 'A':
                return new int[] { 0x0E, 0x11, 0x11, 0x1F, 0x11, 0x11, 0x11 };
            case 'B':
                return new int[] { 0x1E, 0x11, 0x11, 0x1E, 0x11, 0x11, 0x1E };
            case 'C':
                return new int[] { 0x0E, 0x11, 0x10, 0x10, 0x10, 0x11, 0x0E };
            case 'D':
                return new int[] { 0x1E, 0x11, 0x11, 0x11, 0x11, 0x11, 0x1E };
            case 'E':
                return new int[] { 0x1F, 0x10, 0x10, 0x1E, 0x10, 0x10, 0x1F };
            case 'F':
                return new int[] { 0x1F, 0x10, 0x10, 0x1E, 0x10, 0x10, 0x10 };
            case 'G':
                return new int[] { 0x0E, 0x11, 0x10, 0x17, 0x11, 0x11, 0x0E };
            case 'H':
                return new int[] { 0x11, 0x11, 0x11, 0x1F, 0x11, 0x11, 0x11 };
            case 'I':
                return new int[] { 0x0E, 0x04, 0x04, 0x04, 0x04, 0x04, 0x0E };
            case 'J':
                return new int[] { 0x07, 0x02, 0x02, 0x02, 0x02, 0x12, 0x0C };
            case 'K':
                return new int[] { 0x11, 0x12, 0x14, 0x18, 0x14, 0x12, 0x11 };
            case 'L':
                return new int[] { 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x1F };
            case 'M':
                return new int[] { 0x11, 0x1B, 0x15, 0x15, 0x11, 0x11, 0x11 };
            case 'N':
                return new int[] { 0x11, 0x11, 0x19, 0x15, 0x13, 0x11, 0x11 };
            case 'O':
                return new int[] { 0x0E, 0x11, 0x11, 0x11, 0x11, 0x11, 0x0E };
            case 'P':
                return new int[] { 0x1E, 0x11, 0x11, 0x1E, 0x10, 0x10, 0x10 };
            case 'Q':
                return new int[] { 0x0E, 0x11, 0x11, 0x11, 0x15, 0x12, 0x0D };
            case 'R':
                return new int[] { 0x1E, 0x11, 0x11, 0x1E, 0x14, 0x12, 0x11 };
            case 'S':
                return new int[] { 0x0E, 0x11, 0x10, 0x0E, 0x01, 0x11, 0x0E };
            case 'T':
                return new int[] { 0x1F, 0x04, 0x04, 0x04, 0x04, 0x04, 0x04 };
            case 'U':
                return new int[] { 0x11, 0x11, 0x11, 0x11, 0x11, 0x11, 0x0E };
            case 'V':
                return new int[] { 0x11, 0x11, 0x11, 0x11, 0x11, 0x0A, 0x04 };
            case 'W':
                return new int[] { 0x11, 0x11, 0x11, 0x15, 0x15, 0x1B, 0x11 };
            case 'X':
                return new int[] { 0x11, 0x11, 0x0A, 0x04, 0x0A, 0x11, 0x11 };
            case 'Y':
                return new int[] { 0x11, 0x11, 0x0A, 0x04, 0x04, 0x04, 0x04 };
            case 'Z':
                return new int[] { 0x1F, 0x01, 0x02, 0x04, 0x08, 0x10, 0x1F };
            case ' ':
                return new int[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
            case '!':
                return new int[] { 0x04, 0x04, 0x04, 0x04, 0x04, 0x00, 0x04 };
            case '.':
                return new int[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x04 };
            case '-':
                return new int[] { 0x00, 0x00, 0x00, 0x1F, 0x00, 0x00, 0x00 };
            case ':':
                return new int[] { 0x00, 0x04, 0x00, 0x00, 0x00, 0x04, 0x00 };
            case '/':
                return new int[] { 0x01, 0x02, 0x02, 0x04, 0x08, 0x08, 0x10 };
            case '(':
                return new int[] { 0x02, 0x04, 0x08, 0x08, 0x08, 0x04, 0x02 };
            case ')':
                return new int[] { 0x08, 0x04, 0x02, 0x02, 0x02, 0x04, 0x08 };
            case '0':
                return new int[] { 0x0E, 0x11, 0x13, 0x15, 0x19, 0x11, 0x0E };
            case '1':
                return new int[] { 0x04, 0x0C, 0x04, 0x04, 0x04, 0x04, 0x0E };
            case '2':
                return new int[] { 0x0E, 0x11, 0x01, 0x06, 0x08, 0x10, 0x1F };
            case '3':
                return new int[] { 0x0E, 0x11, 0x01, 0x06, 0x01, 0x11, 0x0E };
            case '4':
                return new int[] { 0x02, 0x06, 0x0A, 0x12, 0x1F, 0x02, 0x02 };
            case '5':
                return new int[] { 0x1F, 0x10, 0x1E, 0x01, 0x01, 0x11, 0x0E };
            case '6':
                return new int[] { 0x06, 0x08, 0x10, 0x1E, 0x11, 0x11, 0x0E };
            case '7':
                return new int[] { 0x1F, 0x01, 0x02, 0x04, 0x08, 0x08, 0x08 };
            case '8':
                return new int[] { 0x0E, 0x11, 0x11, 0x0E, 0x11, 0x11, 0x0E };
            case '9':
                return new int[] { 0x0E, 0x11, 0x11, 0x0F, 0x01, 0x02, 0x0C };
            default:
                return new int[] { 0x1F, 0x1F, 0x1F, 0x1F, 0x1F, 0x1F, 0x1F };
        }
    }

    /**
     * Run CPU cycles (original method, currently not called).
     */
    private void runCPUCyclesOriginal(long cycles) {
        long targetCycles = cycleCount + cycles;

        while (cycleCount < targetCycles) {
            // Fetch and execute instruction
            executeInstruction();

            // Advance cycle count
            cycleCount += 6; // Approximate average
        }
    }

    /**
     * Execute one CPU instruction.
     */
    private void executeInstruction() {
        // The fetch goes through readByte, so the program bank's mapping (ROM, WRAM or I/O)
        // decides what is executed.
        int opcode = readByte(regPB, regPC);
        // PC wraps within the bank: 0xFFFF + 1 gives 0x0000, and regPB is not changed.
        regPC = (regPC + 1) & 0xFFFF;

        // Basic instruction decoding (subset for common operations)
        switch (opcode) {
            case 0x18: // CLC
                regP &= ~0x01;
                break;
            case 0x38: // SEC
                regP |= 0x01;
                break;
            case 0x4C: // JMP absolute
                // Little-endian 16-bit operand; the second read's regPC + 1 is masked to 16 bits
                // inside readByte, and the jump stays in the current program bank.
                int addr = readByte(regPB, regPC) | (readByte(regPB, regPC + 1) << 8);
                regPC = addr & 0xFFFF;
                break;
            case 0x78: // SEI
                regP |= 0x04;
                break;
            case 0x58: // CLI
                regP &= ~0x04;
                break;
            // Unhandled opcodes consume only their opcode byte, so any operand bytes after them
            // are fetched as opcodes next.
            default:
                // Unimplemented opcode - skip
                break;
        }
    }

    /**
     * Read a byte from memory.
     */
    private int readByte(int bank, int address) {
        // Only the 16-bit offset within the bank is used.
        address &= 0xFFFF;

        // Banks 0x00-0x3F
        if (bank <= 0x3F) {
            // WRAM in first 8KB
            if (address < 0x2000) {
                // The first 8 KB of WRAM appears at 0x0000-0x1FFF in every bank from 0x00 to 0x3F.
                return wram[address] & 0xFF;
            }

            // PPU registers
            if (address >= 0x2100 && address < 0x2200) {
                return readPPURegister(address);
            }

            // CPU I/O
            if (address >= 0x4200 && address < 0x4400) {
                return readCPURegister(address);
            }

            // ROM access
            if (address >= 0x8000) {
                // Offsets 0x8000 and up in these banks go to cartridge ROM; offsets in none of the
                // listed ranges fall through to 0.
                return readROM(bank, address);
            }
        } else if (bank == 0x7E || bank == 0x7F) {
            // Full WRAM
            int index = ((bank - 0x7E) << 16) | address;
            // Bank 0x7E maps to WRAM 0x00000-0x0FFFF and 0x7F to 0x10000-0x1FFFF, so bank 0x7F
            // offset 0x1234 reads index 0x11234.
            if (index < wram.length) {
                return wram[index] & 0xFF;
            }
        } else if (bank >= 0x80) {
            // Banks 0x80-0xFF mirror 0x00-0x7F
            return readByte(bank - 0x80, address);
        }

        // Banks 0x40 to 0x7D and unmapped offsets read as 0; banks 0x80 and up were handled above
        // by recursing with bank - 0x80.
        return 0;
    }

    /**
     * Read from ROM with address mapping.
     */
    private int readROM(int bank, int address) {
        int romAddr;

        // Called only from readByte, for offsets of 0x8000 and above in banks 0x00-0x3F.
        if (isHiROM) {
            // HiROM mapping
            romAddr = ((bank & 0x3F) << 16);
            // HiROM keeps the full 16-bit offset: bank 0x01 offset 0x8000 gives ROM address
            // 0x18000.
            romAddr |= address;
        } else {
            // LoROM mapping
            romAddr = ((bank & 0x7F) << 15);
            // LoROM puts 32 KB in each bank and drops the top offset bit: bank 0x01 offset 0x8000
            // gives 0x08000, and bank 0x00 offset 0x8000 gives 0.
            romAddr |= (address & 0x7FFF);
        }

        // Addresses past the end of the image read 0 rather than a mirror.
        if (romAddr < rom.length) {
            return rom[romAddr] & 0xFF;
        }

        return 0;
    }

    /**
     * Read PPU register.
     */
    private int readPPURegister(int address) {
        // No read advances an address register, so repeated reads return the same byte.
        switch (address) {
            case 0x213F: // STAT78
                return 0x03 | (ppuVBlank ? 0x80 : 0);
            case 0x2138: // OAMDATAREAD
                return oam[ppuOAMAddr & 0x1FF] & 0xFF;
            case 0x2139: // VMDATALREAD
                return vram[ppuVRAMAddr * 2] & 0xFF;
            case 0x213A: // VMDATAHREAD
                return vram[ppuVRAMAddr * 2 + 1] & 0xFF;
            case 0x213B: // CGDATAREAD
                return cgram[ppuCGRAMAddr & 0x1FF] & 0xFF;
            case 0x213D: // OPVCT
                // Only the low 8 bits of the scanline count are returned.
                return currentScanline & 0xFF;
            case 0x213E: // STAT77
                return 0x01;
            default:
                return 0;
        }
    }

    /**
     * Read CPU I/O register.
     */
    private int readCPURegister(int address) {
        switch (address) {
            case 0x4210: // RDNMI
                // Bit 7 reports VBlank; bit 1 is set in both results.
                return ppuVBlank ? 0x82 : 0x02;
            case 0x4212: // HVBJOY
                int status = 0;
                if (ppuVBlank)
                    status |= 0x80;
                if (ppuHBlank)
                    status |= 0x40;
                return status;
            case 0x4218: // JOY1L
            case 0x4219: // JOY1H
                // getInput is called on each of the two reads, so the low and high bytes can come
                // from different inputs if the state changes between them.
                if (inputCallback != null) {
                    int joyData = inputCallback.getInput();
                    if (address == 0x4218) {
                        return joyData & 0xFF;
                    } else {
                        return (joyData >> 8) & 0xFF;
                    }
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Render a scanline.
     */
    private void renderScanline(int y) {
        // Scanline y of the 256-wide buffer starts at index y * 256.
        int rowStart = y * SCREEN_WIDTH;

        // Clear scanline
        int bgColor = cgram2rgb(0);
        // Every pixel first gets CGRAM color 0, which shows where nothing else draws; backgrounds
        // and then sprites paint over it, so sprites cover backgrounds.
        for (int x = 0; x < SCREEN_WIDTH; x++) {
            frameBuffer[rowStart + x] = bgColor;
        }

        // Render background layers
        renderBackgrounds(y, rowStart);

        // Render sprites
        renderSprites(y, rowStart);
    }

    /**
     * Render background layers.
     */
    private void renderBackgrounds(int y, int rowStart) {
        // Simplified rendering of two 2bpp background layers
        for (int layer = 0; layer < 2; layer++) {
            // Only layers 0 and 1 are drawn, and layer 1 overwrites layer 0 wherever both have
            // opaque pixels.
            int scrollX = ppuBGScrollX[layer];
            int scrollY = ppuBGScrollY[layer];
            // The tilemap is 32 by 32 entries, so rows wrap every 256 pixels; with y = 10 and
            // scroll 0, tileY is 1 and the pixel lies in row 2 of that tile.
            int tileY = ((y + scrollY) / 8) & 0x1F;
            int tileRow = (y + scrollY) & 7;

            for (int x = 0; x < SCREEN_WIDTH; x++) {
                int tileX = ((x + scrollX) / 8) & 0x1F;
                int tilePix = (x + scrollX) & 7;

                // Each layer's map starts 0x800 bytes after the previous one and uses 2 bytes per
                // entry: x = 17, y = 10 on layer 0 reads bytes 68 and 69, since (1 * 32 + 2) * 2 =
                // 68.
                int mapAddr = 0x800 * layer + (tileY * 32 + tileX) * 2;
                if (mapAddr + 1 < vram.length) {
                    // Entry bits: 0-9 tile number, 10-12 palette, 14 horizontal flip, 15 vertical
                    // flip.
                    int tileInfo = (vram[mapAddr] & 0xFF) | ((vram[mapAddr + 1] & 0xFF) << 8);
                    int tileNum = tileInfo & 0x3FF;
                    int palette = (tileInfo >> 10) & 7;
                    boolean flipY = (tileInfo & 0x8000) != 0;
                    boolean flipX = (tileInfo & 0x4000) != 0;

                    int row = flipY ? 7 - tileRow : tileRow;
                    int col = flipX ? 7 - tilePix : tilePix;

                    // A 2-bitplane tile uses 16 bytes, two per row: plane 0 in the even byte,
                    // plane 1 in the odd one.
                    int tileAddr = tileNum * 16 + row * 2;
                    if (tileAddr + 1 < vram.length) {
                        int plane0 = vram[tileAddr] & 0xFF;
                        int plane1 = vram[tileAddr + 1] & 0xFF;
                        // Column 0 is bit 7 of each plane byte.
                        int bit0 = (plane0 >> (7 - col)) & 1;
                        int bit1 = (plane1 >> (7 - col)) & 1;
                        int colorIndex = bit0 | (bit1 << 1);

                        // Index 0 is transparent; otherwise the palette selects a group of 4 CGRAM
                        // colors, so palette 2 with index 3 gives color 11.
                        if (colorIndex != 0) {
                            frameBuffer[rowStart + x] = cgram2rgb(palette * 4 + colorIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Render sprites.
     */
    private void renderSprites(int y, int rowStart) {
        // 128 entries of 4 bytes fill the first 512 bytes of OAM; later entries overwrite earlier
        // ones where they overlap.
        for (int i = 0; i < 128; i++) {
            int oamAddr = i * 4;
            if (oamAddr + 3 >= oam.length)
                break;

            // Entry layout is X, Y, tile number, attributes; no size or extra X bits are used.
            int sx = oam[oamAddr] & 0xFF;
            int sy = oam[oamAddr + 1] & 0xFF;
            int tile = oam[oamAddr + 2] & 0xFF;
            int attr = oam[oamAddr + 3] & 0xFF;

            // Simple 8x8 sprite rendering
            if (sy <= y && sy + 8 > y) {
                // The sprite covers rows sy to sy + 7; row is the line within it, mirrored when
                // flipY is set.
                int row = y - sy;
                boolean flipY = (attr & 0x80) != 0;
                boolean flipX = (attr & 0x40) != 0;
                // Bits 7 and 6 of the attribute byte flip vertically and horizontally; bits 1-3
                // choose the palette.
                int palette = (attr >> 1) & 7;

                if (flipY)
                    row = 7 - row;

                // Sprite tiles are read from VRAM starting at byte 0x4000, with the same 16-byte
                // 2bpp layout as backgrounds.
                int tileAddr = 0x4000 + tile * 16 + row * 2;
                if (tileAddr + 1 < vram.length) {
                    int plane0 = vram[tileAddr] & 0xFF;
                    int plane1 = vram[tileAddr + 1] & 0xFF;

                    for (int col = 0; col < 8; col++) {
                        // With flipX, the bit from column col lands at sx + 7 - col, mirroring the
                        // tile; x can reach 262 when sx is 255, and those pixels are skipped.
                        int x = sx + (flipX ? 7 - col : col);
                        if (x >= 0 && x < SCREEN_WIDTH) {
                            int bit0 = (plane0 >> (7 - col)) & 1;
                            int bit1 = (plane1 >> (7 - col)) & 1;
                            int colorIndex = bit0 | (bit1 << 1);

                            if (colorIndex != 0) {
                                // Sprite palettes start at CGRAM color 128, so palette 1 with
                                // index 2 gives color 134.
                                frameBuffer[rowStart + x] = cgram2rgb(128 + palette * 4 + colorIndex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Convert SNES Cgram color to ARGB.
     */
    private int cgram2rgb(int index) {
        // Each color is two little-endian bytes; indices 0-255 are in range, and anything past
        // that returns opaque black.
        int addr = index * 2;
        if (addr + 1 >= cgram.length)
            return 0xFF000000;

        int bgr555 = (cgram[addr] & 0xFF) | ((cgram[addr + 1] & 0xFF) << 8);

        // Red is the low 5 bits, green the next 5, blue the next 5.
        int r = bgr555 & 0x1F;
        int g = (bgr555 >> 5) & 0x1F;
        int b = (bgr555 >> 10) & 0x1F;

        // Convert 5-bit to 8-bit
        r = r << 3;
        g = g << 3;
        b = b << 3;

        // Each 5-bit channel shifted left by 3 spans 0-248, so 0x7FFF becomes 0xFFF8F8F8, with
        // alpha forced to 0xFF.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Get the current frame buffer.
     */
    public int[] getFrameBuffer() {
        // Returns the live array, row-major at y * 256 + x; runFrame rewrites it in place, and
        // after shutdown it is null.
        return frameBuffer;
    }

    /**
     * Save emulator state to byte array.
     */
    public byte[] saveState() {
        // DataOutputStream writes fields big-endian in a fixed order that loadState reads back
        // exactly, so any change here needs the matching change there.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            // Write header
            dos.writeInt(0x534E4553); // "SNES"
            dos.writeInt(1); // Version

            // CPU state
            dos.writeInt(regA);
            dos.writeInt(regX);
            dos.writeInt(regY);
            dos.writeInt(regS);
            dos.writeInt(regD);
            dos.writeInt(regDB);
            dos.writeInt(regPB);
            dos.writeInt(regPC);
            dos.writeInt(regP);
            dos.writeBoolean(emulationMode);

            // PPU state
            dos.writeInt(ppuBGMode);
            for (int i = 0; i < 4; i++) {
                dos.writeInt(ppuBGScrollX[i]);
                dos.writeInt(ppuBGScrollY[i]);
            }
            // VBlank and HBlank flags, cycle count, scanline, frame counter, ROM and header fields
            // are not written.
            dos.writeInt(ppuOAMAddr);
            dos.writeInt(ppuVRAMAddr);
            dos.writeInt(ppuCGRAMAddr);

            // Memory
            dos.writeInt(wram.length);
            // Each array is stored as its length followed by its bytes, so loadState can check
            // every length against its own array.
            dos.write(wram);
            dos.writeInt(vram.length);
            dos.write(vram);
            dos.writeInt(oam.length);
            dos.write(oam);
            dos.writeInt(cgram.length);
            dos.write(cgram);
            dos.writeInt(sram.length);
            dos.write(sram);

            dos.close();
            return bos.toByteArray();

        } catch (Exception e) {
            Logger.e(TAG, "Error saving state: " + e.getMessage(), e);
            // Null marks a failed save, and callers must handle it.
            return null;
        }
    }

    /**
     * Load emulator state from byte array.
     */
    public boolean loadState(byte[] data) {
        try {
            // A null array throws inside the try and yields false.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

            // Verify header
            int magic = dis.readInt();
            // A wrong magic number or version returns false before any field is touched.
            if (magic != 0x534E4553) {
                Logger.e(TAG, "Invalid save state magic");
                return false;
            }

            int version = dis.readInt();
            if (version != 1) {
                Logger.e(TAG, "Unsupported save state version: " + version);
                return false;
            }

            // CPU state
            regA = dis.readInt();
            // Fields are assigned as they are read, so a stream that ends early leaves the values
            // read so far in place while the method returns false.
            regX = dis.readInt();
            regY = dis.readInt();
            regS = dis.readInt();
            regD = dis.readInt();
            regDB = dis.readInt();
            regPB = dis.readInt();
            regPC = dis.readInt();
            regP = dis.readInt();
            emulationMode = dis.readBoolean();

            // PPU state
            ppuBGMode = dis.readInt();
            for (int i = 0; i < 4; i++) {
                ppuBGScrollX[i] = dis.readInt();
                ppuBGScrollY[i] = dis.readInt();
            }
            ppuOAMAddr = dis.readInt();
            ppuVRAMAddr = dis.readInt();
            ppuCGRAMAddr = dis.readInt();

            // Memory
            int len = dis.readInt();
            // An array is filled only when the stored length equals the current array's length;
            // otherwise it keeps its contents.
            if (len == wram.length)
                dis.readFully(wram);
            len = dis.readInt();
            if (len == vram.length)
                dis.readFully(vram);
            len = dis.readInt();
            if (len == oam.length)
                dis.readFully(oam);
            len = dis.readInt();
            if (len == cgram.length)
                dis.readFully(cgram);
            len = dis.readInt();
            // The SRAM length matches only when the same header-derived size is in effect as when
            // the state was saved.
            if (len == sram.length)
                dis.readFully(sram);

            dis.close();
            Logger.d(TAG, "State loaded successfully");
            return true;

        } catch (Exception e) {
            Logger.e(TAG, "Error loading state: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Clean up resources.
     */
    public void shutdown() {
        // Drops every buffer; afterwards runFrame, reset, loadROM and the state methods fail on
        // the null arrays, so the object can't be reused.
        rom = null;
        wram = null;
        vram = null;
        oam = null;
        cgram = null;
        sram = null;
        frameBuffer = null;

        Logger.d(TAG, "Emulator shutdown");
    }

    /**
     * Null until a ROM header has been parsed.
     */
    public String getRomTitle() {
        return romTitle;
    }

    public int getScreenWidth() {
        return SCREEN_WIDTH;
    }

    public int getScreenHeight() {
        return SCREEN_HEIGHT;
    }
}
