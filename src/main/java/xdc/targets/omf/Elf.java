/*
 * Maps an ELF file read-only, checks its identification bytes to choose the word size and byte
 * order, keeps the ELF header as text and keeps six fields from each section header. parseSymbols
 * must follow a successful parse, because it reads the same mapped buffer and section array. It
 * walks every symbol table, looks up each name in the string table that the section links to, and
 * gives each symbol an nm letter. The symbols are then sorted by address. whatis, addSymbols and
 * getNMArray all work on that one sorted list, which parse empties first.
 */
package xdc.targets.omf;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Reads the header, section headers and symbol tables of an ELF32 or ELF64 file.
 */
public class Elf {

    /**
     * A symbol as 'nm' lists it.
     */
    public static class NMEntry {
        public long addr;
        public char type;
        public String name;

        /**
         * Returns the nm line of this symbol; arch, the address size in bits, sets its width.
         */
        public String toString(int arch) {
            // Undefined symbols ('U' and 'w') get blanks instead of an address, so columns stay
            // aligned: with arch 64 the address is 16 hex digits, with arch 32 it is 8.
            return ("Uw".indexOf(type) >= 0 ? " ".repeat(arch / 4)
                : String.format("%0" + arch / 4 + "x", addr)) + " " + type + " " + name;
        }
    }

    private RandomAccessFile file;
    private ByteBuffer buf;
    private int arch;
    private String header;

    // sh_type, sh_flags, sh_addr, sh_offset, sh_size and sh_link of each section
    private long[][] sections;

    // the symbols, sorted by address
    private ArrayList<NMEntry> symbols = new ArrayList<NMEntry>();

    /**
     * Opens fileName and reads its ELF header and section headers.
     * Returns "" on success, else the reason it failed.
     */
    public String parse(String fileName) {
        symbols.clear();
        try {
            close();
            file = new RandomAccessFile(fileName, "r");
            // The whole file is mapped at once, and every later read is an absolute or positioned
            // access into this buffer.
            buf = file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            // A new buffer is big-endian, so the ELF magic number matches as one int, and getShort
            // puts EI_CLASS in the high byte and EI_DATA in the low byte. For ELF64 little-endian
            // the bytes 2, 1 give 0x0201, so arch is 2*32=64 and data is 1. A bad magic gives 0,
            // and so arch 0.
            int data = buf.getInt() == 0x7f454c46 ? buf.getShort() : 0;
            arch = (data >> 8) * 32;
            data &= 0xff;
            if ((arch != 32 && arch != 64) || (data != 1 && data != 2)) {
                throw new IOException("not an ELF32 or ELF64 file");
            }
            // Byte 16 is where e_ident ends, and the byte order must be set before any field wider
            // than a byte is read.
            buf.order(data == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN).position(16);
            header = "class: ELF" + arch + "\ndata: " + (data == 1 ? "little" : "big") + "-endian";
            String[] names = ("e_type e_machine e_version e_entry e_phoff e_shoff e_flags"
                + " e_ehsize e_phentsize e_phnum e_shentsize e_shnum e_shstrndx").split(" ");
            long[] h = new long[names.length];
            for (int k = 0; k < h.length; k++) {
                // e_entry, e_phoff and e_shoff are addresses or offsets, in hex
                boolean word = k >= 3 && k <= 5;
                // The field sizes follow the ELF header layout: e_version and e_flags are 4 bytes,
                // the three address fields are a word, and the rest are 2 bytes.
                h[k] = read(word ? arch / 8 : k == 2 || k == 6 ? 4 : 2);
                header += "\n" + names[k] + ": " + (word ? "0x" + Long.toHexString(h[k]) : h[k]);
            }
            // h[11] is e_shnum, h[5] is e_shoff and h[10] is e_shentsize.
            sections = new long[(int) h[11]][];
            for (int s = 0; s < sections.length; s++) {
                // The +4 skips sh_name, so reading starts at sh_type.
                buf.position((int) (h[5] + s * h[10]) + 4);
                // sh_type and sh_link are 4 bytes in both classes, and the four fields between
                // them are one word each.
                sections[s] = new long[] {read(4), read(arch / 8), read(arch / 8),
                    read(arch / 8), read(arch / 8), read(4)};
            }
            return "";
        } catch (IOException | RuntimeException e) {
            try {
                close();
            } catch (IOException ce) {
            }
            return e instanceof IOException ? e.getMessage() : "truncated or corrupt file";
        }
    }

