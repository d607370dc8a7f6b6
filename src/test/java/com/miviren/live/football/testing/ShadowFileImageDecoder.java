package com.miviren.live.football.testing;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Robolectric's legacy-graphics ImageDecoder shadow lacks the file-descriptor source of API 34+
 * (nCreate(FileDescriptor, long, boolean, Source)), so ImageView.setImageURI with a file: Uri gets a
 * null decoder. This one reads the descriptor and decodes its bytes. Use with @Config(shadows = ...).
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source src) throws IOException {
        FileInputStream in = new FileInputStream(fd);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        byte[] bytes = out.toByteArray();
        return nCreate(bytes, 0, bytes.length, preferAnimation, src);
    }
}
