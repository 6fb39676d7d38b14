/*
 * Copies one job's staging files from a source directory into a destination directory. Files whose
 * names start with the job id and "_" and end in .bcp are each written into their own zip archive,
 * and those ending in .xml are written as plain files. moveStagingFiles selects the two groups
 * with case-insensitive name filters and hands them to moveBCPs and moveXMLs, which pass each file
 * through process. process streams the file through the two static buffers and drops every
 * carriage return; createOutputStream chooses the zip or plain target, write sends each chunk, and
 * close finishes the stream. The source files stay where they are.
 */
package com.vallaza.informialink.services.impl;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class StagingFileStreamer {

    private static Logger log = Logger.getLogger(StagingFileStreamer.class);

    /**
     * Both buffers are static, so every call of process reuses the same two arrays. The write
     * buffer is larger than the read buffer, but a chunk never grows, because bytes are only ever
     * dropped from it.
     */
    private static byte[] bytesRead = new byte[2048];

    private static byte[] bytesWrite = new byte[4096];

    private String jobId;

    public StagingFileStreamer(String jobId) {
        super();
        this.jobId = jobId;
    }

    /**
     * BCP files are handled before XML files. An exception from either group ends the call, and
     * any files already written stay in the destination.
     */
    public void moveStagingFiles(String sourceDirPath, String destinationDirPath) throws Exception {

        log.info("|-->moveStagingFiles");

        File sourceDir = new File(sourceDirPath);

        File destinationDir = new File(destinationDirPath);

        if (!destinationDir.exists()) {
            log.info("DestinationDir does not exist, creating one...");
            // mkdir creates only the last directory level. If a parent is missing, that shows up
            // later as a FileNotFoundException when the first output file is opened.
            destinationDir.mkdir();
        }

        // Pick only this job's bcp files from the source directory.
        File[] bcpFiles = sourceDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                String extension = ".BCP";

                String fileName = file.getName();

                int endLen = extension.length();
                boolean isBCPFile = fileName.regionMatches(true, fileName.length() - endLen, extension, 0, endLen);

                // The extension matches in any case and the job id followed by "_" as a prefix, so
                // job "12" does not pick up "123_T.bcp". Names shorter than the extension never match.
                return isBCPFile && fileName.startsWith(StagingFileStreamer.this.jobId + "_");
            }
        });

        moveBCPs(bcpFiles, destinationDir);

        // Pick only xml files from the source directory.
        File[] xmlFiles = sourceDir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                String extension = ".XML";

                String fileName = file.getName();

                int endLen = extension.length();
                // This is the same rule as the BCP filter but with the .xml extension, so
                // "12_meta.XML" matches for job 12.
                boolean isXMLFile = fileName.regionMatches(true, fileName.length() - endLen, extension, 0, endLen);

                return isXMLFile && fileName.startsWith(StagingFileStreamer.this.jobId + "_");
            }
        });

        moveXMLs(xmlFiles, destinationDir);

        log.info("|<--moveStagingFiles");
    }

    private static void moveBCPs(File[] bcpFiles, File destinationDir) throws Exception {

        log.info("Moving BCP files...");
        // Process the files in the source directory
        for (int fileCnt = 0; fileCnt < bcpFiles.length; fileCnt++) {

            process(bcpFiles[fileCnt], destinationDir, true);
            log.info("Moved and zipped " + bcpFiles[fileCnt].getName());

        } // End of BCP for loop
    }

    private static void moveXMLs(File[] xmlFiles, File destinationDir) throws Exception {

        log.info("Moving XML files...");

        for (int fileCnt = 0; fileCnt < xmlFiles.length; fileCnt++) {

            process(xmlFiles[fileCnt], destinationDir, false);
            log.info("Moved " + xmlFiles[fileCnt].getName());

        } // End of XML for loop
    }

    /**
     * isZipped selects the target: true wraps the copy in a zip archive, false writes a plain file
     * of the same name.
     */
    private static void process(File inFile, File destinationDir, boolean isZipped) throws Exception {

        try {
            // Reads the input stream
            FileInputStream inStream = new FileInputStream(inFile);

            // Creating an output stream
            OutputStream outStream = createOutputStream(destinationDir, inFile.getName(), isZipped);

            /* -- Read the input and write it into output stream -- */
            int nRead = 0;
            int nWrite = 0;
            FileChannel inChannel = inStream.getChannel();

            // The Bytebuffer is used to map the byte array provided
            ByteBuffer bytesReadBuffer = ByteBuffer.wrap(bytesRead);

            // read fills the wrapped array from the buffer's position and returns -1 only at end
            // of file. The clear at the end of each pass resets the position to 0; without it, a
            // full buffer would make every later read return 0 and the loop would never end.
            while ((nRead = inChannel.read(bytesReadBuffer)) != -1) {
                nWrite = 0;
                // Copy everything except carriage returns
                for (int i = 0; i < nRead; i++) {
                    // Each carriage return is dropped, so CRLF line endings become LF. For
                    // example, the 4-byte chunk "a\r\nb" is written as "a\nb", which is 3 bytes.
                    if (bytesRead[i] != '\r')
                        bytesWrite[nWrite++] = bytesRead[i];
                }
                write(outStream, bytesWrite, nWrite);
                bytesReadBuffer.clear();
            }

            close(inStream);
            close(outStream);

        } catch (FileNotFoundException e) {
            log.error("File not found while processing files.");
            log.error(e.getStackTrace());
            throw e;
        } catch (IOException e) {
            log.error("IOException while processing files.");
            log.error(e.getStackTrace());
            throw e;
        }
    }

    private static OutputStream createOutputStream(File destinationDir, String fileName, boolean isZipped) throws IOException {

        OutputStream out = null;

        try {
            if (isZipped) {
                // For "12_T.bcp" this gives "12_T.bcp.zip" in the destination, holding one entry
                // named "12_T.bcp" compressed at deflate level 8.
                String zipFileName = destinationDir.getPath() + File.separatorChar + fileName + ".zip";

                ZipOutputStream bcpZipOutStream = new ZipOutputStream(new FileOutputStream(new File(zipFileName)));
                bcpZipOutStream.setLevel(8);

                ZipEntry bcpZipEntry = new ZipEntry(fileName);

                bcpZipOutStream.putNextEntry(bcpZipEntry);

                out = bcpZipOutStream;
            } else {
                // Creating the output stream for XML
                FileOutputStream xmlOutStream = new FileOutputStream(new File(destinationDir, fileName));
                // A file of the same name already in the destination is overwritten.
                out = xmlOutStream;
            }
        } catch (IOException e) {
            log.error("IOException occured while creating output stream.");
            log.error(e.getStackTrace());
            throw e;
        }

        return out;
    }

    private static void write(OutputStream outStream, final byte[] bytesWrite, final int nWrite) throws IOException {

        try {
            if (outStream instanceof ZipOutputStream) {
                ZipOutputStream bcpZipOutStream = (ZipOutputStream) outStream;
                bcpZipOutStream.write(bytesWrite, 0, nWrite);
            } else {
                // The cast holds because createOutputStream returns only a ZipOutputStream or a
                // FileOutputStream.
                FileOutputStream xmlOutStream = (FileOutputStream) outStream;
                xmlOutStream.write(bytesWrite, 0, nWrite);
            }
        } catch (IOException e) {
            log.error("IOException occured while writing output stream.");
            log.error(e.getStackTrace());
            throw e;
        }
    }

    private static void close(Closeable stream) throws IOException {

        try {
            if (stream instanceof ZipOutputStream) {
                ZipOutputStream bcpZipOutStream = (ZipOutputStream) stream;
                // closeEntry finishes the archive's single entry, and close then ends the archive
                // and its underlying file stream.
                bcpZipOutStream.closeEntry();
            }

            stream.close();
        } catch (IOException e) {
            log.error("IOException occured while closing stream.");
            log.error(e.getStackTrace());
            throw e;
        }
    }
}
