/*
 * Handles an upload on the form's attachment panel and fills the version fields from the uploaded
 * package. The first uploaded file is read as a zip from the temp file cache. Each entry whose
 * name contains "instrumented" and ends in ".jar" is opened in memory, and the first such jar
 * holding META-INF/plugin.xml supplies the version and change notes. The latest flag comes from
 * comparing that version with the stored version flagged latest. On any failure, or when no
 * version is found, a tip is shown and the first attachment is removed.
 */
package kd.bos.developer.plugin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class ExtractZipContentPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String ENTITY = "bos_comm_ide_version";
    private static final String KEY_ATTACHMENTPANEL = "attachmentpanel";
    private static final String KEY_VERSION = "number";
    private static final String KEY_VERSIONDES = "versiondes";
    private static final String KEY_ISLATEST = "islatest";
    private static final String XMLPATH = "META-INF/plugin.xml";

    Log logger = LogFactory.getLog(ExtractZipContentPlugin.class);


    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        AttachmentPanel attachmentPanel = this.getView().getControl(KEY_ATTACHMENTPANEL);
        // Without this registration afterUpload is never called for this panel.
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        IDataModel model = this.getModel();
        // Only urls[0] is used below; it is cast to a map whose "url" entry is the key into the
        // temp file cache.
        Object[] urls = evt.getUrls();
        if(urls.length == 0){
            return;
        }
        // 从URL中提取版本信息
        String zipFileUrl =  ((Map)urls[0]).get("url").toString();
        try {
            PluginVersionInfo pluginVersionInfo = extractVersionInfoFromUrl(zipFileUrl);
            // A zip with no matching jar or plugin.xml returns the default info, which keeps
            // isIllegal true; a plugin.xml without a version element gives a null version.
            if (pluginVersionInfo.isIllegal || pluginVersionInfo.version == null){
                this.getView().showTipNotification(ResManager.loadKDString("上传文件有误，请重新上传正确文件。",
                        "ExtractZipContentPlugin_01", "bos-cloud-developer", new Object[0]));
                removeAttachment();
                return;
            }
            // The latest flag below is 1 only when the new version is strictly greater than the
            // stored latest: stored "1.2.0" with new "1.2" gives 0, new "1.3" gives 1.
            model.setValue(KEY_VERSION, pluginVersionInfo.version);
            model.setValue(KEY_VERSIONDES, pluginVersionInfo.changeNote);
            // 验证是否新版本 历史版本查询
            model.setValue(KEY_ISLATEST, isEarlierVersion(getHistoryLatestVersion(), pluginVersionInfo.version)? 0: 1);
        } catch (Exception exception) {
            // This also catches NumberFormatException from isEarlierVersion when a version part is
            // not an integer.
            logger.error(exception);
            this.getView().showTipNotification(ResManager.loadKDString("上传文件有误，请重新上传正确文件。",
                    "ExtractZipContentPlugin_01", "bos-cloud-developer", new Object[0]));
            removeAttachment();
        }
    }

    private PluginVersionInfo extractVersionInfoFromUrl(String zipFileUrl) throws Exception {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        PluginVersionInfo pluginVersionInfo = new PluginVersionInfo();
        // With find, the leading ".*" and the "$" anchor make this match names containing
        // "instrumented" anywhere and ending in ".jar".
        Pattern jarPattern = Pattern.compile(".*instrumented.*\\.jar$");
        try (InputStream fileStream = tempFileCache.getInputStream(zipFileUrl);
             BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
             ZipInputStream zipStream = new ZipInputStream(bufferedStream);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ZipEntry zipEntry;
            while (((zipEntry = zipStream.getNextEntry()) != null)) {
                Matcher matcher = jarPattern.matcher(zipEntry.getName());
                if (matcher.find()) {
                    // Clears bytes left from an earlier matching jar that had no plugin.xml, so
                    // the two are not mixed.
                    baos.reset();
                    byte[] buffer = new byte[1024];
                    int length;
                    // ZipInputStream.read returns -1 at the end of the current entry, so this
                    // copies just the one jar.
                    while ((length = zipStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, length);
                    }
                    try (ZipInputStream jarZipStream = new ZipInputStream(new ByteArrayInputStream(baos.toByteArray()))) {
                        ZipEntry jarEntry;
                        while ((jarEntry = jarZipStream.getNextEntry()) != null) {
                            // Exact, case-sensitive match on the full entry path; the method
                            // returns at the first hit.
                            if (jarEntry.getName().equals(XMLPATH)) {
                                String xmlContent = readInputStream(jarZipStream);
                                Map<String, String> elementMap = extractElement(xmlContent);
                                // A missing change-notes element gives null here, which
                                // extractChangeNote turns into an empty string.
                                String changeNotes = extractChangeNote(elementMap.get("change-notes"));
                                String version = elementMap.get("version");
                                return new PluginVersionInfo(false, changeNotes, version);
                            }
                        }
                    }
                }
            }
        }
        // 返回信息
        return pluginVersionInfo;
    }

    /**
     * Maps each direct child of the root to its text; a later child with the same name overwrites
     * an earlier one.
     */
    private Map<String, String> extractElement(String xmlContent) throws DocumentException, SAXException {
        // 禁止加载外部实体
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document = reader.read(new StringReader(xmlContent));
        Element root = document.getRootElement();
        List<Element> list = root.elements();
        Map<String, String> elementMap = new HashMap<>(list.size());
        for (Element element : list) {
            elementMap.put(element.getName(), element.getText());
        }
        return elementMap;
    }

    /**
     * Line breaks are dropped and the platform default charset is used; reading a ZipInputStream
     * stops at the end of the current entry.
     */
    private String readInputStream(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder content = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            content.append(line);
        }
        return content.toString();
    }

    /**
     * Items are joined with no separator, so "<li>a</li><li>b</li>" gives "ab"; null or empty
     * input gives "".
     */
    private String extractChangeNote(String changeNote) {
        StringBuilder stringBuilder = new StringBuilder();
        if (!StringUtils.isEmpty(changeNote)) {
            List<String> changeNotes = extractListItems(changeNote);
            for (String listItem : changeNotes) {
                stringBuilder.append(listItem);
            }
        }
        return stringBuilder.toString();
    }


    /**
     * Collects the trimmed text between each "<li>" and the next "</li>"; an unclosed "<li>" ends
     * the scan.
     */
    private List<String> extractListItems(String content) {
        List<String> items = new ArrayList<>();
        int startIndex = 0;
        while (true) {
            startIndex = content.indexOf("<li>", startIndex);
            if (startIndex == -1) {
                break;
            }
            int endIndex = content.indexOf("</li>", startIndex);
            if (endIndex == -1) {
                break;
            }
            items.add(content.substring(startIndex + "<li>".length(), endIndex).trim());
            // Moves the search past the "<li>" just found. For "<li> a </li><li>b</li>": item "a"
            // from index 0, then searching from 5 finds "<li>" at 12 and item "b".
            startIndex = startIndex + 5;
        }
        return items;
    }

    /**
     * Acts only on the first attachment entry and does nothing when the panel is empty; the stored
     * file is removed before the panel entry.
     */
    private void removeAttachment() {
        AttachmentPanel attachmentPanel = this.getView().getControl(KEY_ATTACHMENTPANEL);
        if (!attachmentPanel.getAttachmentData().isEmpty()) {
            List<Map<String, Object>> mapList = attachmentPanel.getAttachmentData();
            Map<String, Object> map = mapList.get(0);
            String formId = map.get("entityNum").toString();
            Object pkId = map.get("billPkId");
            Object fileUid = map.get("uid");
            // 删除历史存储
            AttachmentServiceHelper.remove(formId, pkId, fileUid);
            // 删除附件
            attachmentPanel.remove(map);
            // 刷新视图
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Falls back to "0.0.0" when no row is flagged latest or the query fails, so a first upload
     * such as "1.0" counts as latest.
     */
    private String getHistoryLatestVersion() {
        try{
            QFilter filter = new QFilter(KEY_ISLATEST, "=", 1);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ENTITY, KEY_VERSION, filter.toArray());
            if (dynamicObject == null){
                return "0.0.0";
            }
            return dynamicObject.getString(KEY_VERSION);
        }catch (Exception e){
            logger.error(e);
            return "0.0.0";
        }
    }

    /**
     * Returns true when the stored version is greater than or equal to the current one. Parts are
     * compared as integers and the shorter version is padded with zeros: "1.10" against "1.9"
     * returns true at the second part.
     */
    private boolean isEarlierVersion(String historyLatestVersion, String curVersion) {
        String[] hisParts = historyLatestVersion.split("\\.");
        String[] curParts = curVersion.split("\\.");
        int length = Math.max(hisParts.length, curParts.length);
        for (int i = 0; i < length; i++) {
            int v1 = i < hisParts.length ? Integer.parseInt(hisParts[i]) : 0;
            int v2 = i < curParts.length ? Integer.parseInt(curParts[i]) : 0;
            if (v1 > v2) return true;
            if (v1 < v2) return false;
        }
        return true;
    }

    /**
     * The no-argument constructor leaves isIllegal true to mean nothing was found; a successful
     * read uses the three-argument form with false.
     */
    static class PluginVersionInfo {
        boolean isIllegal = true;
        String changeNote;
        String version;

        public PluginVersionInfo() {
        }
        public PluginVersionInfo(boolean isIllegal, String changeNote, String version) {
            this.isIllegal = isIllegal;
            this.changeNote = changeNote;
            this.version = version;
        }
    }
}
