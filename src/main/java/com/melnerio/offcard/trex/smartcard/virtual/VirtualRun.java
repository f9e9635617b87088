/*
 * Replays a recorded terminal log as a virtual card. Connecting parses the file named by the
 * active terminal's InputFile setting into parallel lists of hex commands, hex responses and
 * timings. Each later reset or command is answered by looking up a matching recorded command. The
 * lookup keeps a cursor in current and a window of repeatable earlier entries starting at
 * fallback, so it works only after connectRaw and walks the log in order. Replies are ByteResponse
 * strings built from the recorded hex bytes with the recorded millisecond timing.
 */
package com.melnerio.offcard.trex.smartcard.virtual;

import com.melnerio.offcard.trex.core.data.ByteCommand;
import com.melnerio.offcard.trex.core.data.ByteResponse;
import com.melnerio.offcard.trex.core.data.Timing;
import com.melnerio.offcard.trex.core.data.VirtualSession;
import com.melnerio.offcard.xtrex.util.StringUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("HardcodedFileSeparator")
public class VirtualRun implements VirtualSession {

    /**
     * The three lists share one index per log entry: a reset entry or an APDU exchange adds one
     * element to each, with commands and responses stored as lowercase hex with no separators.
     */
    protected ArrayList<String> commands;
    protected ArrayList<String> responses;
    protected ArrayList<Timing> timings;
    /**
     * current is the index the next lookup tries first; fallback is the start of the window of
     * earlier entries that a lookup may repeat.
     */
    protected int fallback, current;

    /**
     * States of the connectRaw parser: OTHER looks for the start of an entry, RESET for the ATR
     * line, COMMAND gathers command bytes and RESPONSE gathers response bytes until the entry
     * ends; no shown transition enters PPS.
     */
    protected enum State {

        RESET, PPS, COMMAND, RESPONSE, OTHER
    }

    /**
     * Get offset of the command that matches the one given. Try the next one first, because most-likely that one will
     * be the one needed. If an earlier command since the last fallback position matches, repeat it. If no command
     * matches exactly, try to match a command with the same first 4 bytes.
     *
     * @param command in hex characters, command to match
     * @return index found in arrays or -1
     */
    protected int findMatching(String command) {
        // Everything but hex digits is stripped, so spaced input compares equal to the stored
        // form. The power-on-and-reset byte is mapped onto the plain reset byte, so cold and warm
        // resets both match recorded reset entries.
        command = command.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
        if (command.equals(StringUtil.toHexString(VirtualTerminalIf.VOP_POWER_ON_AND_RESET[0], 2))) {
            command = StringUtil.toHexString(VirtualTerminalIf.VOP_RESET[0], 2);
        }

        // min and split keep the starting fallback and current so that a failed search can restore
        // them.
        final int min = fallback, split = current;
        // fallback moves in step with current, so each step also tests one earlier window entry.
        // Example: fallback 1, current 3, and the command equals entry 1 but not entry 3. The
        // first step sees the match at fallback, sets current to 1, returns 1 and leaves current
        // at 2.
        while ((current < commands.size()) && !command.equals(commands.get(current))) {
            if ((fallback < split) && command.equals(commands.get(fallback))) {
                current = fallback;
                // repeat an earlier command
                return current++;
            }
            current++;
            fallback++;
        }
        // Found at or after the cursor: the window now starts where this search began, so the
        // entries skipped over stay repeatable.
        if (current < commands.size()) {
            fallback = split;
            return current++;
        }
        // try matching on the first 4 command bytes
        current = min;
        while ((current < commands.size()) && !command.equals(commands.get(current))) {
            if ((command.length() >= (4 * 2)) && (commands.get(current).length() >= (4 * 2))) {
                if (command.substring(0, 4 * 2).equals(commands.get(current).substring(0, 4 * 2))) {
                    fallback = current;
                    return current++;
                }
            }
            current++;
        }
        if (current < commands.size()) {
            fallback = current;
            return current++;
        }
        // On a miss the cursor and window are restored, so no log entries are consumed and the
        // caller gets -1.
        fallback = min;
        current = split;
        return -1;
    }