    /**
     * Reads an unsigned value of n bytes at the buffer's position.
     */
    private long read(int n) {
        return n == 2 ? buf.getShort() & 0xffff : n == 4 ? buf.getInt() & 0xffffffffL : buf.getLong();
    }

    /**
     * Returns the ELF header, one "name: value" a line.
     */
    public String toString() {
        return header;
    }

    /**
     * Reads every SHT_SYMTAB section into the symbol table, sorted by address.
     */
    public void parseSymbols() throws IOException {
        // This is the size of one symbol entry: 16 bytes in ELF32 and 24 in ELF64.
        int size = arch == 32 ? 16 : 24;
        for (long[] sh : sections) {
            // Only SHT_SYMTAB (type 2) is read, so a stripped file yields no symbols.
            if (sh[0] != 2) {
                continue;
            }
            // sh_link of the symbol table is the index of its string table, and [3] is that
            // section's file offset.
            int strtab = (int) sections[(int) sh[5]][3];
            // Entry 0 is the reserved null symbol, so the scan starts one entry in.
            for (int p = (int) sh[3] + size; p < sh[3] + sh[4]; p += size) {
                // st_info and st_shndx sit at different offsets because ELF32 puts st_value and
                // st_size before them, while ELF64 puts them after.
                int info = buf.get(p + (arch == 32 ? 12 : 4)) & 0xff;
                int shndx = buf.getShort(p + (arch == 32 ? 14 : 6)) & 0xffff;
                StringBuilder name = new StringBuilder();
                // st_name is at offset 0 in both classes and is an offset into the string table.
                // The name is read up to its NUL byte.
                for (int c = strtab + buf.getInt(p); buf.get(c) != 0; c++) {
                    name.append((char) (buf.get(c) & 0xff));
                }
                // STT_SECTION and STT_FILE symbols are not listed
                if ((info & 0xf) == 3 || (info & 0xf) == 4 || name.length() == 0) {
                    continue;
                }
                NMEntry e = new NMEntry();
                e.addr = arch == 32 ? buf.getInt(p + 4) & 0xffffffffL : buf.getLong(p + 8);
                e.name = name.toString();
                int bind = info >> 4;
                if (shndx == 0) {
                    // A weak undefined symbol prints as 'w' and any other undefined one as 'U'.
                    // Since bind is 2 for weak, the lowercasing below never touches 'U'.
                    e.type = bind == 2 ? 'w' : 'U';
                } else if (bind == 2) {
                    e.type = 'W';
                } else if (shndx == 0xfff1) {
                    e.type = 'A';
                } else if (shndx == 0xfff2) {
                    e.type = 'C';
                } else {
                    // Flag bit 4 (executable) gives 'T' and SHT_NOBITS gives 'B'. Otherwise bit 1
                    // (writable) gives 'D', bit 2 (allocated) gives 'R', and anything else gives
                    // 'N'.
                    long[] s = sections[shndx];
                    e.type = (s[1] & 4) != 0 ? 'T' : s[0] == 8 ? 'B'
                        : (s[1] & 1) != 0 ? 'D' : (s[1] & 2) != 0 ? 'R' : 'N';
                }
                // Local binding lowercases the letter, so a local symbol in a text section prints
                // as 't'.
                if (bind == 0) {
                    e.type = Character.toLowerCase(e.type);
                }
                symbols.add(e);
            }
        }
        // List.sort is stable, so symbols with equal addresses keep their symbol-table order.
        symbols.sort(Comparator.comparingLong(e -> e.addr));
    }

    /**
     * Returns the defined symbol with the greatest address not above addr, or null.
     */
    public NMEntry whatis(long addr) {
        NMEntry found = null;
        for (NMEntry e : symbols) {
            // On ties the later entry wins because the list is sorted. For example, with _start at
            // 0x8000 and loop at 0x8004, address 0x8005 gives loop.
            if (e.addr <= addr && "Uw".indexOf(e.type) < 0) {
                found = e;
            }
        }
        return found;
    }

    /**
     * Adds the symbols of other to this table, which stays sorted by address.
     */
    public void addSymbols(Elf other) {
        symbols.addAll(other.symbols);
        // The merged list shares its NMEntry objects with other.
        symbols.sort(Comparator.comparingLong(e -> e.addr));
    }

    /**
     * Returns the symbol table.
     */
    public NMEntry[] getNMArray() {
        return symbols.toArray(new NMEntry[0]);
    }

    /**
     * Returns the address size of the file in bits, 32 or 64.
     */
    public int getArch() {
        return arch;
    }

    /**
     * Closes the file, if one is open.
     */
    public void close() throws IOException {
        if (file != null) {
            file.close();
            file = null;
        }
    }
}
