package com.tortebex.calderio.model;

/**
 * The kinds of data kept on the terminal and the communication modes it can switch to; the value
 * of each constant is the byte that goes on the wire.
 */
public class DataModel {

    public enum DataType {
        /** Terminal configuration, fixed 2-byte tags. */
        CONFIGURATION_DATA(0x01),
        /** Transaction data, EMV (BER) tags. */
        TRANSACTION_DATA(0x02);

        private final int value;

        DataType(int value) {
            this.value = value;
        }

        public int toValue() {
            return value;
        }
    }

    public enum ProtocolType {
        BLUETOOTH(0x00),
        USB(0x01),
        TCP(0x02),
        SERIAL_PORT(0x03);

        private final int value;

        ProtocolType(int value) {
            this.value = value;
        }

        public int toValue() {
            return value;
        }
    }
}
