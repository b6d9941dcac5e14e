/*
 * Builds time-ordered random UUIDs. generateUuid fills 16 bytes, timestamp first, then packs them
 * into the two longs UUID takes, using one shared static SecureRandom.
 */
package io.tormera.sdk;

import androidx.compose.runtime.internal.StabilityInferred;

import java.security.SecureRandom;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@StabilityInferred(parameters = 0)
public final class UuidGenerator {

    @NotNull
    public static final UuidGenerator INSTANCE = new UuidGenerator();

    @NotNull
    public static final SecureRandom random = new SecureRandom();

    // 48-bit millisecond timestamp, then random bytes with the version (7) and variant bits set
    @NotNull
    public final UUID generateUuid() {
        long currentTimeMillis = System.currentTimeMillis();
        byte[] bArr = new byte[16];
        // Big-endian low 48 bits of the millisecond clock, so UUIDs from later milliseconds sort
        // higher.
        bArr[0] = (byte) (currentTimeMillis >> 40);
        bArr[1] = (byte) (currentTimeMillis >> 32);
        bArr[2] = (byte) (currentTimeMillis >> 24);
        bArr[3] = (byte) (currentTimeMillis >> 16);
        bArr[4] = (byte) (currentTimeMillis >> 8);
        bArr[5] = (byte) currentTimeMillis;
        SecureRandom secureRandom = random;
        // &15 keeps four random bits, and |112 (0x70) sets the high nibble to 7.
        bArr[6] = (byte) ((secureRandom.nextInt(256) & 15) | 112);
        bArr[7] = (byte) secureRandom.nextInt(256);
        // &63 keeps six random bits, and |128 sets the top two bits to 10.
        bArr[8] = (byte) ((secureRandom.nextInt(256) & 63) | 128);
        int i = 8;
        bArr[9] = (byte) random.nextInt(256);
        int i2 = 10;
        while (true) {
            int i3 = i2 + 1;
            bArr[i2] = (byte) random.nextInt(256);
            if (i3 > 15) {
                break;
            }
            i2 = i3;
        }
        // Bytes 0-7 form the high long and bytes 8-15, from i = 8, the low long, both big-endian;
        // &255 stops sign extension, so byte 0x80 adds 128, not -128.
        long j = 0;
        int i4 = 0;
        long j2 = 0;
        while (true) {
            int i5 = i4 + 1;
            j = (j << 8) | (bArr[i4] & 255);
            if (i5 > 7) {
                break;
            }
            i4 = i5;
        }
        while (true) {
            int i6 = i + 1;
            j2 = (j2 << 8) | (bArr[i] & 255);
            if (i6 > 15) {
                return new UUID(j, j2);
            }
            i = i6;
        }
    }
}