    @Override
    public ByteResponse connectRaw() throws IOException {
        // The lists and cursor are rebuilt on every connect, so a reconnect replays the log from
        // its start.
        commands = new ArrayList<>();
        responses = new ArrayList<>();
        timings = new ArrayList<>();
        fallback = 0;
        current = 0;
        // The file name is read from the config section of the terminal last stored by
        // VirtualTerminal as active; a missing entry is checked only when assertions are enabled.
        final String fileName = VirtualTerminal.getActiveInstance().getConfigSection().getValue("InputFile",
            (String) null);
        assert (fileName != null) : ("Missing 'InputFile' entry in TRX file: "
            + VirtualTerminal.getActiveInstance().getConfigSection());
        final File file = new File(fileName);
        LineNumberReader lnr = null;

        // parse the log file into lists of commands, responses and timings
        State mode = State.OTHER;
        String leftOver = null;
        try {
            lnr = new LineNumberReader(new FileReader(file));
            // lastAtr holds the latest recorded ATR so a reset entry without an ATR line can reuse
            // it; it starts from a fixed default for logs where no ATR has been seen yet.
            String line, lastAtr = "3b9f";
            while ((line = lnr.readLine()) != null) {
                line = line.trim();
                switch (mode) {
                    case RESET:
                        // match card ATR or empty end
                        if (line.startsWith("<") && line.contains("ATR") && line.matches("\\<[^ ]+ *ATR.*")) {
                            mode = State.OTHER;
                            String atr = line.substring(line.indexOf('[') + 1);
                            atr = atr.substring(0, atr.indexOf(']'));
                            atr = atr.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
                            lastAtr = atr;
                            responses.add(atr);
                        } else if (line.length() <= 0) {
                            mode = State.OTHER;
                            responses.add(lastAtr);
                        }
                        break;
                    case PPS:
                        throw new UnsupportedOperationException("Not supported yet.");
                    case COMMAND:
                        // detect start of the response
                        if (line.startsWith("<") && line.contains("RESP") && line.matches("\\<[^ ]+ *RESP.*")) {
                            mode = State.RESPONSE;
                        } else if (line.startsWith("SW12:")) {
                            mode = State.RESPONSE;
                        } else if (line.contains("SW12:") && line.startsWith("<")) {
                            mode = State.RESPONSE;
                        } else if (line.length() <= 0) {
                            mode = State.RESPONSE;
                            line = "SW12:EEEE";
                        } else {
                            // Only the text before the first double space is taken as command
                            // bytes; a line of hex bytes alone (the Le line of a case 2/4 APDU has
                            // no ASCII column) is taken whole. leftOver is non-null here because
                            // COMMAND is entered only through the APDU branch.
                            if (line.contains("  ")) {
                                leftOver += line.substring(0, line.indexOf("  "));
                            } else if (line.matches("[0-9A-Fa-f]{2}( [0-9A-Fa-f]{2})*")) {
                                leftOver += line;
                            }
                        }
                        // On entering RESPONSE the gathered command text is normalised and stored.
                        // The response text then starts with whatever follows the last colon on
                        // the marker line, cut at the first double space.
                        if (mode == State.RESPONSE) {
                            leftOver = leftOver.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
                            commands.add(leftOver);
                            leftOver = line.substring(line.lastIndexOf(':') + 1).trim();
                            if (leftOver.contains("  ")) {
                                leftOver = leftOver.substring(0, leftOver.indexOf("  "));
                            }
                        }
                        break;
                    case RESPONSE:
                        // match R-APDU end
                        if (line.startsWith("elapsed") || (line.length() <= 0)) {
                            mode = State.OTHER;
                            leftOver = leftOver.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
                            responses.add(leftOver);
                            leftOver = null;
                            final String tim = (line.length() <= 0) ? "1"
                                : line.substring(line.lastIndexOf(':') + 1).trim();
                            timings.add(new Timing(Integer.parseInt(tim), TimeUnit.MILLISECONDS, false));
                        } else {
                            if (line.contains("SW12:")) {
                                // Takes the 4 characters after the first colon; for example,
                                // 'SW12: 9000' appends '9000'.
                                leftOver += line.substring(line.indexOf(":") + 1).trim().substring(0, 4);
                            } else if (line.contains("  ")) {
                                leftOver += line.substring(0, line.indexOf("  "));
                            } else if (line.matches("[0-9A-Fa-f]{2}( [0-9A-Fa-f]{2})*")) {
                                leftOver += line;
                            }
                        }
                        break;
                    default:
                        // match reset command
                        if (line.startsWith("ATR") && line.contains(" time ")
                            && line.matches("ATR.*\\: *[0-9]+")) {
                            mode = State.RESET;
                            final String cmd = StringUtil.toHexString(VirtualTerminalIf.VOP_RESET[0], 2);
                            commands.add(cmd);
                            final String tim = line.substring(line.lastIndexOf(':') + 1).trim();
                            timings.add(new Timing(Integer.parseInt(tim), TimeUnit.MILLISECONDS, false));
                        } else if (line.contains("APDU:") && line.contains(">") && line.matches("[^ ]+\\> *APDU.*")) {
                            mode = State.COMMAND;
                            leftOver = line.substring(line.lastIndexOf(':') + 1).trim();
                            if (leftOver.matches(
                                "[0-9A-Fa-f][0-9A-Fa-f] [0-9A-Fa-f][0-9A-Fa-f] [0-9A-Fa-f][0-9A-Fa-f] .*")) {
                                leftOver = leftOver.substring(0, leftOver.indexOf("  "));
                            } else {
                                leftOver = "";
                            }
                        }
                }
            }
        } finally {
            // The reader is closed even when parsing throws.
            if (lnr != null) {
                lnr.close();
            }
            lnr = null;
        }
        // get the ATR
        return resetRaw();
    }

