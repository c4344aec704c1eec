/*
 * Loads ResourceArchive through a class loader of its own whose resource streams skip at most 100
 * bytes a call. It then opens each item of archive 1 and compares its first 64 bytes with the same
 * bytes read straight from /tracks.arc at the offset /tracks.dat lists. As that loader defines the
 * class, resource reads through its Class object go through the short skips. openStream is called
 * by reflection because the loaded class is a different type from the test's own ResourceArchive.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;

// The maps come through ResourceArchive.openStream; a phone's resource stream may skip fewer
// bytes than it is asked to, and the stream must still open at the item asked for
public class ResourceArchiveTest {

    // Loads ResourceArchive anew, its resource streams skipping at most 100 bytes a call
    static class ShortSkips extends ClassLoader {
        ShortSkips() {
            super(ResourceArchiveTest.class.getClassLoader());
        }

        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only ResourceArchive is defined here; every other name goes to the parent loader.
            if (!name.equals("ResourceArchive")) {
                return super.loadClass(name, resolve);
            }
            try {
                // The class bytes come from the parent, up to 64 KiB.
                byte[] code = read(getParent().getResourceAsStream("ResourceArchive.class"), 1 << 16);
                return defineClass(name, code, 0, code.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        public InputStream getResourceAsStream(String name) {
            return new FilterInputStream(getParent().getResourceAsStream(name)) {
                public long skip(long n) throws IOException {
                    return super.skip(Math.min(n, 100));
                }
            };
        }
    }

    static byte[] read(InputStream in, int max) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads a byte at a time until max bytes or the stream's end; a shorter stream gives a
        // shorter array.
        for (int b; bytes.size() < max && (b = in.read()) >= 0; ) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    @Test
    public void aStreamThatSkipsShortStillOpensAtTheItem() throws Exception {
        byte[] whole = read(getClass().getResourceAsStream("/tracks.arc"), 1 << 20);
        DataInputStream index = new DataInputStream(getClass().getResourceAsStream("/tracks.dat"));
        // tracks.dat starts with a short item count, then one int offset into tracks.arc per item.
        int items = index.readShort();
        Object archive = new ShortSkips().loadClass("ResourceArchive").getDeclaredConstructor().newInstance();
        Method open = archive.getClass().getMethod("openStream", byte.class, byte.class);
        for (byte item = 0; item < items; item++) {
            int offset = index.readInt();
            byte[] expected = new byte[64];
            System.arraycopy(whole, offset, expected, 0, 64);
            assertArrayEquals("item " + item, expected, read((InputStream) open.invoke(archive, (byte) 1, item), 64));
        }
    }
}
