/*
 * Loads text lines of key=value pairs into a Hashtable and serves them as strings or ints. One
 * constructor reads a bundled resource under /res/ and one reads any given stream. The third looks
 * the name up in Game.levelFiles and Game.netFiles: a listed name is read from the resource, and
 * any other name from record 1 of a record store with that name. The static loaded flag reports
 * whether that third constructor found data; split is a standalone helper for ';'-separated
 * values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import phone.Midlet;

final public class PropertyFile { 
    /**
     * Static, so it is shared by all instances and is overwritten by each call of the third
     * constructor.
     */
    public static boolean loaded;
    private Hashtable properties;//<String, String>
    static {
        loaded = false;
    }

    public PropertyFile(final String fileName) {
        load(new DataInputStream(Midlet.openResource("/res/" + fileName)));
    }
	
    public PropertyFile(final DataInputStream stream) {
	load(stream);
    }

    public PropertyFile(final String fileName, final boolean isNetwork) {
        DataInputStream fileStream = null;
        loaded = false;
        boolean notNet = false;
        
        // A name listed in either table is read from bundled resources; the netFiles loop is
        // skipped once levelFiles has matched.
        for(byte i = 0; i < Game.levelFiles.length; i++) {
         	if(fileName.equals(Game.levelFiles[i])) {
         		notNet = true;
         		break;
         	} 
        }
        
        if (!notNet) {
            for(byte i = 0; i < Game.netFiles.length; i++) {
         		if(!notNet && fileName.equals(Game.netFiles[i])) {
         			notNet = true;
         			break;
         		} 
         	}
        }
        
        if(notNet) {
            fileStream = new DataInputStream(Midlet.openResource("/res/" + fileName));
            loaded = true;
        } else {
            // The store is opened without being created, so a name with no store lands in the
            // catch blocks. Every RMS failure is swallowed, loaded stays false and load is
            // skipped.
            try {
                RecordStore rs = RecordStore.openRecordStore(fileName, false);
                byte[] buffer = rs.getRecord(1);
                // The record bytes are already in buffer, so the store can be closed before
                // parsing.
                rs.closeRecordStore();
                ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                fileStream = new DataInputStream(bis);
                loaded = true;            
            } catch (RecordStoreFullException e) {
            } catch (RecordStoreNotFoundException e) {
            } catch (RecordStoreNotOpenException e) {
            } catch (InvalidRecordIDException e) {
            } catch (RecordStoreException e) {
            }
        }

		if(loaded)
        	load(fileStream);
    }
	
    private void load(final DataInputStream stream) {
        properties = new Hashtable();
        boolean isLoaded = false;
		
        try {		    
            while(!isLoaded) {
                final StringBuffer buffer = new StringBuffer();
                byte c;
                int slen = 0;
                int equalsOffset = -1;
		        try {					    
                    // Lines end at byte 13, and each byte is cast straight to a char, so input is
                    // read as single-byte text. The last '=' on a line is the separator, so
                    // "a=b=c" stores key "a=b" with value "c".
                    while((c = stream.readByte()) != 13) {
	                    if(c == '=')
	                        equalsOffset = slen;

	                    buffer.append((char)c);
	                    slen++;
		            }					
		            stream.readByte(); // skip the byte following the carriage return
                } catch(Exception e) {
                    // The end of the stream ends the loop. A final line without a carriage
                    // return is still stored.
                    isLoaded = true;
                }
                if(equalsOffset == -1) // '=' isn't required. so assume it is 0
                    equalsOffset = 0;
					
                // Blank lines add nothing. A repeated key keeps the value from its later line,
                // because Hashtable.put replaces the earlier one.
                if(buffer.length() > 0) {
	                final String line = buffer.toString();
	                properties.put(line.substring(0, equalsOffset),
	                               line.substring(equalsOffset + 1));
	            }
            }
		
            try {
				stream.close();
                System.gc();
			} catch (Exception e) 
			{}

        } catch(Exception e) {
            return;
        }
	}

    public final String get(final String key) {
        return (String)properties.get(key);
    }

    public final int size() {
        return properties.size();
    }

    /**
     * Returns defaultValue when the key is absent or its value isn't a decimal integer: "12" gives
     * 12, but "12px" gives the default.
     */
    public final int getInt(final String key, final int defaultValue) {
        final String val = (String)properties.get(key);
        int ret;
        if(val == null)
            return defaultValue;

        try {
            ret = Integer.parseInt(val);
        } catch(Exception e) { ret = defaultValue; }
        return ret;
    }

    /**
     * Counts the separators to size the array, then peels segments off the end: "a;b;c" fills slot
     * 2 with c, slot 1 with b and slot 0 with a. Empty segments are kept as zero-length strings,
     * and an empty input returns null.
     */
    public static final String[] split(String str) {
        int len = str.length();
        int strCount = 1;

		if(len == 0)
			return null;
		
        for(int i = 0; i < len; i++) {
            if(str.charAt(i) == ';') // 59 = ';'
              strCount++;
        }

        String[] result = new String[strCount];
        
        while(--strCount > 0) {
            result[strCount] = str.substring(str.lastIndexOf((int)';') + 1);
            str = str.substring(0, str.lastIndexOf((int)';'));
        }
        
        result[0] = str;
        return result;
    }
}
