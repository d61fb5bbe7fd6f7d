/*
 * Pins the BLE frame helpers to fixed vectors: the CRC and where setParamCRC puts it, AES
 * encryption and decryption under a given key and IV, and Base64 decoding to bytes.
 */
package com.pelletia.jusgo;

import com.pelletia.jusgo.util.AesUtils;
import com.pelletia.jusgo.util.Base64Decoder;
import com.pelletia.jusgo.util.CrcUtil;

import org.junit.Test;

import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The BLE frame codec: CRC-16/CCITT-FALSE (low byte first), AES-128-CBC without padding, Base64. */
public class FrameTest {
    private static final byte[] IV = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}; // HomeActivity.mAesIv

    @Test
    public void crcIsCcittFalseAppendedLowByteFirst() {
        byte[] check = "123456789".getBytes();
        assertEquals(0x29B1, CrcUtil.crc_16_CCITT_False(check, check.length));
        // B129 after the data is 0x29B1 written low byte first; byte2hex gives uppercase hex with
        // no separators.
        assertEquals("313233343536373839B129", AesUtils.byte2hex(CrcUtil.setParamCRC(check)));
    }

    @Test
    public void aesMatchesFips197AndRoundTrips() throws Exception {
        byte[] key = AesUtils.toBytes("000102030405060708090a0b0c0d0e0f");
        String plain = "00112233445566778899AABBCCDDEEFF";
        assertEquals(Base64.getEncoder().encodeToString(AesUtils.toBytes("69c4e0d86a7b0430d8cdb78070b4c55a")),
                AesUtils.encrypt(key, plain, new byte[16]));
        assertEquals(plain, AesUtils.decrypt(key, AesUtils.encrypt(key, plain, IV), IV));
        assertEquals("", AesUtils.decrypt(key, "oAAA", IV)); // an unencrypted A0 frame is no AES block
        assertArrayEquals(new byte[]{0, 1, 2, 3}, Base64Decoder.decodeToBytes("AAECAw=="));
    }
}
