package com.norvira.savemysnapsplus;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A zip built in memory: add files under entry names, close it, then read its bytes.
 */
public class ZipArchive {

    private ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private ZipOutputStream zip = new ZipOutputStream(bytes);

    public ZipArchive() {
    }

    /**
     * Adds the file at filePath under entryName.
     */
    public void add(String entryName, String filePath) throws IOException {
        FileInputStream in = new FileInputStream(filePath);
        try {
            zip.putNextEntry(new ZipEntry(entryName));
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                zip.write(buf, 0, len);
            }
            zip.closeEntry();
        } finally {
            in.close();
        }
    }

    public void closeZip() throws IOException {
        zip.close();
    }

    /**
     * The whole archive. Read it after closeZip, which writes the zip's directory.
     */
    public byte[] getBytes() {
        return bytes.toByteArray();
    }

}
