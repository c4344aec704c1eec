/*
 * Reads items stored back to back in two packed resource archives, each paired with an index file
 * of start offsets. The constructor loads both indexes, and every lookup after that depends on
 * those arrays. openStream returns an archive stream already moved to an item's start. loadImage
 * reads the bytes between an item's offset and the next offset and decodes them as an image.
 * Failures are caught and show up as null or false.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceArchive {
   
    // Archive file names
    public static final String[] archiveNames =
    {
        "/photos.arc", "tracks.arc"
    };
   
    // Index file names
    public static final String[] indexNames =
    {
        "/photos.dat", "tracks.dat"
    };
   
    public static final byte[] xOffsets =
    {
         8, 10, 12, 14
    };
   
    public static final byte[] yOffsets =
    {
         7,  9, 11, 13
    };
   
    public static final byte[] frameIds =
    {
        0,  1,  2,  3
    };
   
    // Arrays for opened indices
    private int[] photoOffsets;
    private int[] trackOffsets;

    public ResourceArchive() {
        loadIndex(0);
        loadIndex(1);
    }
   
    // Load an archive index
    private boolean loadIndex(int archive) {
        boolean success = true;
        int[] offset = null;
        short count;
        DataInputStream dis;
       
        try {
                        dis = new DataInputStream(getClass().getResourceAsStream(indexNames[archive]));
            // Get item count (one more than the stored value)
                        count = (short)(1 + dis.readShort());
                       
            switch (archive) {
                case 0:
                    // Set array appropriately
                    photoOffsets = new int[count];
                    offset = photoOffsets;
                    break;
                case 1:
                    // Set array appropriately
                    trackOffsets = new int[count];
                    offset = trackOffsets;
                    break;
                default:
                    break;
            }

            // Get index offsets
            for (short i = 0; i < count; i++)
                            offset[i] = dis.readInt();
           
            // Close stream
            dis.close();
        } catch (Exception e) {
            // A missing index file ends up here as well, because the first read on the null
            // resource stream throws.
            success = false;
        }
        return success;
    }
   
    // Get offset from array
    private int getOffset(byte archive, byte index) {
        int offset = 0;
       
        switch (archive) {
            case 0:
                offset = photoOffsets[index];
                break;
            case 1:
                offset = trackOffsets[index];
                break;
            default:
                break;
        }
        return offset;
    }

        /**
         * The caller gets the raw archive stream moved past the item's start offset and must close
         * it. Nothing stops reads at the item's end, and a negative index or any exception gives
         * null.
         */
        public InputStream openStream(byte archive, byte index) {
        if (index < 0)
            return null;
                                   
        try {
                        // The DataInputStream wrapper is used only for skipBytes, which moves
                        // forward the same underlying stream that is returned.
                        InputStream is = getClass().getResourceAsStream(archiveNames[archive]);
                        new DataInputStream(is).skipBytes(getOffset(archive, index));
            System.gc();
            return (is);
        } catch (Exception e) {
            return null;
        }
    }
   
    // Load image item from archive
    public Image loadImage(byte archive, byte index) {
        if (index < 0)
            return null;
                                   
        Image img = null;
        int offset = 0, count = 0;
        byte[] b = null;
        DataInputStream dis;
       
        try {
                        dis = new DataInputStream(getClass().getResourceAsStream(archiveNames[archive]));
            // The item runs from its own offset to the next item's offset, so offsets 100 and 350
            // give a 250-byte buffer.
            offset = getOffset(archive, index);         // Get start offset
            count = getOffset(archive, (byte)(index + 1));  // Get end offset
           
            // Set a buffer of appropriate size
                        b = new byte[count - offset];
                       
                        // Skip past unused files
                        try { dis.skipBytes(offset); } catch (Exception e) {}
           
                        // Load the file into the buffer
                        try {
                                int i = 0;
                                // A single read may return fewer bytes than requested, so the loop
                                // continues until the buffer is full or the stream ends.
                                while (i < count - offset) {
                                        int rd = dis.read(b, i, count - offset - i);
                                        i += rd;
                                        if (rd == -1 || i >= b.length)
                                                break;
                                }
                        } catch (Exception e) {}
           
            // Close stream
            dis.close();
                       
                        // Load image from buffer
                        try {
                                // If decoding fails, img stays null and that null is what the
                                // caller receives.
                                img = Image.createImage(b, 0, (count - offset));
                        } catch (Exception e) {}

            // The references are cleared before System.gc is requested, so the buffer is no longer
            // reachable at that point.
            dis = null;
            b = null;
            System.gc();
                       
        } catch (Exception e) {
        }
                                   
        return (img);
    }
}
