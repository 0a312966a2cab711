// Stand-in for the form platform's AttachmentPanel: keeps the form's attachments and tells its listeners of uploads.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel {

    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    public void remove(Map<String, Object> attachment) {
        attachmentData.remove(attachment);
    }

    /** Adds the uploaded file's entry and fires afterUpload with its url. */
    public void upload(Map<String, Object> attachment) {
        attachmentData.add(attachment);
        UploadEvent event = new UploadEvent(this, new Object[] {attachment});
        for (UploadListener listener : uploadListeners) {
            listener.afterUpload(event);
        }
    }
}
