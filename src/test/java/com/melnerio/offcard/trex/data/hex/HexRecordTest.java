package com.melnerio.offcard.trex.data.hex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The record rules of both hex formats: accepted and rejected record types, the length check and
 * the line reported on an error.
 */
class HexRecordTest
{
    @Test
    void intelRecordRules(@TempDir Path dir) throws Exception
    {
        IntelHexFile file = new IntelHexFile(Files.write(dir.resolve("ok.hex"), Arrays.asList(":0100000055FF", ":020000040002F8", ":00000001FF")).toFile());
        assertEquals(3, file.getRecords().length);
        assertEquals(0x04, file.getRecords()[1].getSpecificRecordType());
        assertEquals(HexRecord.RecordType.CONTROL, file.getRecords()[2].getRecordType());
        IllegalArgumentException segment = assertThrows(IllegalArgumentException.class,
            () -> new IntelHexFile(Files.write(dir.resolve("seg.hex"), Arrays.asList(":0100000055FF", ":020000021000EC")).toString()));
        assertTrue(segment.getMessage().startsWith("seg.hex@1: Unsupported record type"), segment.getMessage());
        IllegalArgumentException tooLong = assertThrows(IllegalArgumentException.class,
            () -> new IntelHexFile(Files.write(dir.resolve("long.hex"), Arrays.asList(":010000005566FF")).toString()));
        assertTrue(tooLong.getMessage().endsWith("more data than expected"), tooLong.getMessage());
        assertThrows(IllegalArgumentException.class, () -> new IntelHexFile(Files.write(dir.resolve("colon.hex"), Arrays.asList("0100000055FF")).toString()));
    }

    @Test
    void motorolaRecordRules(@TempDir Path dir) throws Exception
    {
        MotorolaHexFile file = new MotorolaHexFile(Files.write(dir.resolve("ok.s37"), Arrays.asList("S3060000100001E8", "S5030001FB", "S70500000000FA")).toFile());
        HexRecord data = file.iterator().next();
        assertEquals(4, data.getAddress().length);
        assertEquals(1, data.getData().length);
        assertEquals(3, file.getRecords().length);
        assertThrows(IllegalArgumentException.class, () -> new MotorolaHexFile(Files.write(dir.resolve("s4.s19"), Arrays.asList("S4030000FC")).toString()));
    }
}
