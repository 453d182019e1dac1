/*
 * Maps each CommandId to the pair of bytes, group and code, that identifies a command, and
 * CaldeRioClient builds its frames from these two bytes. The table is a static map filled by
 * initCommands, so initCommands must run before getCommands is used, and until then getCommands
 * returns null. Every CommandId constant has exactly one entry, and no two entries share a group
 * and code pair. Most commands sit in group 0x80, where the high nibble of the code marks a
 * family, while group 0x93 holds the RKI set.
 */
package app.command;

import java.util.HashMap;
import java.util.Map;

public class CommandInfo {

    /**
     * First byte of the command pair: 0x80 for most commands and 0x93 for the RKI ones.
     */
    private byte group;
    /**
     * Second byte, unique within its group across the table.
     */
    private byte code;

    public CommandInfo(byte group, byte code) {
        this.group = group;
        this.code = code;
    }

    /**
     * Null until initCommands runs; each call to initCommands replaces it with a fresh map.
     */
    private static Map<CommandId, CommandInfo> commands;

    /**
     * Declaration order is not code order: the numeric layout lives only in initCommands, so a new
     * constant also needs an entry there, or getCommands().get returns null for it.
     */
    public enum CommandId {
        CMD_COMM_CONNECT,
        CMD_COMM_ENC_CONNECT,
        CMD_COMM_DISCONNECT,
        CMD_COMM_EX_READER_CONNECT,
        CMD_COMM_EX_READER_DISCONNECT,
        CMD_COMM_REBOOT,
        CMD_UI_SHOW_PAGE,
        CMD_UI_SHOW_PAGE_NEW,
        CMD_PED_CA_READ,
        CMD_PED_CA_RECOVER,
        CMD_GET_PIN_BLOCK,
        CMD_ENCRYPT_DATA,
        CMD_CALCULATE_MAC,
        CMD_INCREASE_KSN,
        CMD_TRANS_START,
        CMD_TRANS_COMPLETE,
        CMD_TRANS_CLEAR_DATA,
        CMD_PARAM_GET_DATA,
        CMD_PARAM_SET_DATA,
        CMD_PARAM_REPLACE_DATA,
        CMD_FILE_DOWNLOAD,
        CMD_FILE_FORMAT,
        CMD_WRITE_KEY,
        CMD_WRITE_TIK,
        CMD_GET_RANDOM_SESSION_KEY,
        CMD_WRITE_ENCRYPTED_TIK,
        CMD_SWITCH_COMM_MODE,
        CMD_RUN_THIRD_PARTY_APP_EVENT,
        CMD_GET_KEY_INFO,
        CMD_PARAM_GET_CARD_BIN_INDEX,
        CMD_PARAM_CHECK_CARD_LUHN,

        // rki
        CMD_RKI_GET_BIND_STATUS,
        CMD_RKI_GET_BIND_CERT,
        CMD_RKI_GET_BIND_AUTH_DATA,
        CMD_RKI_BIND_DEVICE,
        CMD_RKI_GET_DOWNLOAD_KEY_CERT,
        CMD_RKI_GET_DOWNLOAD_KEY_AUTH_DATA,
        CMD_RKI_INJECT_KEY,
        CMD_RKI_GET_REBIND_CERT,
        CMD_RKI_GET_REBIND_AUTH_DATA,
        CMD_RKI_REBIND_DEVICE,
        CMD_RKI_GET_UNBIND_CERT,
        CMD_RKI_GET_UNBIND_AUTH_DATA,
        CMD_RKI_UNBIND_DEVICE,
        CMD_RKI_INJECT_OFFLINE_KEY,
        CMD_RKI_GET_RKI_CERT,

        //piccreader
        CMD_PICC_OPEN,
        CMD_PICC_SETUP,
        CMD_PICC_DETECT,
        CMD_PICC_REMOVE,
        CMD_PICC_CLOSE,
        CMD_PICC_M1_AUTHORITY,
        CMD_PICC_M1_READBLOCK,
        CMD_PICC_M1_WRITEBLOCK,
        CMD_PICC_M1_OPERATE,
        CMD_PICC_LIGHT,
        CMD_PICC_CMD_EXCHANGE,

        //magreader
        CMD_MAG_OPEN,
        CMD_MAG_CLOSE,
        CMD_MAG_RESET,
        CMD_MAG_SWIPED,
        CMD_MAG_READ,
        CMD_MAG_READ_STATUS,

