/*
 * Stand-in for the device's file system calls where Robolectric's own libcore shadow falls short:
 * open refuses a symlink under O_NOFOLLOW and an existing file under O_CREAT | O_EXCL, and opens a
 * directory for real; fstat reports the opened path, and fsync and close act on the real file or
 * directory. Registered in robolectric.properties, so the start and the tests both use it.
 */
package device;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class DirectoryLinux extends ShadowLinux {
    private final Map<FileDescriptor, String> paths = new ConcurrentHashMap<>();
    private final Map<FileDescriptor, FileChannel> directories = new ConcurrentHashMap<>();

    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        File file = new File(path);
        if ((flags & OsConstants.O_NOFOLLOW) != 0 && Files.isSymbolicLink(file.toPath())) {
            throw new ErrnoException("open", OsConstants.ELOOP);
        }
        int exclusive = OsConstants.O_CREAT | OsConstants.O_EXCL;
        if ((flags & exclusive) == exclusive && file.exists()) {
            throw new ErrnoException("open", OsConstants.EEXIST);
        }
        FileDescriptor descriptor;
        if (file.isDirectory()) {
            descriptor = new FileDescriptor();
            try {
                directories.put(descriptor, FileChannel.open(file.toPath(), StandardOpenOption.READ));
            } catch (IOException failure) {
                throw new ErrnoException("open", OsConstants.EIO);
            }
        } else {
            descriptor = super.open(path, flags, mode);
        }
        paths.put(descriptor, path);
        return descriptor;
    }

    @Override
    @Implementation
    protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        String path = paths.get(descriptor);
        return path == null ? super.fstat(descriptor) : stat(path);
    }

    @Implementation
    protected void fsync(FileDescriptor descriptor) throws ErrnoException {
        try {
            FileChannel directory = directories.get(descriptor);
            if (directory != null) {
                directory.force(true);
            } else if (descriptor.valid()) {
                descriptor.sync();
            }
        } catch (IOException failure) {
            throw new ErrnoException("fsync", OsConstants.EIO);
        }
    }

    @Implementation
    protected void close(FileDescriptor descriptor) throws ErrnoException {
        paths.remove(descriptor);
        FileChannel directory = directories.remove(descriptor);
        try {
            if (directory != null) directory.close();
        } catch (IOException failure) {
            throw new ErrnoException("close", OsConstants.EIO);
        }
    }
}
