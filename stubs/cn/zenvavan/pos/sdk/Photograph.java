// Stand-in for the WangPos terminal SDK's camera interface (vendor SDK, not served by any registry).
package cn.zenvavan.pos.sdk;

public interface Photograph {

    /** Takes a photo with the front or the back camera; the result comes to the listener. */
    void takePicture(boolean front);

    /** Lets the user pick an image; the result comes to the listener. */
    void pickImage(boolean isAdvancedCapture);

    void setResultListener(OnResultListener listener);

    /** Releases the camera; the object is not used again. */
    void destory();

    interface OnResultListener {
        /** {@code resultCode} 1: {@code image} holds the photo's bytes; otherwise {@code message} says why not. */
        void onResult(int resultCode, byte[] image, String message);
    }
}
