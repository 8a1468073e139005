// Host stand-in, not part of the app: Robolectric's StorageManager can't open a proxy file
// descriptor. This one gives a descriptor whose reads the host serves, as a device's kernel
// does, by calling the ProxyFileDescriptorCallback on its handler at each read's position.
package uk.vallaren.omniplayer;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;
import org.videolan.libvlc.HostDescriptors;

@Implements(StorageManager.class)
public class ProxyStorageShadow extends ShadowStorageManager {
    @Implementation
    protected ParcelFileDescriptor openProxyFileDescriptor(int mode, ProxyFileDescriptorCallback callback,
            Handler handler) throws IOException {
        File file = File.createTempFile("proxy", ".fd");
        file.deleteOnExit();
        FileDescriptor[] opened = new FileDescriptor[1];
        // The mode argument is ignored and the descriptor is always read-only, while
        // StorageManager also opens write modes; plain reads see only an empty temporary file, so
        // just readers that look it up in HostDescriptors reach the callback.
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY,
                handler, closed -> {
                    HostDescriptors.unregister(opened[0]);
                    callback.onRelease();
                });
        opened[0] = descriptor.getFileDescriptor();
        HostDescriptors.register(opened[0], new HostDescriptors.Source() {
            @Override public long size() throws IOException { return on(handler, callback::onGetSize); }
            @Override public int read(long position, byte[] data, int length) throws IOException {
                return on(handler, () -> callback.onRead(position, length, data));
            }
        });
        return descriptor;
    }

    private static <T> T on(Handler handler, Callable<T> call) throws IOException {
        FutureTask<T> task = new FutureTask<>(call);
        if (!handler.post(task)) throw new IOException("The reader has stopped");
        try {
            return task.get();
        } catch (ExecutionException failure) {
            throw new IOException(failure.getCause());
        } catch (InterruptedException stopped) {
            task.cancel(false);
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }
}