        //icreader
        CMD_ICC_OPEN,
        CMD_ICC_INIT,
        CMD_ICC_DETECT,
        CMD_ICC_EXCHANGE,
        CMD_ICC_CLOSE,
        CMD_ICC_EXCHANGE_STATUS,

        // jobs of the older version
        CMD_UI_SHOW_PAGE_MULTI_TUPLE,
        CMD_BEEP,
        CMD_CALC_PIN_BLOCK,
        CMD_GET_KCV,
        CMD_WRITE_AES_KEY,
        CMD_ECDH_DERIVE_WORK_KEY,
    }

    public static void initCommands() {
        // Keyed by the enum, so the order of the put calls below does not matter, and a repeated
        // key would replace the earlier entry.
        commands = new HashMap<>();
        // Codes 0x00 to 0x05 form the connection family, including the connect and disconnect
        // commands sent by CaldeRioClient.
        commands.put(CommandId.CMD_COMM_CONNECT, new CommandInfo((byte) 0x80, (byte) 0x00));
        commands.put(CommandId.CMD_COMM_DISCONNECT, new CommandInfo((byte) 0x80, (byte) 0x01));
        commands.put(CommandId.CMD_COMM_ENC_CONNECT, new CommandInfo((byte) 0x80, (byte) 0x02));
        commands.put(CommandId.CMD_COMM_EX_READER_CONNECT, new CommandInfo((byte) 0x80, (byte) 0x03));
        commands.put(CommandId.CMD_COMM_EX_READER_DISCONNECT, new CommandInfo((byte) 0x80, (byte) 0x04));
        commands.put(CommandId.CMD_COMM_REBOOT, new CommandInfo((byte) 0x80, (byte) 0x05));

        // 0x10 and 0x11 hold the two page display commands.
        commands.put(CommandId.CMD_UI_SHOW_PAGE, new CommandInfo((byte) 0x80, (byte) 0x10));
        commands.put(CommandId.CMD_UI_SHOW_PAGE_NEW, new CommandInfo((byte) 0x80, (byte) 0x11));

        // 0x20 to 0x26 hold the PIN block, data encryption, MAC, KSN, key info and PED CA
        // commands.
        commands.put(CommandId.CMD_GET_PIN_BLOCK, new CommandInfo((byte) 0x80, (byte) 0x20));
        commands.put(CommandId.CMD_ENCRYPT_DATA, new CommandInfo((byte) 0x80, (byte) 0x21));
        commands.put(CommandId.CMD_CALCULATE_MAC, new CommandInfo((byte) 0x80, (byte) 0x22));
        commands.put(CommandId.CMD_INCREASE_KSN, new CommandInfo((byte) 0x80, (byte) 0x23));
        commands.put(CommandId.CMD_GET_KEY_INFO, new CommandInfo((byte) 0x80, (byte) 0x24));
        commands.put(CommandId.CMD_PED_CA_READ, new CommandInfo((byte) 0x80, (byte) 0x25));
        commands.put(CommandId.CMD_PED_CA_RECOVER, new CommandInfo((byte) 0x80, (byte) 0x26));

        // 0x30 to 0x32 cover transaction start, completion and data clearing.
        commands.put(CommandId.CMD_TRANS_START, new CommandInfo((byte) 0x80, (byte) 0x30));
        commands.put(CommandId.CMD_TRANS_COMPLETE, new CommandInfo((byte) 0x80, (byte) 0x31));
        commands.put(CommandId.CMD_TRANS_CLEAR_DATA, new CommandInfo((byte) 0x80, (byte) 0x32));

        // Get is 0x41 and set is 0x40, the reverse of the declaration order; card bin index and
        // Luhn check follow at 0x43 and 0x44.
        commands.put(CommandId.CMD_PARAM_GET_DATA, new CommandInfo((byte) 0x80, (byte) 0x41));
        commands.put(CommandId.CMD_PARAM_SET_DATA, new CommandInfo((byte) 0x80, (byte) 0x40));
        commands.put(CommandId.CMD_PARAM_REPLACE_DATA, new CommandInfo((byte) 0x80, (byte) 0x42));
        commands.put(CommandId.CMD_PARAM_GET_CARD_BIN_INDEX, new CommandInfo((byte) 0x80, (byte) 0x43));
        commands.put(CommandId.CMD_PARAM_CHECK_CARD_LUHN, new CommandInfo((byte) 0x80, (byte) 0x44));

        commands.put(CommandId.CMD_FILE_DOWNLOAD, new CommandInfo((byte) 0x80, (byte) 0x50));
        commands.put(CommandId.CMD_FILE_FORMAT, new CommandInfo((byte) 0x80, (byte) 0x51));

        // File download and format take 0x50 and 0x51, the comm mode switch 0x60 and the
        // third-party app event 0x70, each family with codes left free.
        commands.put(CommandId.CMD_SWITCH_COMM_MODE, new CommandInfo((byte) 0x80, (byte) 0x60));
        commands.put(CommandId.CMD_RUN_THIRD_PARTY_APP_EVENT, new CommandInfo((byte) 0x80, (byte) 0x70));


        // The 0x8_ family holds key writing; code 0x80 here equals the group byte but is a
        // separate field, so the pair 0x80 0x80 is valid.
        commands.put(CommandId.CMD_WRITE_KEY, new CommandInfo((byte) 0x80, (byte) 0x80));
        commands.put(CommandId.CMD_WRITE_TIK, new CommandInfo((byte) 0x80, (byte) 0x81));
        commands.put(CommandId.CMD_GET_RANDOM_SESSION_KEY, new CommandInfo((byte) 0x80, (byte) 0x82));
        commands.put(CommandId.CMD_WRITE_ENCRYPTED_TIK, new CommandInfo((byte) 0x80, (byte) 0x83));

        // Within group 0x93 the high nibble picks the flow and the low nibble the step: bind uses
        // 0x11 cert, 0x12 auth data and 0x13 action, and download key, rebind and unbind repeat
        // this in 0x2_, 0x3_ and 0x4_. Bind status sits at 0x01, offline injection at 0x51 and the
        // RKI cert at 0x61.
        commands.put(CommandId.CMD_RKI_GET_BIND_STATUS, new CommandInfo((byte) 0x93, (byte) 0x01));
        commands.put(CommandId.CMD_RKI_GET_BIND_CERT, new CommandInfo((byte) 0x93, (byte) 0x11));
        commands.put(CommandId.CMD_RKI_GET_BIND_AUTH_DATA, new CommandInfo((byte) 0x93, (byte) 0x12));
        commands.put(CommandId.CMD_RKI_BIND_DEVICE, new CommandInfo((byte) 0x93, (byte) 0x13));
        commands.put(CommandId.CMD_RKI_GET_DOWNLOAD_KEY_CERT, new CommandInfo((byte) 0x93, (byte) 0x21));
        commands.put(CommandId.CMD_RKI_GET_DOWNLOAD_KEY_AUTH_DATA, new CommandInfo((byte) 0x93, (byte) 0x22));
        commands.put(CommandId.CMD_RKI_INJECT_KEY, new CommandInfo((byte) 0x93, (byte) 0x23));
        commands.put(CommandId.CMD_RKI_GET_REBIND_CERT, new CommandInfo((byte) 0x93, (byte) 0x31));
        commands.put(CommandId.CMD_RKI_GET_REBIND_AUTH_DATA, new CommandInfo((byte) 0x93, (byte) 0x32));
        commands.put(CommandId.CMD_RKI_REBIND_DEVICE, new CommandInfo((byte) 0x93, (byte) 0x33));
        commands.put(CommandId.CMD_RKI_GET_UNBIND_CERT, new CommandInfo((byte) 0x93, (byte) 0x41));
        commands.put(CommandId.CMD_RKI_GET_UNBIND_AUTH_DATA, new CommandInfo((byte) 0x93, (byte) 0x42));
        commands.put(CommandId.CMD_RKI_UNBIND_DEVICE, new CommandInfo((byte) 0x93, (byte) 0x43));
        commands.put(CommandId.CMD_RKI_INJECT_OFFLINE_KEY, new CommandInfo((byte) 0x93, (byte) 0x51));
        commands.put(CommandId.CMD_RKI_GET_RKI_CERT, new CommandInfo((byte) 0x93, (byte) 0x61));

        //piccreader
        commands.put(CommandId.CMD_PICC_OPEN, new CommandInfo((byte) 0x80, (byte) 0xA0));
        // The PICC family runs from 0xA0 to 0xAA, with 0xA5 to 0xA8 for the M1 block commands.
        commands.put(CommandId.CMD_PICC_SETUP, new CommandInfo((byte) 0x80, (byte) 0xA1));
        commands.put(CommandId.CMD_PICC_DETECT, new CommandInfo((byte) 0x80, (byte) 0xA2));
        commands.put(CommandId.CMD_PICC_REMOVE, new CommandInfo((byte) 0x80, (byte) 0xA3));
        commands.put(CommandId.CMD_PICC_CLOSE, new CommandInfo((byte) 0x80, (byte) 0xA4));
        commands.put(CommandId.CMD_PICC_M1_AUTHORITY, new CommandInfo((byte) 0x80, (byte) 0xA5));
        commands.put(CommandId.CMD_PICC_M1_READBLOCK, new CommandInfo((byte) 0x80, (byte) 0xA6));
        commands.put(CommandId.CMD_PICC_M1_WRITEBLOCK, new CommandInfo((byte) 0x80, (byte) 0xA7));
        commands.put(CommandId.CMD_PICC_M1_OPERATE, new CommandInfo((byte) 0x80, (byte) 0xA8));
        commands.put(CommandId.CMD_PICC_LIGHT, new CommandInfo((byte) 0x80, (byte) 0xA9));
        commands.put(CommandId.CMD_PICC_CMD_EXCHANGE, new CommandInfo((byte) 0x80, (byte) 0xAA));


        //magreader
        commands.put(CommandId.CMD_MAG_OPEN, new CommandInfo((byte) 0x80, (byte) 0xB0));
        // 0xB0 to 0xB5 hold the MAG commands.
        commands.put(CommandId.CMD_MAG_CLOSE, new CommandInfo((byte) 0x80, (byte) 0xB1));
        commands.put(CommandId.CMD_MAG_RESET, new CommandInfo((byte) 0x80, (byte) 0xB2));
        commands.put(CommandId.CMD_MAG_SWIPED, new CommandInfo((byte) 0x80, (byte) 0xB3));
        commands.put(CommandId.CMD_MAG_READ, new CommandInfo((byte) 0x80, (byte) 0xB4));
        commands.put(CommandId.CMD_MAG_READ_STATUS, new CommandInfo((byte) 0x80, (byte) 0xB5));

        //icreader
        commands.put(CommandId.CMD_ICC_OPEN, new CommandInfo((byte) 0x80, (byte) 0xC0));
        // 0xC0 to 0xC5 hold the ICC commands, with exchange status placed after close at 0xC5.
        commands.put(CommandId.CMD_ICC_INIT, new CommandInfo((byte) 0x80, (byte) 0xC1));
        commands.put(CommandId.CMD_ICC_DETECT, new CommandInfo((byte) 0x80, (byte) 0xC2));
        commands.put(CommandId.CMD_ICC_EXCHANGE, new CommandInfo((byte) 0x80, (byte) 0xC3));
        commands.put(CommandId.CMD_ICC_CLOSE, new CommandInfo((byte) 0x80, (byte) 0xC4));
        commands.put(CommandId.CMD_ICC_EXCHANGE_STATUS, new CommandInfo((byte) 0x80, (byte) 0xC5));

        // The older version's jobs, in free codes of the layout above: 0x1_ UI, 0x2_ PIN and key
        // info, 0x8_ key writing.
        commands.put(CommandId.CMD_UI_SHOW_PAGE_MULTI_TUPLE, new CommandInfo((byte) 0x80, (byte) 0x12));
        // None of these collides with an earlier entry: 0x12 and 0x13 follow 0x11, 0x27 and 0x28
        // follow 0x26, and 0x84 and 0x85 follow 0x83.
        commands.put(CommandId.CMD_BEEP, new CommandInfo((byte) 0x80, (byte) 0x13));
        commands.put(CommandId.CMD_CALC_PIN_BLOCK, new CommandInfo((byte) 0x80, (byte) 0x27));
        commands.put(CommandId.CMD_GET_KCV, new CommandInfo((byte) 0x80, (byte) 0x28));
        commands.put(CommandId.CMD_WRITE_AES_KEY, new CommandInfo((byte) 0x80, (byte) 0x84));
        commands.put(CommandId.CMD_ECDH_DERIVE_WORK_KEY, new CommandInfo((byte) 0x80, (byte) 0x85));
    }

    /**
     * Returns the shared map itself, so a caller's changes affect every later lookup; before
     * initCommands it returns null.
     */
    public static Map<CommandId, CommandInfo> getCommands() {
        return commands;
    }

    public byte getGroup() {
        return group;
    }

    public byte getCode() {
        return code;
    }
}
