package com.norbevia.pogo.handlers.dispatchercache;

import static org.junit.Assert.assertArrayEquals;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.pogo.util.CAMUtils;
import com.norbevia.pogo.util.CMByteRange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.dom4j.DocumentHelper;
import org.junit.Test;

/** An encrypted, gzip-compressed cache file is read whole, or by a range of its content. */
public class EncryptedCacheFileTest
{
    @Test
    public void compressedFileIsReadWholeAndByContentRange() throws Exception
    {
        byte[] content = new byte[3000];
        for (int i = 0; i < content.length; i++)
            content[i] = (byte) ('a' + i % 26);
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(content);
        }
        // the cipher's key comes from the configuration's shared secret
        CCLConfigurationFactory.getInstance().init(DocumentHelper.parseText(
            "<configuration><disp_sharedsecret>cache-test-secret</disp_sharedsecret></configuration>").getRootElement());
        CAMUtils camUtils = new CAMUtils();
        CacheFileDescriptor folder = new CacheFileDescriptor(Files.createTempDirectory("cache").toString());
        new File(folder.getCacheLocation()).mkdirs();
        Files.write(folder.getFile("f1").toPath(), camUtils.encryptData(camUtils.getCamFactory(), gzipped.toByteArray()));

        assertArrayEquals(content, new EncryptedCacheFile(camUtils, folder, "f1", "gzip").read(new byte[512]));
        assertArrayEquals(Arrays.copyOfRange(content, 1000, 1100),
            new EncryptedCacheFile(camUtils, folder, "f1", "gzip").read(new byte[512], new CMByteRange(1000, 100)));
    }
}
