// Stand-in for the form platform's AttachmentServiceHelper: deletes an upload from the temp file cache.
package kd.bos.servicehelper;

import kd.bos.cache.CacheFactory;

public class AttachmentServiceHelper {

    public static void remove(String formId, Object pkId, Object uid) {
        CacheFactory.getCommonCacheFactory().getTempFileCache().remove(uid.toString());
    }
}
