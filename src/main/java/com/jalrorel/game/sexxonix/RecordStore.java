/*
 * Keeps numbered byte records for a named store as files opened through the Android Context: a
 * header file holds the record count as an int, and record n lives in its own file named from the
 * store name and n. open builds an instance that reads the count, or writes a zero count when the
 * header is missing and creation is allowed. Records are numbered from 1; addRecord appends at
 * count plus one, replaceRecord overwrites an existing number and readRecord returns a whole
 * record file.
 */
package com.jalrorel.game.sexxonix;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implements RecordStore functionality
 */
public final class RecordStore {
    protected static Context appContext = null;
    protected int recordCount = 0;
    protected String storeName;

    private RecordStore(String storeName, boolean createIfNotExist) throws Exception
    {
        this.storeName = storeName;
        // The context comes from AppCtrl, so AppCtrl.context must be set before any store is
        // opened.
        appContext = AppCtrl.context;

        try {
            FileInputStream input = appContext.openFileInput(storeName + ".datrms");
            DataInputStream data = new DataInputStream(input);

            recordCount = data.readInt();
            data.close();

        } catch (Exception e) {

            // file doesn't exist
            if(createIfNotExist)
                writeCount();

        }

    }

    public static RecordStore open(String storeName, boolean createIfNotExist) throws LoadException, StoreException, ResourceException 
    {
        // Any exception from the constructor is printed and null is returned, so callers get null
        // instead of an exception.
        RecordStore r = null;
        try
        {
            r = new RecordStore(storeName, createIfNotExist);
        } catch(Exception ex) {
		
			ex.printStackTrace();
        }

        return r;
    }

    private void writeCount() throws IOException {
        FileOutputStream output = appContext.openFileOutput(storeName + ".datrms", Context.MODE_WORLD_READABLE);
        DataOutputStream dataOutput = new DataOutputStream(output);


        dataOutput.writeInt(recordCount);

        dataOutput.flush();
        dataOutput.close();
    }
    public final int getRecordCount() {
        return recordCount;
    }

    public final int addRecord(byte[] data, int offset, int numBytes) 
    {
        byte[] addData = new byte[numBytes];
		// With a count of 2 the new record goes to the storeName_3 file and 3 is returned; the
		// count rises in memory before the write, so a failed write still leaves it raised until
		// the header is reread.
		int targetNumber = recordCount;
        System.arraycopy(data, offset, addData, 0, numBytes);
		
		recordCount++;
		targetNumber++;
		
        try {
			String fname = storeName + "_" + targetNumber + ".datrms";
			
			FileOutputStream output = appContext.openFileOutput(fname, Context.MODE_WORLD_READABLE);
            DataOutputStream dataOutput = new DataOutputStream(output);

            dataOutput.write(addData);

            dataOutput.flush();
            dataOutput.close();

			writeCount();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return recordCount;
    }

    public final void replaceRecord(int recordNumber, byte[] newData, int offset, int numBytes) 
    {
		// Numbers above the count return without writing, so no new record file is created here.
		if(recordNumber > recordCount)
			return;

        byte[] data = new byte[numBytes];
        System.arraycopy(newData, offset, data, 0, numBytes);
        try {
			String fname = storeName + "_" + recordNumber + ".datrms";
			FileOutputStream output = appContext.openFileOutput(fname, Context.MODE_WORLD_READABLE);

            DataOutputStream dataOutput = new DataOutputStream(output);

            dataOutput.write(data);

            dataOutput.flush();
            dataOutput.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final byte[] readRecord(int recordNumber) throws Exception {
       
            FileInputStream input = appContext.openFileInput(storeName + "_" + recordNumber + ".datrms");
            DataInputStream data = new DataInputStream(input);

            // Sizes the buffer by available() on the fresh file stream and then reads exactly that
            // many bytes.
            byte[] result = new byte[input.available()];

            data.readFully(result);
            data.close();

            return result;
    }
}
