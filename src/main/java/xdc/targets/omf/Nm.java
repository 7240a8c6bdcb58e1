package xdc.targets.omf;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A java implementation of the 'nm' utility for ELF files.
 */
public class Nm {

    /**
     * Allows access to 'nm-like' capabilities.
     *
     * args files        an array of file names to parse.
     */
    public static void main(String[] args) {

        int mergeFlag = 0;
        int hdrFlag = 0;
        int symFlag = 0;

        Elf elf = null;

        // result of the last parse; empty on success
        Object parseError = null;

        long haddr = 0;

        // usage string
        String usage = "Nm [-s] [-n] [w hex-addr] [elf-file ...]";

        // arrayList of Longs used to search for hex address
        ArrayList addrList = new ArrayList();

        // get the command line options
        int i = 0;
        for (; i < args.length; i++) {
            // The first non-empty argument without a leading dash ends option parsing. Any file name also
            // turns on symbol printing, even without -n.
            if (!args[i].isEmpty() && args[i].charAt(0) != '-') {
                // file names given, so the symbols are printed
                symFlag = 1;
                break;
            }
            switch (args[i].length() > 1 ? args[i].charAt(1) : ' ') {
                case 's':
                    hdrFlag = 1;
                    break;
                case 'n':
                    symFlag = 1;
                    break;
                case 'w':
                    // -w takes the next argument as its address, so the index skips past it.
                    i++;
                    if (i >= args.length) {
                        System.err.println(usage);
                        System.exit(1);
                    }
                    try {
                        String addr = args[i];
    			/* if the address starts with '0x'
    			 * then chop it off */
                        if (addr.startsWith("0x")) {
	    	        	addr = addr.substring(2);
                        }
                        // Parsed as hex, so "0x1f" and "1f" both give 31. A value that fails to
                        // parse is reported and dropped, and option parsing continues.
                        haddr = Long.parseLong(addr, 16);
                        addrList.add(Long.valueOf(haddr));
                    }
                    catch (NumberFormatException ne) {
                        System.out.println("NumberFormatException: " + ne.getMessage());
    	            }
                    break;
                case 'a':
                    mergeFlag = 1;
                    break;
                default:
                    System.err.println(usage);
                    System.exit(1);
            }
        }

        Elf resElf = null;
        
        try {
            // start search here
            elf = new Elf();
            parseError = null;

            // In merge mode the first file's Elf becomes the accumulator. Later files are added
            // into it and then closed, so it must stay open until the end.
            resElf = elf;

            // Continues from the index where option parsing stopped, so every argument from the
            // first non-dash one onward is treated as a file.
            for (; i < args.length; i++) {
            	// parseError is null only before the first file, so a blank line separates the output
            	// of each later file.
            	if (parseError != null) {
            		System.out.println("");
            	}
                System.out.println(args[i] + ":");

                // parse the contents of the current ELF file
              	parseError = elf.parse(args[i]);

                // if there was a parse error
                if (parseError != "") {
                    System.out.println("Error: can't parse " + 
    	              args[i] + ": " + parseError);
                }
    	        else {
                    if (hdrFlag != 0) {
                        // print out the ELF header info
                        System.out.println(elf.toString());
                    }
                    // parse the symbols in the current ELF file
            	    elf.parseSymbols();

            	    // Search for the address requested
            	    if (addrList.size() > 0) {
                        for (int j = 0; j < addrList.size(); j++) {
                            // Lookups run against each file on its own, before any merging.
                            Elf.NMEntry record = elf.whatis((Long)addrList.get(j));
                            String hex = "0x" +
                            	     Long.toHexString(((Long)addrList.get(j)).longValue());
                            if (record != null) {
                                System.out.println(hex + " " + 
                                	      record.type + " " +
	                    	          record.name);
                            }
                            else {
	            	                System.out.println(hex + " is not bounded above by any symbol");
            	                }
                        }
            	    }

                    // if the flag was set to print symbols
                    if (symFlag != 0) {
                        if (mergeFlag != 0) {
                            // merge the symbols
                            if (resElf != elf) {
                                resElf.addSymbols(elf);
                                // close current elf
                                elf.close();
                            }
                            // create new
                           elf = new Elf(); 
                        } else {
                            Elf.NMEntry[] nma = elf.getNMArray();
                            int arch = elf.getArch();

                            // print out the symbols in this ELF file
                            for (int j = 0; j < nma.length; j++) {
                                System.out.println(nma[j].toString(arch));
                            }
                        }
                    }
    	        }
            }
            // With -a, the merged table is printed once, after all files are read.
            if (symFlag != 0 && mergeFlag != 0) {
                Elf.NMEntry[] nma = resElf.getNMArray();
                int arch = resElf.getArch();

                // print out the merged symbols
                for (int j = 0; j < nma.length; j++) {
                    System.out.println(nma[j].toString(arch));
                }
            }
            resElf.close();
        } catch (IOException ie) {
            // An I/O error stops processing of any remaining files.
            System.err.println("" + ie);
        }
    }
}