    /**
     * Drops the command and response lists, so any later lookup needs a new connectRaw first.
     */
    @Override
    public ByteResponse disconnectRaw() throws IOException {
        commands = responses = null;
        return null;
    }

    @Override
    public ByteResponse resetRaw() throws IOException {
        String cmd = StringUtil.toHexString(VirtualTerminalIf.VOP_RESET[0], 2);
        // Looks up the next recorded reset entry; with no match there is no ATR, and null is
        // returned.
        final int inx = findMatching(cmd);
        if (inx < 0) {
            return null;
        }
        // The stored ATR hex is split into spaced byte pairs after a leading 20 byte, which
        // VirtualTerminal.reset strips; for example, '3b02' becomes '0x:20 3b 02'.
        return new ByteResponse(timings.get(inx), "0x:20" + responses.get(inx).replaceAll("..", " $0"));
    }

    @Override
    public ByteResponse transmitRaw(ByteCommand command) throws IOException {
        String cmd = StringUtil.toHexString(command.toByteArray(), 2);
        cmd = cmd.replaceAll("[^0-9A-Fa-f]", "").toLowerCase();
        // A power-off byte is answered at once with only the 20 byte and a fresh Timing, without
        // consuming a log entry.
        if (cmd.equals(StringUtil.toHexString(VirtualTerminalIf.VOP_POWER_OFF[0], 2))) {
            return new ByteResponse(new Timing(), "0x:20");
        }
        final int inx = findMatching(cmd);
        if (inx < 0) {
            return null;
        }
        // A one-byte command (two hex digits) gets the leading 20 byte, as in resetRaw; longer
        // commands return only the recorded bytes, so '9000' becomes '0x: 90 00'.
        return new ByteResponse(timings.get(inx),
            ((cmd.length() <= (1 * 2)) ? "0x:20" : "0x:") + responses.get(inx).replaceAll("..", " $0"));
    }
}
