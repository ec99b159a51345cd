// Stand-in for the WangPos terminal's camera service (a device, not served by any registry): a shot or a
// picked image is written as a small PNG file into its directory and the callback gets code 1 and the
// file's path, on the camera's own thread. A shot can be made to fail (the callback then gets the code and
// message given) or its file to go missing before the callback.
package cn.zenvavan.service.photo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraStandIn extends IPhotograph.Stub {
    public static final int OK = 1;
    /** Sizes of the images: the front camera's, the back camera's, the gallery's. */
    public static final int[] FRONT = {48, 64}, BACK = {96, 128}, GALLERY = {64, 64};
    private final File dir;
    private volatile IPhotographCallback callback;
    private Integer failCode;
    private String failMessage;
    private boolean loseFile;

    public CameraStandIn(File dir) {
        this.dir = dir;
    }

    /** The next shot or pick fails with this code and message. */
    public synchronized void failNext(int code, String message) {
        failCode = code;
        failMessage = message;
    }

    /** The next shot's file is gone before the callback gets its path. */
    public synchronized void loseNextFile() {
        loseFile = true;
    }

    @Override
    public void setCallback(IPhotographCallback callback) {
        this.callback = callback;
    }

    @Override
    public void takePicture(boolean front) {
        shoot(front ? "front" : "back", front ? FRONT : BACK, front ? Color.BLUE : Color.DKGRAY);
    }

    @Override
    public void pickImage(boolean isAdvancedCapture) {
        shoot("gallery", GALLERY, Color.GREEN);
    }

    private synchronized void shoot(String name, int[] size, int color) {
        Integer code = failCode;
        String message = failMessage;
        boolean lose = loseFile;
        failCode = null;
        loseFile = false;
        new Thread(() -> {
            try {
                if (code != null) {
                    answer(code, message);
                    return;
                }
                File file = new File(dir, name + "-" + System.nanoTime() + ".png");
                Bitmap image = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                image.eraseColor(color);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    image.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                if (lose) {
                    file.delete();
                }
                answer(OK, file.getPath());
            } catch (IOException | RemoteException e) {
                Log.e("CameraStandIn", "shot failed", e);
            }
        }, "camera").start();
    }

    private void answer(int code, String text) throws RemoteException {
        IPhotographCallback cb = callback;
        if (cb != null) {
            cb.onResult(code, text);
        }
    }
}
