/*
 * Helper routines for files on external storage: checking the storage state, building CSV text
 * from a string table and writing it to a file, copying an input stream to a file with optional
 * decryption, and deleting folders. The CSV path runs createCsv first. createCsv validates the
 * table with isDataOK and picks a locale-dependent separator through chooseSeperator, and
 * createFile then writes the resulting text. All methods except checkThatSdCardOk are static, and
 * the class keeps no changing state between calls.
 */
package com.albeBex;

import android.os.Environment;

import com.albeBex.decryption.DecryptionMethod;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class FileUtils {
    private static String TAG= FileUtils.class.getSimpleName();

    public FileUtils() {
    }

    /**
     * Returns false when external storage is not mounted, or when a requested write or read check
     * fails on its root directory. With both flags false, a mounted card alone yields true.
     */
    public boolean checkThatSdCardOk(boolean writePermissions, boolean readPermissions){
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return false;
        } else {
            File sdCard = Environment.getExternalStorageDirectory();
            if (writePermissions && !sdCard.canWrite()) {
                return false;
            }
            if (readPermissions && !sdCard.canRead()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null on any null argument, on a target path that does not contain the external
     * storage root, or on an IOException while writing; otherwise it returns the written file.
     */
    public static File createFile(StringBuilder sb, String nameWithType, String pathToSave) {
        File file = null;
        FileOutputStream fileOut = null;


        if (sb== null || nameWithType== null || pathToSave== null) {return null;}
        if (!pathToSave.contains(android.os.Environment.getExternalStorageDirectory().getAbsolutePath())) {return null;}

        file = new File(pathToSave, nameWithType);

        try {

            fileOut = new FileOutputStream(file);
            BufferedWriter bwr;
            // The encoding depends on the language check: UTF-16 when it reports Russian and UTF-8
            // otherwise, so anything reading the file must decode it to match.
            if (Utils.isLangRussian()) {
                bwr = new BufferedWriter(new OutputStreamWriter(fileOut, "UTF-16"));
            } else {
                bwr = new BufferedWriter(new OutputStreamWriter(fileOut, "UTF-8"));
            }
            bwr.write(sb.toString());
            bwr.flush();
            // Closing the writer also closes fileOut, so the later close calls here and in finally
            // have no further effect.
            bwr.close();
            fileOut.flush();
            fileOut.close();

        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        } finally {
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return file;
    }

    /**
     * Builds CSV text with a header line from lineOfColumns, then one line per table row, each
     * value followed by the separator. It returns null when isDataOK rejects the input. Example
     * with separator ',' and header {"a","b"}: the header reads "a,b," with a trailing separator.
     */
    public static StringBuilder createCsv(String[][] table, String lineOfColumns[]) {
        if (!isDataOK(table, lineOfColumns)) return null;

        char seperatorType = chooseSeperator();
        StringBuilder sb = new StringBuilder();
        String colSep = "" + seperatorType;
        // rows are separated by CRLF
        String rowSep = "\r\n" + String.valueOf(seperatorType);

        if (table == null) return null;
        sb.append(rowSep);
        for (int i = 0; i < lineOfColumns.length; i++){
            sb.append(lineOfColumns[i]);
            sb.append(colSep);
        }
        sb.append(rowSep);

        for (int i = 0; i < table.length; i++) {
            // Iterates over the header length, since isDataOK has already checked that every row
            // has that many cells. A null cell is appended as the text "null".
            for (int j = 0; j < lineOfColumns.length; j++){
                sb.append(table[i][j]);
                sb.append(colSep);
            }

            sb.append(rowSep);
        }
        return sb;
    }

    //removes the folder recursively if it is not empty
    //param: folder path
    public static void deleteContentFromFolder(String folderName){
        File folderToEmpty = new File(folderName);

        if ( folderToEmpty.exists() ){
            File[] files = folderToEmpty.listFiles();
            // Only a non-empty folder is removed, and the folder itself goes along with its
            // contents. exec starts rm without waiting for it, so deletion may still be running
            // when this method returns, and the exit status is not read.
            if ( files != null && files.length > 0 ){
                String[] cmd = {"rm", "-r", folderName};
                Runtime runtime = Runtime.getRuntime();
                try {
                    runtime.exec(cmd);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static char chooseSeperator(){
        DecimalFormat df = new DecimalFormat();
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        char decimalSeparator = symbols.getDecimalSeparator();

        // Uses the default locale's decimal separator. A locale writing 3,5 gets ';' so the number
        // stays in one field, and a locale writing 3.5 gets ','.
        if (decimalSeparator == ',') return ';';
        return ',';
    }

    /**
     * An empty table passes. A null row inside table throws NullPointerException at its length
     * check.
     */
    public static boolean isDataOK(String[][] table, String lineOfColumns[]){
        if (table == null || lineOfColumns == null) return false;

        //check table is ok!
        for (String[] record: table){
            //all lines must have as many columns as the header line
            if (record.length != lineOfColumns.length) return false;
        }
        return true;
    }

    // Copies the stream into destDirectory/fileName, decrypting it when a decryption method is given.
    // Returns null and deletes the file on any write error.
    public static File writeInputStreamToFile(InputStream in,
                                              String destDirectory,
                                              String fileName,
                                              DecryptionMethod decryptionMethod){
        // Appending the separator first lets "dir" and "f.bin" join into "dir/f.bin". A fileName
        // with subfolders also works, because mkdirs below creates every missing parent.
        if (!destDirectory.endsWith(File.separator))
        {
            destDirectory += File.separator;
        }

        // This method never closes the input stream; closing it is the caller's job.
        if (in==null){
            return null;
        }

        FileOutputStream fs=null;
        boolean fileError=false;

        final int BUFFER_LENGTH=4096;
        byte [] buffer=new byte[BUFFER_LENGTH];
        int len;

        File dstFile=new File(destDirectory+fileName);
        dstFile.getParentFile().mkdirs();


        try{
            fs=new FileOutputStream(dstFile);
            DecryptionMethod.EnDecryptionMethod method;
            // A null decryptionMethod means a plain byte copy.
            if (decryptionMethod != null){
                method = decryptionMethod.getDecryptionMethod();

            }
            else {
                method=DecryptionMethod.EnDecryptionMethod.noDecryption;
            }

            switch (method) {

                case XorRotation:
                    // Each buffer goes through decrypt before its first len bytes are written. The
                    // loop ends when read returns -1 at the end of the stream.
                    while((len=in.read(buffer))>0){
                        decryptionMethod.decrypt(buffer,0,BUFFER_LENGTH);
                        fs.write(buffer,0,len);
                    }
                    break;
                case noDecryption:
                    while((len=in.read(buffer))>0)
                        fs.write(buffer,0,len);
                    break;
                default:
                    break;
            }

        } catch (FileNotFoundException e) {
            fileError=true;
            System.out.println("File not found" + e);

        }   catch (IOException ioe) {
            fileError=true;
            System.out.println("Exception while writing file " + ioe);
        }
        finally {
            // close output stream
            if (fs != null) {
                try {
                    fs.flush();
                    fs.close();
                }
                catch (IOException ioe) {
                    // A failed flush or close also counts as an error, so the file is then deleted
                    // and null is returned instead of a possibly partial file.
                    fileError=true;
                    System.out.println("Error while closing stream: " + ioe);
                }
            }
        }

        if (!fileError)
        {
            return dstFile;
        }
        else{
            dstFile.delete();
        }

        return null;
    }

    /**
	 * Recursive delete a file or directory and all its children
	 * @param f the file to be deleted
     */
	public static void DeleteRecursive(File f)
	{
		// Children are deleted first because File.delete cannot remove a directory that still has
		// entries. A plain file goes straight to the delete below.
		if (f.isDirectory())
			for (File child : f.listFiles())
			{
				DeleteRecursive(child);
			}
		f.delete();
	}// end method DeleteRecursive


	
}
