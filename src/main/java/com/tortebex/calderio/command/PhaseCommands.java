/*
 * Keeps a fixed table from each RKI phase constant to the one command byte that names it in a
 * frame. A static block fills the table when the class loads. getCommands hands out that same map,
 * not a copy, so any change a caller makes is seen by every later caller.
 */
package com.tortebex.calderio.command;

import java.util.EnumMap;
import java.util.Map;

/**
 * Command bytes of the RKI key server phases, sent in RkiConnector frames.
 */
public class PhaseCommands {

    public enum PhaseCommand {
        CMD_RKI_BIND_PHASE_ONE,
        CMD_RKI_BIND_PHASE_TWO,
        CMD_RKI_KEY_DOWNLOAD_PHASE_ONE,
        CMD_RKI_KEY_DOWNLOAD_PHASE_TWO,
        CMD_RKI_REBIND_PHASE_ONE,
        CMD_RKI_REBIND_PHASE_TWO,
        CMD_RKI_UNBIND_PHASE_ONE,
        CMD_RKI_UNBIND_PHASE_TWO
    }

    private static final Map<PhaseCommand, Byte> COMMANDS = new EnumMap<>(PhaseCommand.class);

    static {
        // high nibble: 1 bind, 2 key download, 3 rebind, 4 unbind; low nibble: the phase
        COMMANDS.put(PhaseCommand.CMD_RKI_BIND_PHASE_ONE, (byte) 0x11);
        COMMANDS.put(PhaseCommand.CMD_RKI_BIND_PHASE_TWO, (byte) 0x12);
        COMMANDS.put(PhaseCommand.CMD_RKI_KEY_DOWNLOAD_PHASE_ONE, (byte) 0x21);
        COMMANDS.put(PhaseCommand.CMD_RKI_KEY_DOWNLOAD_PHASE_TWO, (byte) 0x22);
        // Example: 0x31 is rebind (high nibble 3), phase one (low nibble 1).
        COMMANDS.put(PhaseCommand.CMD_RKI_REBIND_PHASE_ONE, (byte) 0x31);
        COMMANDS.put(PhaseCommand.CMD_RKI_REBIND_PHASE_TWO, (byte) 0x32);
        COMMANDS.put(PhaseCommand.CMD_RKI_UNBIND_PHASE_ONE, (byte) 0x41);
        COMMANDS.put(PhaseCommand.CMD_RKI_UNBIND_PHASE_TWO, (byte) 0x42);
    }

    public static Map<PhaseCommand, Byte> getCommands() {
        return COMMANDS;
    }
}
