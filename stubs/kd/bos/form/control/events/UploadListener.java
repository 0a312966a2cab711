// Stand-in for the form platform's UploadListener.
package kd.bos.form.control.events;

public interface UploadListener {

    default void afterUpload(UploadEvent evt) {
    }
}
