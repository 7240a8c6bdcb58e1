/*
 * Points System.out at a buffer, runs Nm.main, and checks the text it prints for two sample files:
 * the listings, the -s header, the -w address lookups, the -a merged listing, how a missing file
 * is handled, and the usage text.
 */
package xdc.targets.omf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

/**
 * Runs Nm on an ELF32 big-endian executable and an ELF64 little-endian object file.
 */
public class NmTest {

    static final String ARM = "src/test/resources/arm.elf";
    static final String X64 = "src/test/resources/x64.o";

    /**
     * Returns what Nm prints for args.
     */
    static String nm(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes sure everything printed reaches the byte buffer before it is read.
        System.setOut(new PrintStream(bytes, true));
        try {
            Nm.main(args);
        } finally {
            // Restoring System.out in finally means a failing run does not leave later tests
            // printing into a dead buffer.
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void listsSymbolsOfEachFile() {
        String out = nm(ARM, X64);
        assertTrue(out.startsWith(ARM + ":\n00008000 T _start\n00008004 t loop\n00009008 D counter\n"));
        assertTrue(out.contains("0000900c b buf\n"));
        // All of these x64 symbols are at 0, so they appear in symbol-table order. The undefined
        // ext shows 16 blanks in place of its address.
        assertTrue(out.contains("00080000 B _stack\n\n" + X64 + ":\n0000000000000000 d local_data\n"
            + "0000000000000000 B zero\n0000000000000000 R ro\n0000000000000000 W weakfn\n"
            + "                 U ext\n"));
        assertTrue(out.endsWith("                 w weakref\n0000000000000004 C cvar\n"
            + "000000000000000b t helper\n0000000000000012 T main\n"));
    }

    @Test
    public void printsHeader() {
        String out = nm("-s", ARM);
        assertTrue(out.contains("class: ELF32\ndata: big-endian\ne_type: 2\ne_machine: 40\n"
            + "e_version: 1\ne_entry: 0x8000\ne_phoff: 0x34\ne_shoff: 0x1228\n"));
        assertTrue(out.contains("e_shnum: 10\ne_shstrndx: 9\n00008000 T _start\n"));
        assertTrue(nm("-s", X64).contains("class: ELF64\ndata: little-endian\ne_type: 1\ne_machine: 62\n"));
    }

    @Test
    public void findsSymbolAtOrBelowAddress() {
        // "10" is taken as 0x10, which is below the lowest ARM symbol at 0x8000, so no symbol
        // matches.
        assertTrue(nm("-w", "0x8005", "-w", "10", ARM).startsWith(ARM + ":\n0x8005 t loop\n"
            + "0x10 is not bounded above by any symbol\n00008000 T _start\n"));
        // the undefined symbols sort after weakfn at 0, but never match
        assertTrue(nm("-w", "0", X64).startsWith(X64 + ":\n0x0 W weakfn\n"));
    }

    @Test
    public void mergesSymbolsOfAllFiles() {
        String out = nm("-a", ARM, X64);
        // With -a, each file name is printed with no listing under it, and one merged list follows
        // the last name.
        assertTrue(out.startsWith(ARM + ":\n\n" + X64 + ":\n00000000 d local_data\n"));
        assertTrue(out.contains("00000012 T main\n00008000 T _start\n"));
        assertTrue(out.endsWith("00080000 B _stack\n"));
    }

    @Test
    public void reportsMissingFileAndGoesOn() {
        assertTrue(nm("missing.o", ARM).startsWith("missing.o:\n"
            + "Error: can't parse missing.o: missing.o (No such file or directory)\n\n" + ARM + ":\n0000"));
    }

    @Test
    public void showsUsageForEmptyArgumentOrLoneDash() throws Exception {
        for (String arg : new String[] {"", "-"}) {
            // A separate JVM is started so that the exit status and the error stream can be
            // checked.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                "target/classes", Nm.class.getName(), arg).start();
            assertTrue(new String(p.getErrorStream().readAllBytes()).startsWith("Nm [-s] [-n]"));
            assertEquals(1, p.waitFor());
        }
    }
}
