/*
 * Prepares a headless lcdui device and binary pack files for the tests. setUpDevice builds a
 * MicroEmulator context with no UI and registers one device. writePack writes a pack in this
 * layout: a 2-byte entry count, then a 9-byte header per entry (type byte, 4-byte offset, 4-byte
 * length), then each entry's data in order. All integers are little-endian and are written by le.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helpers: a headless MicroEmulator device for lcdui, and packs written to the test class path. */
final class TestPacks
{
    static void setUpDevice() throws IOException
    {
        // The device is process-wide, so later calls return here and every test shares the first
        // device.
        if (DeviceFactory.getDevice() != null)
            return;
        EmulatorContext context = new EmulatorContext()
        {
            private final NoUiDisplayComponent component = new NoUiDisplayComponent();
            private final J2SEInputMethod input = new J2SEInputMethod();
            // The display is built with this context, so it is created inside the anonymous class.
            private final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
            private final J2SEFontManager fonts = new J2SEFontManager();

            public org.microemu.DisplayComponent getDisplayComponent() { return component; }
            public org.microemu.device.InputMethod getDeviceInputMethod() { return input; }
            public org.microemu.device.DeviceDisplay getDeviceDisplay() { return display; }
            public org.microemu.device.FontManager getDeviceFontManager() { return fonts; }
            // Resources resolve against the test class path, which is where writePack puts its
            // files.
            public java.io.InputStream getResourceAsStream(String name) { return TestPacks.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(context, TestPacks.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    /** Writes the pack "/name" (MathUtil's container) with the given entry types and data. */
    static String writePack(String name, int[] types, byte[][] entries) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Data starts after the header, for example two entries of 3 and 5 bytes get offsets 20
        // and 23.
        int offset = 2 + 9 * entries.length;
        le(out, entries.length, 2);
        for (int i = 0; i < entries.length; i++)
        {
            out.write(types[i]);
            le(out, offset, 4);
            le(out, entries[i].length, 4);
            offset += entries[i].length;
        }
        for (byte[] e : entries)
            out.write(e);
        // The test class path root must be a file-system directory, because its URI is turned into
        // a File.
        File root = new File(TestPacks.class.getResource("/").toURI());
        try (FileOutputStream f = new FileOutputStream(new File(root, name)))
        {
            f.write(out.toByteArray());
        }
        return "/" + name;
    }

    static void le(ByteArrayOutputStream out, int v, int bytes)
    {
        // Lowest byte comes first, and write keeps only the low 8 bits, so 300 in 2 bytes becomes
        // 0x2C then 0x01.
        for (int i = 0; i < bytes; i++)
            out.write(v >> (8 * i));
    }
}
