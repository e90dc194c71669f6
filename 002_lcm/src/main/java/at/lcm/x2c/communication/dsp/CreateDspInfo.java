/*
 * Assembles a fixed catalogue of processor descriptions: nine generic core types first, then one
 * entry per vendor device, all collected into a new list on each call to createAll. Every device
 * entry follows the same steps in the same order. A FlashArea is created and filled with
 * addSegment calls, then passed into the vendor constructor. Where a frequency is given,
 * setMaxFrequency is called before the entry is appended. No object is shared between calls or
 * between entries, and each device has its own FlashArea instance. main runs createAll and writes
 * each entry with saveXML, reporting every outcome on standard output without stopping at a
 * failure.
 */
package at.lcm.x2c.communication.dsp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members. createAll is the single place the catalogue is built, and main is a
 * console entry point that writes that catalogue out.
 */
public class CreateDspInfo
{
    /**
     * Builds the data of every known processor (ProcessorInfo.fromProcessorId looks them up here).
     */
    public static List<ProcessorInfo> createAll()
    {
        // A fresh ArrayList is built on every call, so each caller gets its own mutable list and
        // its own processor and flash-area objects. Entries keep the order of the add calls below,
        // so moving a block also moves that entry's position in the result.
        List<ProcessorInfo> dspInfo = new ArrayList<ProcessorInfo>();

        // Generic Type: C28x
        GenericType genericC28X = new GenericType(33040, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, true);
        // Generic entries take a single int as their first argument, where vendor devices take two
        // shorts. The nine ints used by the generics are all distinct. The eight shorts after it,
        // (32, 16, 0, 0, 1, 2, 1, 2), recur unchanged in every TMS320 entry further down.
        dspInfo.add(genericC28X);
        // Microchip dsPIC (16bit)
        GenericMicrochip genericDsPic = new GenericMicrochip(33296, (short) 16, (short) 8, (short) 0, (short) 1, (short) 1, (short) 1, (short) 1, (short) 2, true);
        // The 16-bit Microchip generics pass (16, 8, 0, 1, 1, 1, 1, 2). That is the same tuple of
        // shorts given to every dsPIC33 device entry below.
        dspInfo.add(genericDsPic);
        // Microchip PIC32 (32bit)
        GenericMicrochip genericPic32 = new GenericMicrochip(33312, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, true);
        // The PIC32 and dsPIC33A generics pass identical arguments except the first int, 33312
        // versus 33344. Their eight shorts also match those of the PIC32MZ and PIC32MX device
        // entries.
        dspInfo.add(genericPic32);
        // Microchip PIC24 (16bit)
        GenericMicrochip genericPic24 = new GenericMicrochip(33328, (short) 16, (short) 8, (short) 0, (short) 1, (short) 1, (short) 1, (short) 1, (short) 2, true);
        // Identical to the dsPIC generic above except for the first int, 33328 instead of 33296.
        dspInfo.add(genericPic24);
        // Microchip dsPIC33A (32bit)
        GenericMicrochip genericDsPic33A = new GenericMicrochip(33344, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, true);
        dspInfo.add(genericDsPic33A);
        // Generic Type: ARMv7 Processors
        GenericType genericArmV7 = new GenericType(33552, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, true);
        // The tuple (32, 8, 0, 1, 2, 3, 2, 4) is shared by these ARM, x86 and PIC32 generics. It
        // is also the tuple passed to every TM4C, MSPM0, STM32, Renesas, Freescale, Keba and
        // Infineon device entry below.
        dspInfo.add(genericArmV7);
        // Generic Type: ARMv6 Processors
        GenericType genericArmV6 = new GenericType(33568, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, true);
        // Differs from the ARMv7 generic only in its first int, 33568 versus 33552.
        dspInfo.add(genericArmV6);
        // Generic Type: x86 Processors
        GenericType genericX86 = new GenericType(33808, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, true);
        // Shares every argument with the ARM generics except its first int, 33808.
        dspInfo.add(genericX86);
        // Generic Type: x64 Processors
        GenericType genericX64 = new GenericType(33824, (short) 64, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 3, (short) 8, true);
        // This is the only entry with 64 as the first short and (3, 8) as the last two shorts. The
        // x86 generic just above passes 32 and (2, 4) in those places.
        dspInfo.add(genericX64);

        // F2808 flash areas
        FlashArea f2808FlashAreas = new FlashArea(3, false);
        // C, E, F
        f2808FlashAreas.addSegment(0x4000, 3);

        // TMS320F2808
        dspInfo.add(new TexasInstruments((short) 2, (short) 4, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x003E8000, 0x4, 0x0000, true, f2808FlashAreas, true));

        // F2811 flash areas
        FlashArea f2811FlashAreas = new FlashArea(9, false);
        // C, D, E, F, G, H, I, J, K
        f2811FlashAreas.addSegment(0x2000, 2);
        // The three addSegment calls add 2, 6 and 1 segments, nine in total, which matches the
        // nine letters listed above. The sizes multiply out to 0x4000 + 0x18000 + 0x2000 =
        // 0x1E000.
        f2811FlashAreas.addSegment(0x4000, 6);
        f2811FlashAreas.addSegment(0x2000, 1);

        // TMS320F2811
        TexasInstruments f2811 = new TexasInstruments((short) 3, (short) 2, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x003D8000, 0xA, 0x0000, true, f2811FlashAreas, true);
        // The maximum frequency is set on the finished object rather than through the constructor.
        // The F2808 entry above is added without any setMaxFrequency call.
        f2811.setMaxFrequency(100000000.0);
        dspInfo.add(f2811);

        // TMS320F28335 flash areas
        FlashArea f28335FlashAreas = new FlashArea(7, false);
        // Seven segments of 0x8000 each, 0x38000 in total.
        f28335FlashAreas.addSegment(0x8000, 7);

        // TMS320F28335
        TexasInstruments f28335 = new TexasInstruments((short) 4, (short) 3, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x00300000, 8, 0x0000, true, f28335FlashAreas, true);
        // Apart from its two leading shorts, flash area and frequency, this differs from the F2811
        // entry only in the start address (0x00300000 versus 0x003D8000) and the int after it (8
        // versus 0xA).
        f28335.setMaxFrequency(150000000.0);
        dspInfo.add(f28335);

        // TMS320F28035 flash areas
        FlashArea f28035FlashAreas = new FlashArea(7, false);
        // Seven segments of 0x2000, 0xE000 in total. The F28034 below builds an identical layout
        // in its own FlashArea object.
        f28035FlashAreas.addSegment(0x2000, 7);

        // TMS320F28035
        TexasInstruments f28035 = new TexasInstruments((short) 5, (short) 1, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x003E8000, 8, 0x0000, true, f28035FlashAreas, true);
        // The F28035 and F28034 pass identical constructor arguments except the second short, 1
        // versus 2, and both are set to the same frequency.
        f28035.setMaxFrequency(60000000.0);
        dspInfo.add(f28035);

        // TMS320F28034 flash areas
        FlashArea f28034FlashAreas = new FlashArea(7, false);
        f28034FlashAreas.addSegment(0x2000, 7);

        // TMS320F28034
        TexasInstruments f28034 = new TexasInstruments((short) 5, (short) 2, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x003E8000, 8, 0x0000, true, f28034FlashAreas, true);
        f28034.setMaxFrequency(60000000.0);
        dspInfo.add(f28034);

        // TMS320F28069 flash areas
        FlashArea f28069FlashAreas = new FlashArea(7, false);
        // Seven segments of 0x4000, 0x1C000 in total.
        f28069FlashAreas.addSegment(0x4000, 7);

        // TMS320F28069
        TexasInstruments f28069 = new TexasInstruments((short) 6, (short) 1, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x003D8000, 8, 0x0000, true, f28069FlashAreas, true);
        f28069.setMaxFrequency(90000000.0);
        dspInfo.add(f28069);

        // TM4C123GH6PM flash areas
        FlashArea TM4C123GH6PMFlashAreas = new FlashArea(16, true);
        // All sectors are 1kB
        TM4C123GH6PMFlashAreas.addSegment(0x400, 240);

        // TM4C123GH6PM
        TexasInstruments TM4C123GH6PM = new TexasInstruments((short) 7, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 1, 0x4000, 256, 0x20000000, true, TM4C123GH6PMFlashAreas, true, 32);
        // Unlike the TMS320 entries, this uses the longer constructor with a trailing 32. Its
        // numbers line up: 16 + 240 sectors gives 256, the int passed after the start address, and
        // 16 × 0x400 = 0x4000 equals that start address. The segments total 240 × 0x400 = 0x3C000.
        TM4C123GH6PM.setMaxFrequency(80000000.0);
        dspInfo.add(TM4C123GH6PM);

        // TM4C123BE6PM flash areas
        FlashArea TM4C123BE6PMFlashAreas = new FlashArea(16, true);
        // All sectors are 1kB
        TM4C123BE6PMFlashAreas.addSegment(0x400, 112);

        // TM4C123BE6PM
        TexasInstruments TM4C123BE6PM = new TexasInstruments((short) 7, (short) 2, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 1, 0x4000, 128, 0x20000000, true, TM4C123BE6PMFlashAreas, true, 32);
        // Here 16 + 112 = 128 is the int passed after start address 0x4000, and the segments total
        // 112 × 0x400 = 0x1C000.
        TM4C123BE6PM.setMaxFrequency(80000000.0);
        dspInfo.add(TM4C123BE6PM);

        // TM4C1294NC flash areas
        FlashArea TM4C1294NCFlashAreas = new FlashArea(4, true);
        // All sectors are 16kB
        TM4C1294NCFlashAreas.addSegment(0x4000, 60);

        // TM4C1294NC
        TexasInstruments TM4C1294NC = new TexasInstruments((short) 7, (short) 3, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 1, 0x10000, 64, 0x20000000, true, TM4C1294NCFlashAreas, true, 32);
        // With 16 kB sectors, 4 × 0x4000 = 0x10000 matches the start address, and 4 + 60 = 64 is
        // the int that follows it. The segments total 60 × 0x4000 = 0xF0000.
        TM4C1294NC.setMaxFrequency(120000000.0);
        dspInfo.add(TM4C1294NC);

        // TMS320F28027 flash areas
        FlashArea tms320f280027FlashAreas = new FlashArea(3, false);
        // Three segments of 0x2000, 0x6000 in total.
        tms320f280027FlashAreas.addSegment(0x2000, 3);

        // TMS320F28027
        TexasInstruments tms320f280027 = new TexasInstruments((short) 8, (short) 1, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x003F0000, 0x0004, 0x0000, true, tms320f280027FlashAreas, true);
        tms320f280027.setMaxFrequency(60000000.0);
        dspInfo.add(tms320f280027);

        // TMS320F28379D flash areas, one set per core
        // 1. core
        FlashArea tms320f28379dFlashAreas1 = new FlashArea(2, true);
        // Core one adds 2 + 6 + 4 = 12 segments. Adding the FlashArea argument 2 gives 14, the
        // 0x0000000E passed to the constructor. Also 2 × 0x2000 = 0x4000, the offset in start
        // address 0x00084000. The sizes total 0x4000 + 0x30000 + 0x8000 = 0x3C000.
        tms320f28379dFlashAreas1.addSegment(0x2000, 2);
        tms320f28379dFlashAreas1.addSegment(0x8000, 6);
        tms320f28379dFlashAreas1.addSegment(0x2000, 4);
        // 2. core
        FlashArea tms320f28379dFlashAreas2 = new FlashArea(3, true);
        // Core two adds 1 + 6 + 4 = 11 segments, and 3 + 11 again gives 14 (0xE). Its start
        // address 0x00086000 sits 3 × 0x2000 = 0x6000 above 0x80000.
        tms320f28379dFlashAreas2.addSegment(0x2000, 1);
        tms320f28379dFlashAreas2.addSegment(0x8000, 6);
        tms320f28379dFlashAreas2.addSegment(0x2000, 4);

        // TMS320F28379D
        TexasInstruments tms320f28379d1 = new TexasInstruments((short) 9, (short) 1, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x00084000, 0x0000000E, 0x0, true, tms320f28379dFlashAreas1, true, 64);
        // The two cores pass the same arguments except the second short, the start address and the
        // flash area. Both use the longer constructor with a trailing 64.
        tms320f28379d1.setMaxFrequency(200000000.0);
        dspInfo.add(tms320f28379d1);

        // TMS320F28379D (core two)
        TexasInstruments tms320f28379d2 = new TexasInstruments((short) 9, (short) 2, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x00086000, 0x0000000E, 0x0, true, tms320f28379dFlashAreas2, true, 64);
        // Each core is a separate list entry with its own FlashArea object, so changing one core's
        // segments never affects the other.
        tms320f28379d2.setMaxFrequency(200000000.0);
        dspInfo.add(tms320f28379d2);

        // TMS320F28377S flash areas
        FlashArea tms320f28377sFlashAreas = new FlashArea(3, true);
        // The first three calls add 1 + 6 + 4 segments, and the last three add 4 + 6 + 4, making
        // 25 in all. With the FlashArea argument 3 that gives 28, the 0x0000001C passed below. The
        // sizes total 13 × 0x2000 + 12 × 0x8000 = 0x7A000.
        tms320f28377sFlashAreas.addSegment(0x2000, 1);
        tms320f28377sFlashAreas.addSegment(0x8000, 6);
        tms320f28377sFlashAreas.addSegment(0x2000, 4);
        // Removing any of these last three calls would change the segment total while the
        // constructor's 0x1C stays as written, so the two must be edited together.
        tms320f28377sFlashAreas.addSegment(0x2000, 4);
        tms320f28377sFlashAreas.addSegment(0x8000, 6);
        tms320f28377sFlashAreas.addSegment(0x2000, 4);

        // TMS320F28377S
        TexasInstruments tms320f28377s = new TexasInstruments((short) 9, (short) 3, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x00086000, 0x0000001C, 0x0, true, tms320f28377sFlashAreas, true, 64);
        tms320f28377s.setMaxFrequency(200000000.0);
        dspInfo.add(tms320f28377s);

        // TMS320F280049
        FlashArea tms320f280049FlashAreas = new FlashArea(3, true);
        // 29 segments of 0x1000 total 0x1D000. With the FlashArea argument, 3 + 29 = 32 = 0x20,
        // the value passed after start address 0x00083000, whose 0x3000 offset is 3 × 0x1000.
        tms320f280049FlashAreas.addSegment(0x1000, 29);
        TexasInstruments tms320f280049 = new TexasInstruments((short) 10, (short) 1, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x00083000, 0x0020, 0x0, true, tms320f280049FlashAreas, true, 64);
        tms320f280049.setMaxFrequency(100000000.0);
        dspInfo.add(tms320f280049);

        // TMS320F280041
        FlashArea tms320f280041FlashAreas = new FlashArea(3, true);
        // 13 segments of 0x1000 total 0xD000, and 3 + 13 = 16 = 0x10.
        tms320f280041FlashAreas.addSegment(0x1000, 13);
        // Differs from the F280049 entry only in the second short, the flash area and that count,
        // 0x10 versus 0x20.
        TexasInstruments tms320f280041 = new TexasInstruments((short) 10, (short) 2, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x00083000, 0x0010, 0x0, true, tms320f280041FlashAreas, true, 64);
        tms320f280041.setMaxFrequency(100000000.0);
        dspInfo.add(tms320f280041);

        // TMS320F28388D flash areas
        FlashArea tms320f28388dFlashAreas = new FlashArea(4, true);
        // Adds 6 + 4 = 10 segments. With the FlashArea argument, 4 + 10 = 14 = 0xE. The sizes
        // total 0x30000 + 0x8000 = 0x38000.
        tms320f28388dFlashAreas.addSegment(0x8000, 6);
        tms320f28388dFlashAreas.addSegment(0x2000, 4);

        TexasInstruments tms320f28388d = new TexasInstruments((short) 11, (short) 1, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x00088000, 0x0000000E, 0x0, true, tms320f28388dFlashAreas, true, 64);
        tms320f28388d.setMaxFrequency(200000000.0);
        dspInfo.add(tms320f28388d);

        // TMS320F28386D flash areas
        FlashArea tms320f28386dFlashAreas = new FlashArea(4, true);
        // Builds the same layout as the F28388D in a separate FlashArea object.
        tms320f28386dFlashAreas.addSegment(0x8000, 6);
        tms320f28386dFlashAreas.addSegment(0x2000, 4);

        // Same arguments as the F28388D entry except the second short, 2 versus 1.
        TexasInstruments tms320f28386d = new TexasInstruments((short) 11, (short) 2, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x00088000, 0x0000000E, 0x0, true, tms320f28386dFlashAreas, true, 64);
        tms320f28386d.setMaxFrequency(200000000.0);
        dspInfo.add(tms320f28386d);

        // TMS320F280039 flash areas
        FlashArea tms320f280039FlashAreas = new FlashArea(3, true);
        // 45 segments of 0x1000 total 0x2D000, and 3 + 45 = 48 = 0x30.
        tms320f280039FlashAreas.addSegment(0x1000, 45);

        // This is the first entry with a non-zero value, 0x0128, after the count. The F280037,
        // F2800137 and both F28P55x entries repeat that value.
        TexasInstruments tms320f280039 = new TexasInstruments((short) 12, (short) 1, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x00083000, 0x0030, 0x0128, true, tms320f280039FlashAreas, true, 64);
        tms320f280039.setMaxFrequency(120000000.0);
        dspInfo.add(tms320f280039);

        // TMS320F280037 flash areas
        FlashArea tms320f280037FlashAreas = new FlashArea(8, true);
        // 8 × 0x1000 = 0x8000 is the offset in start address 0x00088000. Also 8 + 24 = 32 = 0x20,
        // and the segments total 0x18000.
        tms320f280037FlashAreas.addSegment(0x1000, 24);

        TexasInstruments tms320f280037 = new TexasInstruments((short) 12, (short) 2, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x00088000, 0x0020, 0x0128, true, tms320f280037FlashAreas, true, 64);
        tms320f280037.setMaxFrequency(120000000.0);
        dspInfo.add(tms320f280037);

        // TMS320F2800137 flash areas
        FlashArea tms320f2800137FlashAreas = new FlashArea(12, true);
        // 12 × 0x400 = 0x3000 is the offset in 0x00083000. Also 12 + 116 = 128 = 0x80, and 116 ×
        // 0x400 = 0x1D000.
        tms320f2800137FlashAreas.addSegment(0x400, 116);

        TexasInstruments tms320f2800137 = new TexasInstruments((short) 13, (short) 1, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x00083000, 0x0080, 0x0128, true, tms320f2800137FlashAreas, true, 64);
        tms320f2800137.setMaxFrequency(120000000.0);
        dspInfo.add(tms320f2800137);

        // TMS320F28P550SJ9 flash areas
        FlashArea tms320f28p550sj9FlashAreas = new FlashArea(16, true);
        // 16 × 0x400 = 0x4000 is the offset in 0x00084000. Also 16 + 528 = 544 = 0x220, and 528 ×
        // 0x400 = 0x84000.
        tms320f28p550sj9FlashAreas.addSegment(0x400, 528);

        TexasInstruments tms320f28p550sj9 = new TexasInstruments((short) 14, (short) 1, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x00084000, 0x0220, 0x0128, true, tms320f28p550sj9FlashAreas, true, 64);
        tms320f28p550sj9.setMaxFrequency(150000000.0);
        dspInfo.add(tms320f28p550sj9);

        // TMS320F28P559SJ9 flash areas
        FlashArea tms320F28P559SJ9FlashAreas = new FlashArea(16, true);
        tms320F28P559SJ9FlashAreas.addSegment(0x400, 528);

        // Same arguments as the F28P550SJ9 entry, with its own identical FlashArea, except the
        // second short, 2 versus 1.
        TexasInstruments tms320f28p559sj9 = new TexasInstruments((short) 14, (short) 2, (short) 32, (short) 16, (short) 0, (short) 0, (short) 1, (short) 2, (short) 1, (short) 2, 1, 0x00084000, 0x0220, 0x0128, true, tms320F28P559SJ9FlashAreas, true, 64);
        tms320f28p559sj9.setMaxFrequency(150000000.0);
        dspInfo.add(tms320f28p559sj9);

        // MSPM0G3507 flash areas
        FlashArea msmp0g3507FlashAreas = new FlashArea(13, true);
        // 13 × 0x400 = 0x3400 equals the start address below, and 13 + 115 = 128 = 0x80. The
        // segments total 115 × 0x400 = 0x1CC00.
        msmp0g3507FlashAreas.addSegment(0x400, 115);

        // Uses the tuple (32, 8, 0, 1, 2, 3, 2, 4) like the TM4C entries, not the TMS320 tuple.
        TexasInstruments MSPM0G3507 = new TexasInstruments((short) 15, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 1, 0x00003400, 0x0080, 0x20100000, true, msmp0g3507FlashAreas, true, 64);
        MSPM0G3507.setMaxFrequency(80000000.0);
        dspInfo.add(MSPM0G3507);

        // MSPM0G1107 flash areas
        FlashArea MSPM0G1107FlashAreas = new FlashArea(13, true);
        MSPM0G1107FlashAreas.addSegment(0x400, 115);

        // Same arguments as the MSPM0G3507 entry except the second short, 2 versus 1.
        TexasInstruments MSPM0G1107 = new TexasInstruments((short) 15, (short) 2, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 1, 0x00003400, 0x0080, 0x20100000, true, MSPM0G1107FlashAreas, true, 64);
        MSPM0G1107.setMaxFrequency(80000000.0);
        dspInfo.add(MSPM0G1107);

        // Microchip devices; an empty flash area means no flash segments are described

        // dsPIC33EP256MC506
        FlashArea dspic33ep256mc506FlashAreas = new FlashArea(0, true);
        // These dsPIC33EP entries take FlashArea(0, true) with no segments and zeros for the int,
        // start address and count. They use the 17-argument constructor.
        Microchip dspic33ep256mc506 = new Microchip((short) 3, (short) 1, (short) 16, (short) 8, (short) 0, (short) 1, (short) 1, (short) 1, (short) 1, (short) 2, 0, 0x0000, 0x0000, 0x1050, true, dspic33ep256mc506FlashAreas, true);
        dspic33ep256mc506.setMaxFrequency(70000000.0);
        dspInfo.add(dspic33ep256mc506);

        // dsPIC33EP128GP502
        FlashArea dspic33ep128gp502FlashAreas = new FlashArea(0, true);
        // This entry and the two that follow repeat the dsPIC33EP256MC506 arguments, changing only
        // the second short to 2, 3 and 4.
        Microchip dspic33ep128gp502 = new Microchip((short) 3, (short) 2, (short) 16, (short) 8, (short) 0, (short) 1, (short) 1, (short) 1, (short) 1, (short) 2, 0, 0x0000, 0x0000, 0x1050, true, dspic33ep128gp502FlashAreas, true);
        dspic33ep128gp502.setMaxFrequency(70000000.0);
        dspInfo.add(dspic33ep128gp502);

        // dsPIC33EP32GP502
        FlashArea dspic33ep32gp502FlashAreas = new FlashArea(0, true);
        Microchip dspic33ep32gp502 = new Microchip((short) 3, (short) 3, (short) 16, (short) 8, (short) 0, (short) 1, (short) 1, (short) 1, (short) 1, (short) 2, 0, 0x0000, 0x0000, 0x1050, true, dspic33ep32gp502FlashAreas, true);
        dspic33ep32gp502.setMaxFrequency(70000000.0);
        dspInfo.add(dspic33ep32gp502);

        // dsPIC33EP256GP502
        FlashArea dspic33ep256gp502FlashAreas = new FlashArea(0, true);
        Microchip dspic33ep256gp502 = new Microchip((short) 3, (short) 4, (short) 16, (short) 8, (short) 0, (short) 1, (short) 1, (short) 1, (short) 1, (short) 2, 0, 0x0000, 0x0000, 0x1050, true, dspic33ep256gp502FlashAreas, true);
        dspic33ep256gp502.setMaxFrequency(70000000.0);
        dspInfo.add(dspic33ep256gp502);

        // dsPIC33EP256MC502
        FlashArea dspic33ep256mc502FlashAreas = new FlashArea(6, true);
        // 6 × 0x800 = 0x3000 equals the start address below, and 6 + 79 = 85 is the count. The
        // segments total 79 × 0x800 = 0x27800.
        dspic33ep256mc502FlashAreas.addSegment(0x800, 79);
        // The 20-argument constructor adds an int (32) and two shorts (0x20, 0x10) after the
        // trailing boolean. The int before the start address is 8 here, where the empty-flash
        // Microchip entries pass 0.
        Microchip dspic33ep256mc502 = new Microchip((short) 3, (short) 5, (short) 16, (short) 8, (short) 0, (short) 1, (short) 1, (short) 1, (short) 1, (short) 2, 8, 0x3000, 85, 0x1050, true, dspic33ep256mc502FlashAreas, true, 32, (short) 0x20, (short) 0x10);
        dspic33ep256mc502.setMaxFrequency(70000000.0);
        dspInfo.add(dspic33ep256mc502);

        // dsPIC33EP128MC202
        FlashArea dspic33ep128mc202FlashAreas = new FlashArea(6, true);
        // 6 + 36 = 42, the count below, and 36 × 0x800 = 0x12000.
        dspic33ep128mc202FlashAreas.addSegment(0x800, 36);
        Microchip dspic33ep128mc202 = new Microchip((short) 3, (short) 6, (short) 16, (short) 8, (short) 0, (short) 1, (short) 1, (short) 1, (short) 1, (short) 2, 8, 0x3000, 42, 0x1050, true, dspic33ep128mc202FlashAreas, true, 32, (short) 0x20, (short) 0x10);
        dspic33ep128mc202.setMaxFrequency(70000000.0);
        dspInfo.add(dspic33ep128mc202);

        // dsPIC33EP128GM604
        FlashArea dspic33ep128gm604FlashAreas = new FlashArea(12, true);
        // The sector size is 0x400 here, yet 12 × 0x400 still gives the same 0x3000 start. Also 12
        // + 73 = 85, and 73 × 0x400 = 0x12400.
        dspic33ep128gm604FlashAreas.addSegment(0x400, 73);
        Microchip dspic33ep128gm604 = new Microchip((short) 3, (short) 7, (short) 16, (short) 8, (short) 0, (short) 1, (short) 1, (short) 1, (short) 1, (short) 2, 8, 0x3000, 85, 0x1050, true, dspic33ep128gm604FlashAreas, true, 32, (short) 0x20, (short) 0x10);
        dspic33ep128gm604.setMaxFrequency(70000000.0);
        dspInfo.add(dspic33ep128gm604);

        // dsPIC33EP512GM604
        FlashArea dspic33ep512gm604FlashAreas = new FlashArea(12, true);
        // 12 + 329 = 341, the count below, and 329 × 0x400 = 0x52400.
        dspic33ep512gm604FlashAreas.addSegment(0x400, 329);
        Microchip dspic33ep512gm604 = new Microchip((short) 3, (short) 8, (short) 16, (short) 8, (short) 0, (short) 1, (short) 1, (short) 1, (short) 1, (short) 2, 8, 0x3000, 341, 0x1050, true, dspic33ep512gm604FlashAreas, true, 32, (short) 0x20, (short) 0x10);
        dspic33ep512gm604.setMaxFrequency(70000000.0);
        dspInfo.add(dspic33ep512gm604);

        // dsPIC33FJ12GP202
        FlashArea dspic33fj12gp202FlashAreas = new FlashArea(0, true);
        // The dsPIC33FJ entries use family short 2 and pass 0x0850 where the dsPIC33EP entries
        // pass 0x1050.
        Microchip dspic33fj12gp202 = new Microchip((short) 2, (short) 6, (short) 16, (short) 8, (short) 0, (short) 1, (short) 1, (short) 1, (short) 1, (short) 2, 0, 0x0000, 0x0000, 0x0850, true, dspic33fj12gp202FlashAreas, true);
        dspic33fj12gp202.setMaxFrequency(40000000.0);
        dspInfo.add(dspic33fj12gp202);

        // dsPIC33FJ128MC802
        FlashArea dspic33fj128mc802FlashAreas = new FlashArea(0, true);
        // Same arguments as the dsPIC33FJ12GP202 entry except the second short, 8 versus 6.
        Microchip dspic33fj128mc802 = new Microchip((short) 2, (short) 8, (short) 16, (short) 8, (short) 0, (short) 1, (short) 1, (short) 1, (short) 1, (short) 2, 0, 0x0000, 0x0000, 0x0850, true, dspic33fj128mc802FlashAreas, true);
        dspic33fj128mc802.setMaxFrequency(40000000.0);
        dspInfo.add(dspic33fj128mc802);

        // PIC32 family

        // PIC32MZ2048EC
        FlashArea pic32mz2048ecFlashAreas = new FlashArea(0, true);
        // This is a 32-bit Microchip device with an empty flash area and every address and count
        // set to zero.
        Microchip pic32mz2048ec = new Microchip((short) 4, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 0, 0x0000, 0x0000, 0x0, true, pic32mz2048ecFlashAreas, true);
        pic32mz2048ec.setMaxFrequency(200000000.0);
        dspInfo.add(pic32mz2048ec);

        // PIC32MX170F256
        FlashArea pic32mx170f256FlashAreas = new FlashArea(0, true);
        // Differs from the PIC32MZ entry only in the first short (5 versus 4) and the frequency.
        Microchip pic32mx170f256 = new Microchip((short) 5, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 0, 0x0000, 0x0000, 0x0, true, pic32mx170f256FlashAreas, true);
        pic32mx170f256.setMaxFrequency(50000000.0);
        dspInfo.add(pic32mx170f256);

        // DSPIC33CK256MP505
        FlashArea dspic33ck256mp505FlashAreas = new FlashArea(7, true);
        // 7 × 0x800 = 0x3800 equals the start address, and 7 + 81 = 88 = 0x0058. The segments
        // total 81 × 0x800 = 0x28800.
        dspic33ck256mp505FlashAreas.addSegment(0x800, 81);
        // Passes a trailing 64 where the other long-form dsPIC33 entries pass 32. The two shorts
        // 0x20 and 0x10 are the same.
        Microchip dspic33ck256mp505 = new Microchip((short) 6, (short) 1, (short) 16, (short) 8, (short) 0, (short) 1, (short) 1, (short) 1, (short) 1, (short) 2, 8, 0x3800, 0x0058, 0x1050, true, dspic33ck256mp505FlashAreas, true, 64, (short) 0x20, (short) 0x10);
        dspic33ck256mp505.setMaxFrequency(100000000.0);
        dspInfo.add(dspic33ck256mp505);

        // STM32 devices

        // STM32F103VB
        FlashArea stm32f103vbFlashAreas = new FlashArea(16, true);
        // 16 × 0x400 = 0x4000 is the offset ORed onto the base, and 16 + 112 = 128 is the count.
        stm32f103vbFlashAreas.addSegment(0x400, 112);
        // 0x8000000 | 0x00004000 = 0x08004000, which equals their sum because no bits overlap.
        // Every STM32 entry spells its start address this way, and only the offset varies (0x3000,
        // 0x3800, 0x4000, 0x8000 or 0x10000).
        STMicroelectronics stm32f103vb = new STMicroelectronics((short) 1, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00004000, 128, 0x20000000, true, stm32f103vbFlashAreas, true);
        stm32f103vb.setMaxFrequency(72000000.0);
        dspInfo.add(stm32f103vb);

        // STM32F103T6
        FlashArea stm32f103t6FlashAreas = new FlashArea(14, true);
        // 14 × 0x400 = 0x3800 is the offset, and 14 + 18 = 32 is the count.
        stm32f103t6FlashAreas.addSegment(0x400, 18);
        STMicroelectronics stm32f103t6 = new STMicroelectronics((short) 1, (short) 2, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00003800, 32, 0x20000000, true, stm32f103t6FlashAreas, true);
        stm32f103t6.setMaxFrequency(72000000.0);
        dspInfo.add(stm32f103t6);

        // STM32F103V8
        FlashArea stm32f103v8FlashAreas = new FlashArea(16, true);
        // 16 + 48 = 64, and 48 × 0x400 = 0xC000.
        stm32f103v8FlashAreas.addSegment(0x400, 48);
        STMicroelectronics stm32f103v8 = new STMicroelectronics((short) 1, (short) 3, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00004000, 64, 0x20000000, true, stm32f103v8FlashAreas, true);
        stm32f103v8.setMaxFrequency(72000000.0);
        dspInfo.add(stm32f103v8);

        // STM32F103ZC
        FlashArea stm32f103zcFlashAreas = new FlashArea(8, true);
        // Uses 0x800 sectors, unlike the other F103 entries, so 8 × 0x800 gives the 0x4000 offset.
        // Also 8 + 120 = 128.
        stm32f103zcFlashAreas.addSegment(0x800, 120);
        STMicroelectronics stm32f103zc = new STMicroelectronics((short) 1, (short) 5, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00004000, 128, 0x20000000, true, stm32f103zcFlashAreas, true);
        stm32f103zc.setMaxFrequency(72000000.0);
        dspInfo.add(stm32f103zc);

        // STM32F103RB
        FlashArea stm32f103rbFlashAreas = new FlashArea(16, true);
        // Same layout and count as the F103VB, built in its own FlashArea object.
        stm32f103rbFlashAreas.addSegment(0x400, 112);
        STMicroelectronics stm32f103rb = new STMicroelectronics((short) 1, (short) 6, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00004000, 128, 0x20000000, true, stm32f103rbFlashAreas, true);
        stm32f103rb.setMaxFrequency(72000000.0);
        dspInfo.add(stm32f103rb);

        // STM32F100C6
        FlashArea stm32f100c6FlashAreas = new FlashArea(14, true);
        // Same flash layout, offset and count as the F103T6 (14 + 18 = 32). Only the first short
        // (3) and the frequency differ.
        stm32f100c6FlashAreas.addSegment(0x400, 18);
        STMicroelectronics stm32f100c6 = new STMicroelectronics((short) 3, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00003800, 32, 0x20000000, true, stm32f100c6FlashAreas, true);
        stm32f100c6.setMaxFrequency(24000000.0);
        dspInfo.add(stm32f100c6);

        // STM32F407ZG
        FlashArea stm32f407zgFlashAreas = new FlashArea(1, true);
        // Segments of three sizes are added in order: 3 × 0x4000 + 1 × 0x10000 + 7 × 0x20000 =
        // 0xFC000. The FlashArea argument 1 times the first size gives the 0x4000 offset, and 1 +
        // 3 + 1 + 7 = 12 = 0x00000C.
        stm32f407zgFlashAreas.addSegment(0x4000, 3);
        stm32f407zgFlashAreas.addSegment(0x10000, 1);
        stm32f407zgFlashAreas.addSegment(0x20000, 7);
        // Passes 1 before the address, where the F0, F1 and F3 entries pass 8.
        STMicroelectronics stm32f407zg = new STMicroelectronics((short) 4, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 1, 0x8000000 | 0x00004000, 0x00000C, 0x20000000, true, stm32f407zgFlashAreas, true);
        stm32f407zg.setMaxFrequency(168000000.0);
        dspInfo.add(stm32f407zg);

        // STM32F407ZE
        FlashArea stm32f407zeFlashAreas = new FlashArea(1, true);
        // Three large segments instead of seven: 1 + 3 + 1 + 3 = 8, and the sizes total 0x7C000.
        stm32f407zeFlashAreas.addSegment(0x4000, 3);
        stm32f407zeFlashAreas.addSegment(0x10000, 1);
        stm32f407zeFlashAreas.addSegment(0x20000, 3);
        STMicroelectronics stm32f407ze = new STMicroelectronics((short) 4, (short) 2, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 1, 0x8000000 | 0x00004000, 0x000008, 0x20000000, true, stm32f407zeFlashAreas, true);
        stm32f407ze.setMaxFrequency(168000000.0);
        dspInfo.add(stm32f407ze);

        // STM32F407VG
        FlashArea stm32f407vgFlashAreas = new FlashArea(1, true);
        // Same layout as the F407ZG, with count 0xC.
        stm32f407vgFlashAreas.addSegment(0x4000, 3);
        stm32f407vgFlashAreas.addSegment(0x10000, 1);
        stm32f407vgFlashAreas.addSegment(0x20000, 7);
        // Same arguments as the F407ZG entry except the second short, 3 versus 1.
        STMicroelectronics stm32f407vg = new STMicroelectronics((short) 4, (short) 3, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 1, 0x8000000 | 0x00004000, 0x00000C, 0x20000000, true, stm32f407vgFlashAreas, true);
        stm32f407vg.setMaxFrequency(168000000.0);
        dspInfo.add(stm32f407vg);

        // STM32F446VE
        FlashArea stm32f446veFlashAreas = new FlashArea(1, true);
        // Same layout and count (8) as the F407ZE.
        stm32f446veFlashAreas.addSegment(0x4000, 3);
        stm32f446veFlashAreas.addSegment(0x10000, 1);
        stm32f446veFlashAreas.addSegment(0x20000, 3);
        // Differs from the F407ZE only in the second short (4) and a frequency of 180000000.0
        // instead of 168000000.0.
        STMicroelectronics stm32f446ve = new STMicroelectronics((short) 4, (short) 4, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 1, 0x8000000 | 0x00004000, 0x000008, 0x20000000, true, stm32f446veFlashAreas, true);
        stm32f446ve.setMaxFrequency(180000000.0);
        dspInfo.add(stm32f446ve);

        // STM32F446RE
        FlashArea stm32f446reFlashAreas = new FlashArea(1, true);
        stm32f446reFlashAreas.addSegment(0x4000, 3);
        stm32f446reFlashAreas.addSegment(0x10000, 1);
        stm32f446reFlashAreas.addSegment(0x20000, 3);
        // Same arguments as the F446VE except the second short, 5 versus 4.
        STMicroelectronics stm32f446re = new STMicroelectronics((short) 4, (short) 5, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 1, 0x8000000 | 0x00004000, 0x000008, 0x20000000, true, stm32f446reFlashAreas, true);
        stm32f446re.setMaxFrequency(180000000.0);
        dspInfo.add(stm32f446re);

        // STM32F407VE
        FlashArea stm32f407veFlashAreas = new FlashArea(1, true);
        // Same layout and count as the F407ZE.
        stm32f407veFlashAreas.addSegment(0x4000, 3);
        stm32f407veFlashAreas.addSegment(0x10000, 1);
        stm32f407veFlashAreas.addSegment(0x20000, 3);
        // This is the only F4 entry to use the longer constructor, passing 8 as the trailing int.
        STMicroelectronics stm32f407ve_8 = new STMicroelectronics((short) 4, (short) 6, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 1, 0x8000000 | 0x00004000, 0x000008, 0x20000000, true, stm32f407veFlashAreas, true, 8);
        stm32f407ve_8.setMaxFrequency(168000000.0);
        dspInfo.add(stm32f407ve_8);

        // STM32F051R8
        FlashArea stm32f051r8FlashAreas = new FlashArea(16, true);
        // 16 + 48 = 64. The final address 0x200000C0 is shared only with the other F0 entries; the
        // rest of the STM32 entries pass 0x20000000.
        stm32f051r8FlashAreas.addSegment(0x400, 48);
        STMicroelectronics stm32f051r8 = new STMicroelectronics((short) 5, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00004000, 64, 0x200000C0, true, stm32f051r8FlashAreas, true);
        stm32f051r8.setMaxFrequency(48000000.0);
        dspInfo.add(stm32f051r8);

        // STM32F051C8
        FlashArea stm32f051c8FlashAreas = new FlashArea(16, true);
        // Same arguments as the F051R8 except the second short, 2 versus 1.
        stm32f051c8FlashAreas.addSegment(0x400, 48);
        STMicroelectronics stm32f051c8 = new STMicroelectronics((short) 5, (short) 2, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00004000, 64, 0x200000C0, true, stm32f051c8FlashAreas, true);
        stm32f051c8.setMaxFrequency(48000000.0);
        dspInfo.add(stm32f051c8);

        // STM32F072RB
        FlashArea stm32f072rbFlashAreas = new FlashArea(8, true);
        // 8 × 0x800 = 0x4000 is the offset, and 8 + 56 = 64 is the count.
        stm32f072rbFlashAreas.addSegment(0x800, 56);
        STMicroelectronics stm32f072rb = new STMicroelectronics((short) 5, (short) 3, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00004000, 64, 0x200000C0, true, stm32f072rbFlashAreas, true);
        stm32f072rb.setMaxFrequency(48000000.0);
        dspInfo.add(stm32f072rb);

        // STM32F303RE
        FlashArea stm32f303reFlashAreas = new FlashArea(8, true);
        // 8 + 248 = 256, and the segments total 248 × 0x800 = 0x7C000.
        stm32f303reFlashAreas.addSegment(0x800, 248);
        STMicroelectronics stm32f303re = new STMicroelectronics((short) 6, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00004000, 256, 0x20000000, true, stm32f303reFlashAreas, true);
        stm32f303re.setMaxFrequency(72000000.0);
        dspInfo.add(stm32f303re);

        // STM32F303RB
        FlashArea stm32f303rbFlashAreas = new FlashArea(8, true);
        // 8 + 120 = 128, and 120 × 0x800 = 0x3C000.
        stm32f303rbFlashAreas.addSegment(0x800, 120);
        STMicroelectronics stm32f303rb = new STMicroelectronics((short) 6, (short) 2, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00004000, 128, 0x20000000, true, stm32f303rbFlashAreas, true);
        stm32f303rb.setMaxFrequency(72000000.0);
        dspInfo.add(stm32f303rb);

        // STM32F302RD
        FlashArea stm32f302rdFlashAreas = new FlashArea(16, true);
        // 16 × 0x800 = 0x8000 is the offset, and 16 + 176 = 192. The segments total 176 × 0x800 =
        // 0x58000.
        stm32f302rdFlashAreas.addSegment(0x800, 176);
        STMicroelectronics stm32f302rd = new STMicroelectronics((short) 6, (short) 3, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00008000, 192, 0x20000000, true, stm32f302rdFlashAreas, true);
        stm32f302rd.setMaxFrequency(72000000.0);
        dspInfo.add(stm32f302rd);

        // STM32F302R8
        FlashArea stm32f302r8FlashAreas = new FlashArea(8, true);
        // 8 + 24 = 32, and 24 × 0x800 = 0xC000.
        stm32f302r8FlashAreas.addSegment(0x800, 24);
        STMicroelectronics stm32f302r8 = new STMicroelectronics((short) 6, (short) 4, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00004000, 32, 0x20000000, true, stm32f302r8FlashAreas, true);
        stm32f302r8.setMaxFrequency(72000000.0);
        dspInfo.add(stm32f302r8);

        // STM32G0B1RE
        FlashArea stm32g0b1reFlashAreas = new FlashArea(8, true);
        // 8 + 248 = 256. This entry uses the longer constructor with a trailing 64.
        stm32g0b1reFlashAreas.addSegment(0x800, 248);
        STMicroelectronics stm32g0b1re = new STMicroelectronics((short) 7, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00004000, 256, 0x20000000, true, stm32g0b1reFlashAreas, true, 64);
        stm32g0b1re.setMaxFrequency(64000000.0);
        dspInfo.add(stm32g0b1re);

        // STM32G0B1RB
        FlashArea stm32g0b1rbFlashAreas = new FlashArea(6, true);
        // 6 × 0x800 = 0x3000 is the offset, and 6 + 58 = 64 is the count.
        stm32g0b1rbFlashAreas.addSegment(0x800, 58);
        STMicroelectronics stm32g0b1rb = new STMicroelectronics((short) 7, (short) 2, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00003000, 64, 0x20000000, true, stm32g0b1rbFlashAreas, true, 64);
        stm32g0b1rb.setMaxFrequency(64000000.0);
        dspInfo.add(stm32g0b1rb);

        // STM32G474RE
        FlashArea stm32g474reFlashAreas = new FlashArea(8, true);
        // Same layout and count as the G0B1RE, at a higher frequency.
        stm32g474reFlashAreas.addSegment(0x800, 248);
        STMicroelectronics stm32g474re = new STMicroelectronics((short) 8, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00004000, 256, 0x20000000, true, stm32g474reFlashAreas, true, 64);
        stm32g474re.setMaxFrequency(170000000.0);
        dspInfo.add(stm32g474re);

        // STM32G474RB
        FlashArea stm32g474rbFlashAreas = new FlashArea(6, true);
        // Same layout and count as the G0B1RB.
        stm32g474rbFlashAreas.addSegment(0x800, 58);
        STMicroelectronics stm32g474rb = new STMicroelectronics((short) 8, (short) 2, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00003000, 64, 0x20000000, true, stm32g474rbFlashAreas, true, 64);
        stm32g474rb.setMaxFrequency(170000000.0);
        dspInfo.add(stm32g474rb);

        // STM32G474ME
        FlashArea stm32g474meFlashAreas = new FlashArea(8, true);
        // Same arguments as the G474RE except the second short, 3 versus 1.
        stm32g474meFlashAreas.addSegment(0x800, 248);
        STMicroelectronics stm32g474me = new STMicroelectronics((short) 8, (short) 3, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00004000, 256, 0x20000000, true, stm32g474meFlashAreas, true, 64);
        stm32g474me.setMaxFrequency(170000000.0);
        dspInfo.add(stm32g474me);

        // STM32H562ZG
        FlashArea stm32h562zgFlashAreas = new FlashArea(4, true);
        // 4 × 0x2000 = 0x8000 is the offset, and 4 + 124 = 128. This entry also uses a trailing
        // 128.
        stm32h562zgFlashAreas.addSegment(0x2000, 124);
        STMicroelectronics stm32h562zg = new STMicroelectronics((short) 9, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00008000, 128, 0x20000000, true, stm32h562zgFlashAreas, true, 128);
        stm32h562zg.setMaxFrequency(250000000.0);
        dspInfo.add(stm32h562zg);

        // STM32H563ZI
        FlashArea stm32h563ziFlashAreas = new FlashArea(8, true);
        // 8 × 0x2000 = 0x10000 is the offset, and 8 + 248 = 256. The segments total 248 × 0x2000 =
        // 0x1F0000.
        stm32h563ziFlashAreas.addSegment(0x2000, 248);
        STMicroelectronics stm32h563zi = new STMicroelectronics((short) 9, (short) 2, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00010000, 256, 0x20000000, true, stm32h563ziFlashAreas, true, 128);
        stm32h563zi.setMaxFrequency(250000000.0);
        dspInfo.add(stm32h563zi);

        // STM32H562VG
        FlashArea stm32h562vgFlashAreas = new FlashArea(4, true);
        // Same arguments as the H562ZG except the second short, 3 versus 1.
        stm32h562vgFlashAreas.addSegment(0x2000, 124);
        STMicroelectronics stm32h562vg = new STMicroelectronics((short) 9, (short) 3, (short) 32, (short) 8, (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 8, 0x8000000 | 0x00008000, 128, 0x20000000, true, stm32h562vgFlashAreas, true, 128);
        stm32h562vg.setMaxFrequency(250000000.0);
        dspInfo.add(stm32h562vg);

        // R5F562TA62DFP
        FlashArea r5f562tea62dfpFlashAreas = new FlashArea(21, true);
        // 13 × 0x4000 + 8 × 0x1000 = 0x34000 + 0x8000 = 0x3C000 across 21 segments.
        r5f562tea62dfpFlashAreas.addSegment(0x4000, 13);
        r5f562tea62dfpFlashAreas.addSegment(0x1000, 8);
        // Flash start is a negative (sign-extended) address
        Renesas r5f562tea62dfp = new Renesas((short) 1, (short) 1, (short) 32, (short) 8,
                (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 21, -245760L, 22, 0x0000000, true, r5f562tea62dfpFlashAreas, true);
        // -245760L is -0x3C000, and as a 32-bit two's-complement value it reads 0xFFFC4000. Its
        // magnitude equals the 0x3C000 segment total built just above.
        r5f562tea62dfp.setMaxFrequency(100000000.0);
        dspInfo.add(r5f562tea62dfp);

        // R5F562GA62DFP
        FlashArea r5f562gea62dfpFlashAreas = new FlashArea(21, true);
        // Builds the same two-size layout as the R5F562TA62DFP in its own FlashArea.
        r5f562gea62dfpFlashAreas.addSegment(0x4000, 13);
        r5f562gea62dfpFlashAreas.addSegment(0x1000, 8);
        // Same arguments as the previous Renesas entry except the second short, 2 versus 1.
        Renesas r5f562gea62dfp = new Renesas((short) 1, (short) 2, (short) 32, (short) 8,
                (short) 0, (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 21, -245760L, 22, 0x0000000, true, r5f562gea62dfpFlashAreas, true);
        r5f562gea62dfp.setMaxFrequency(100000000.0);
        dspInfo.add(r5f562gea62dfp);

        // MPC5346L
        FlashArea mpc5346lFlashAreas = new FlashArea(6, true);
        // 2 × 0x20000 + 2 × 0x40000 = 0xC0000. The FlashArea argument plus the segments, 6 + 4,
        // gives the 10 passed below.
        mpc5346lFlashAreas.addSegment(0x20000, 2);
        mpc5346lFlashAreas.addSegment(0x40000, 2);
        // This is the only device entry passing false in the boolean before the flash area. Its
        // start address 0x0040000 equals 2 × 0x20000.
        Freescale mpc5346l = new Freescale((short) 2, (short) 1, (short) 32, (short) 8, (short) 0,
                (short) 1, (short) 2, (short) 3, (short) 2, (short) 4, 1, 0x0040000, 10, 0x40000000, false, mpc5346lFlashAreas, true, 64);
        mpc5346l.setMaxFrequency(120000000.0);
        dspInfo.add(mpc5346l);

        // KEBA KeControl
        Keba keba1 = new Keba((short) 1, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1,
                (short) 2, (short) 3, (short) 2, (short) 4, true);
        // Uses an 11-argument constructor: the two leading shorts, the shared 32-bit tuple and a
        // boolean. It has no flash area, addresses or frequency.
        dspInfo.add(keba1);

        // Infineon XMC4800

        FlashArea areaXmc4800f144k2048FlashAreas = new FlashArea(8, true);
        // 1 × 0x20000 + 7 × 0x40000 = 0x1E0000, and 8 + 8 = 16 = 0x10 is the count below.
        areaXmc4800f144k2048FlashAreas.addSegment(0x00020000, 1);
        areaXmc4800f144k2048FlashAreas.addSegment(0x00040000, 7);

        // Infineon entries pass a larger int (0xFF00 here) before the start address 0x0C020000 and
        // end with a trailing 2048.
        Infineon xmc4800f144k2048 = new Infineon((short) 1, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1,
                (short) 2, (short) 3, (short) 2, (short) 4, 0xFF00, 0x0C020000, 0x10, 0x1FFE8000, true, areaXmc4800f144k2048FlashAreas, true, 2048);
        xmc4800f144k2048.setMaxFrequency(144000000.0);
        dspInfo.add(xmc4800f144k2048);

        // The 100-pin variant builds an identical layout in a separate FlashArea object.
        FlashArea area4800f100k2048FlashAreas = new FlashArea(8, true);
        area4800f100k2048FlashAreas.addSegment(0x00020000, 1);
        area4800f100k2048FlashAreas.addSegment(0x00040000, 7);

        // Same arguments as the previous XMC4800 entry except the second short, 2 versus 1.
        Infineon xmc4800f100k2048 = new Infineon((short) 1, (short) 2, (short) 32, (short) 8, (short) 0, (short) 1,
                (short) 2, (short) 3, (short) 2, (short) 4, 0xFF00, 0x0C020000, 0x10, 0x1FFE8000, true, area4800f100k2048FlashAreas, true, 2048);
        xmc4800f100k2048.setMaxFrequency(144000000.0);
        dspInfo.add(xmc4800f100k2048);

        // Infineon XMC4700

        FlashArea areaxmc4700f144k2048FlashAreas = new FlashArea(8, true);
        areaxmc4700f144k2048FlashAreas.addSegment(0x00020000, 1);
        areaxmc4700f144k2048FlashAreas.addSegment(0x00040000, 7);

        // The XMC4700 entries repeat the XMC4800 arguments and layout, with 2 as the first short.
        Infineon xmc4700f144k2048 = new Infineon((short) 2, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1,
                (short) 2, (short) 3, (short) 2, (short) 4, 0xFF00, 0x0C020000, 0x10, 0x1FFE8000, true, areaxmc4700f144k2048FlashAreas, true, 2048);
        xmc4700f144k2048.setMaxFrequency(144000000.0);
        dspInfo.add(xmc4700f144k2048);

        FlashArea area4700f100k2048FlashAreas = new FlashArea(8, true);
        area4700f100k2048FlashAreas.addSegment(0x00020000, 1);
        area4700f100k2048FlashAreas.addSegment(0x00040000, 7);

        Infineon xmc4700f100k2048 = new Infineon((short) 2, (short) 2, (short) 32, (short) 8, (short) 0, (short) 1,
                (short) 2, (short) 3, (short) 2, (short) 4, 0xFF00, 0x0C020000, 0x10, 0x1FFE8000, true, area4700f100k2048FlashAreas, true, 2048);
        xmc4700f100k2048.setMaxFrequency(144000000.0);
        dspInfo.add(xmc4700f100k2048);

        // Infineon XMC4400

        FlashArea areaxmc4400f100k512FlashAreas = new FlashArea(8, true);
        // 0x20000 + 0x40000 = 0x60000, and 8 + 2 = 10 = 0xA.
        areaxmc4400f100k512FlashAreas.addSegment(0x00020000, 1);
        areaxmc4400f100k512FlashAreas.addSegment(0x00040000, 1);

        // The int 0x300 and final address 0x1FFFC000 differ from the XMC4800's 0xFF00 and
        // 0x1FFE8000.
        Infineon xmc4400f100k512 = new Infineon((short) 3, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1,
                (short) 2, (short) 3, (short) 2, (short) 4, 0x300, 0x0C020000, 0xA, 0x1FFFC000, true, areaxmc4400f100k512FlashAreas, true, 2048);
        xmc4400f100k512.setMaxFrequency(120000000.0);
        dspInfo.add(xmc4400f100k512);

        // Infineon XMC4500

        FlashArea areaxmc4500f100k1024FlashAreas = new FlashArea(8, true);
        // 0x20000 + 3 × 0x40000 = 0xE0000, and 8 + 4 = 12 = 0xC.
        areaxmc4500f100k1024FlashAreas.addSegment(0x00020000, 1);
        areaxmc4500f100k1024FlashAreas.addSegment(0x00040000, 3);

        Infineon xmc4500f100k1024 = new Infineon((short) 4, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1,
                (short) 2, (short) 3, (short) 2, (short) 4, 0xF00, 0x0C020000, 0xC, 0x30000000, true, areaxmc4500f100k1024FlashAreas, true, 2048);
        xmc4500f100k1024.setMaxFrequency(120000000.0);
        dspInfo.add(xmc4500f100k1024);

        // Infineon TC3xx
        FlashArea areaTC387QP = new FlashArea(4, true);
        // 636 × 0x4000 = 0x9F0000, and 4 + 636 = 640 = 0x280. Also 4 × 0x4000 = 0x10000, the
        // offset in 0x80010000.
        areaTC387QP.addSegment(0x4000, 636);

        // The L suffix makes 0x80010000 the positive long 2147549184; as an int literal it would
        // be -2147418112. Both TC3xx entries pass false after the flash area, where every other
        // device passes true.
        Infineon tc387qp = new Infineon((short) 5, (short) 1, (short) 32, (short) 8, (short) 0, (short) 1,
                (short) 2, (short) 3, (short) 2, (short) 4, 0x200, 0x80010000L, 0x280, 0x70000000, true, areaTC387QP, false, 256);
        tc387qp.setMaxFrequency(300000000.0);
        dspInfo.add(tc387qp);

        FlashArea areaTC375TP = new FlashArea(4, true);
        // 380 × 0x4000 = 0x5F0000, and 4 + 380 = 384 = 0x180.
        areaTC375TP.addSegment(0x4000, 380);

        Infineon tc375tp = new Infineon((short) 5, (short) 2, (short) 32, (short) 8, (short) 0, (short) 1,
                (short) 2, (short) 3, (short) 2, (short) 4, 0x200, 0x80010000L, 0x180, 0x70000000, true, areaTC375TP, false, 256);
        tc375tp.setMaxFrequency(300000000.0);
        dspInfo.add(tc375tp);

        // Returns every entry added above in insertion order, with the generics first; nothing is
        // filtered, sorted or deduplicated.
        return dspInfo;
    }

    /**
     * Writes each catalogue entry through saveXML, one at a time, with progress on standard
     * output. The command-line arguments are not read.
     */
    public static void main(String[] args)
    {
        List<ProcessorInfo> dspInfo = createAll();

        // The loop body is the single try statement, so a failure on one entry is reported and the
        // loop moves on to the next.
        for (ProcessorInfo curInfo : dspInfo)
            try
            {
                // Uses print rather than println so that the outcome text lands on the same line.
                System.out.print("Writing " + curInfo.getType() + "... ");
                curInfo.saveXML();
                // Reached only when saveXML returns normally.
                System.out.println("SUCCESS");
            }
            catch (IOException ioex)
            {
                // This clause must come before the general Exception clause, since Java rejects a
                // catch for a subclass placed after its superclass. The exception's own message is
                // not printed.
                System.out.println("IO error (maybe read-only)");
            }
            catch (Exception ex)
            {
                // Catches every other exception, unchecked ones included, and prints only
                // getMessage, which can be null and then appears as "null".
                System.out.println("Fatal error: " + ex.getMessage());
            }
    }
}
