package com.ft.login.utils

/**
 * CRC-16/CCITT (polynomial 0x1021, start 0xFFFF) of the bytes, as 4 lower-case hex characters.
 * UdidHelper appends it to the device id as a checksum.
 */
fun ByteArray.getCRC(): String {
    var crc = 0xFFFF
    for (b in this) {
        crc = crc xor ((b.toInt() and 0xFF) shl 8)
        repeat(8) {
            crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
        }
        crc = crc and 0xFFFF
    }
    return String.format("%04x", crc)
}
