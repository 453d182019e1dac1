/*
 * Builds a fixed table, when the class is first loaded, that maps a command's group-and-code
 * string to its handling flags: whether the command is encrypted and whether a response is
 * required. toHexCode derives each key from the group and code bytes in CommandInfo's table, and
 * callers in the package can use it to form a lookup key the same way. Callers read the table
 * through getCommands.
 */
package com.tortebex.calderio.util;

import com.pax.gl.utils.impl.Convert;

import app.command.CommandInfo;

import java.util.HashMap;

class CommandSpec {
    /**
     * Command id the entry was registered for; set once by the constructor.
     */
    private CommandInfo.CommandId cmd;
    private boolean encrypted;
    private boolean responseRequired;
    /**
     * Keyed by toHexCode. The constructor is private, so only the static block below creates
     * entries.
     */
    private static final HashMap<String, CommandSpec> COMMANDS = new HashMap<>();

    private CommandSpec(CommandInfo.CommandId id, boolean encrypted, boolean needResp) {
        this.cmd = id;
        this.encrypted = encrypted;
        this.responseRequired = needResp;
    }

    /**
     * Returns the shared map itself, so a change made through it is seen by every later lookup.
     */
    public static HashMap<String, CommandSpec> getCommands() {
        return COMMANDS;
    }

    /**
     * Both bytes are read from CommandInfo's entry for the id, so the id needs an entry there. The
     * pair is written as BCD digits, group first: group 0x12 and code 0x34 give "1234".
     */
    static String toHexCode(CommandInfo.CommandId id) {
        byte group = CommandInfo.getCommands().get(id).getGroup();
        byte code = CommandInfo.getCommands().get(id).getCode();
        return Convert.bcdToStr(new byte[]{group, code});
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isResponseRequired() {
        return responseRequired;
    }

    public CommandInfo.CommandId getCmd() {
        return cmd;
    }

    static {
        // Every key comes from toHexCode, so two ids with the same group and code would share one
        // key and the later put would replace the earlier entry. Parameter get and replace are the
        // only unencrypted commands in the table.
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_PARAM_GET_DATA), new CommandSpec(CommandInfo.CommandId.CMD_PARAM_GET_DATA, false, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_PARAM_REPLACE_DATA), new CommandSpec(CommandInfo.CommandId.CMD_PARAM_REPLACE_DATA, false, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_ENCRYPT_DATA), new CommandSpec(CommandInfo.CommandId.CMD_ENCRYPT_DATA, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_GET_PIN_BLOCK), new CommandSpec(CommandInfo.CommandId.CMD_GET_PIN_BLOCK, true, true));

        // Key writes: no response required
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_WRITE_KEY), new CommandSpec(CommandInfo.CommandId.CMD_WRITE_KEY, true, false));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_WRITE_TIK), new CommandSpec(CommandInfo.CommandId.CMD_WRITE_TIK, true, false));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_WRITE_ENCRYPTED_TIK), new CommandSpec(CommandInfo.CommandId.CMD_WRITE_ENCRYPTED_TIK, true, false));

        // RKI: response required
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_GET_BIND_STATUS), new CommandSpec(CommandInfo.CommandId.CMD_RKI_GET_BIND_STATUS, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_GET_BIND_CERT), new CommandSpec(CommandInfo.CommandId.CMD_RKI_GET_BIND_CERT, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_GET_BIND_AUTH_DATA), new CommandSpec(CommandInfo.CommandId.CMD_RKI_GET_BIND_AUTH_DATA, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_BIND_DEVICE), new CommandSpec(CommandInfo.CommandId.CMD_RKI_BIND_DEVICE, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_GET_DOWNLOAD_KEY_CERT), new CommandSpec(CommandInfo.CommandId.CMD_RKI_GET_DOWNLOAD_KEY_CERT, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_GET_DOWNLOAD_KEY_AUTH_DATA), new CommandSpec(CommandInfo.CommandId.CMD_RKI_GET_DOWNLOAD_KEY_AUTH_DATA, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_INJECT_KEY), new CommandSpec(CommandInfo.CommandId.CMD_RKI_INJECT_KEY, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_GET_REBIND_CERT), new CommandSpec(CommandInfo.CommandId.CMD_RKI_GET_REBIND_CERT, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_GET_REBIND_AUTH_DATA), new CommandSpec(CommandInfo.CommandId.CMD_RKI_GET_REBIND_AUTH_DATA, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_REBIND_DEVICE), new CommandSpec(CommandInfo.CommandId.CMD_RKI_REBIND_DEVICE, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_GET_UNBIND_CERT), new CommandSpec(CommandInfo.CommandId.CMD_RKI_GET_UNBIND_CERT, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_GET_UNBIND_AUTH_DATA), new CommandSpec(CommandInfo.CommandId.CMD_RKI_GET_UNBIND_AUTH_DATA, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_UNBIND_DEVICE), new CommandSpec(CommandInfo.CommandId.CMD_RKI_UNBIND_DEVICE, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_INJECT_OFFLINE_KEY), new CommandSpec(CommandInfo.CommandId.CMD_RKI_INJECT_OFFLINE_KEY, true, true));
        COMMANDS.put(toHexCode(CommandInfo.CommandId.CMD_RKI_GET_RKI_CERT), new CommandSpec(CommandInfo.CommandId.CMD_RKI_GET_RKI_CERT, true, true));
    }
}
