/*
 * Scans raw PDF bytes for "N G obj" headers and prints each object number with the byte offset
 * where its number begins. checkThis drives the run: readFile loads the whole file into one array,
 * parse builds a map sorted by object number, and outputMap prints it.
 */
package com.caltator.pdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CheckPDF  {

    /**
     * Maps object number to offset, and a later header with the same number replaces the earlier
     * entry. For "\n12 0 obj" with the newline at offset 9, i is 15; walking back, the second
     * space at 12 sets end to 11, the digits at 11 and 10 are passed, and the newline at 9 sets
     * start to 10, so 12 maps to 10.
     */
    TreeMap<Integer, Integer> parse(byte[] contents) throws Exception  {
        // iterate through the bytes and every time we find obj we'll go backwards to find the item number
        // and keep track of the byte location.  This will allow us to get back to the object easily

        TreeMap<Integer, Integer> retVal = new TreeMap<>();

        for (int i=0; i<contents.length; i++)  {
            if (contents[i] == 'o' && i+2<contents.length && contents[i+1] == 'b' && contents[i+2] == 'j' && contents[i-1] == ' ')  {
                int spaces = 0;
                int start = 0;
                int end = 0;
                boolean seenNumber = false;

                // The first space met is the one before "obj", the second ends the object number,
                // and the first non-digit after that marks where the number starts.
                for (int j=i; j>0; j--)  {
                    if (contents[j] == ' ')
                        spaces++;

                    if (spaces == 2 && end == 0) {
                        end = j - 1;
                    }

                    if (seenNumber && !(contents[j] >= 0x30 && contents[j] <= 0x39))  {
                        start = j + 1;
                        break;
                    }

                    if (end > 0)  {
                        seenNumber = true;
                    }
                }

                // "obj" with no object number before it, as in stream text, is not a header.
                if (end < start)
                    continue;

                byte buff[] = new byte[end - start + 1];
                System.arraycopy(contents, start, buff, 0, buff.length);
                int objId = Integer.parseInt(new String(buff));

                retVal.put(objId, start);
            }
        }

        return retVal;
    }

    /**
     * read may return fewer bytes than asked, so it loops until the array is full or the stream
     * ends; a file over Integer.MAX_VALUE bytes or a short read raises IOException.
     */
    byte[] readFile(String filename) throws Exception {
        File file = new File(filename);
        try (InputStream is = new FileInputStream(file)) {
            long length = file.length();
            if (length > Integer.MAX_VALUE) {
                throw new IOException("Too big file - " + file.getName());
            }
            byte[] bytes = new byte[(int) length];
            int offset = 0;
            int numRead;
            while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length-offset)) >= 0) {
                offset += numRead;
            }
            if (offset < bytes.length) {
                throw new IOException("Could not completely read file "+file.getName());
            }
            return bytes;
        }
    }

    void outputMap(TreeMap<Integer, Integer> objRefs) {
        Iterator<Map.Entry<Integer, Integer>> iter = objRefs.entrySet().iterator();

        while (iter.hasNext())  {
            Map.Entry<Integer, Integer> entry = iter.next();
            Integer item = entry.getKey();
            Integer pos = entry.getValue();

            System.out.println("item = " + item + " pos = " + pos);
        }

    }

    public void checkThis(String filename) throws Exception {
        byte buff[] = readFile(filename);

        TreeMap<Integer, Integer> objRefs = parse(buff);

        outputMap(objRefs);
    }
}
