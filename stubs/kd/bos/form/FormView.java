// Stand-in for the form platform's form view: opens a form from its metadata in src/main/resources,
// holds its data and attachment panel, shows tips and runs the "save" and "refresh" operations.
package kd.bos.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.sql.Types;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView {

    private static final AtomicLong IDS = new AtomicLong();

    private final String formId;
    private final Properties meta;
    private final DynamicObject data = new DynamicObject();
    private final IDataModel model = data::set;
    private final AttachmentPanel attachmentPanel = new AttachmentPanel();
    private String tip;

    private FormView(String formId) {
        this.formId = formId;
        this.meta = loadMeta(formId);
        data.set("id", IDS.incrementAndGet());
    }

    /** Opens a new form: creates its form plug-in, hands it this view and its model, and lets it register listeners. */
    public static FormView open(String formId) {
        FormView view = new FormView(formId);
        AbstractFormPlugin plugin = newInstance(view.meta.getProperty("formPlugin"));
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        return view;
    }

    public static Properties loadMeta(String formId) {
        Properties meta = new Properties();
        try (InputStream in = FormView.class.getResourceAsStream("/" + formId + ".properties")) {
            meta.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return meta;
    }

    /** Uploads a file into the attachment panel: the temp file cache keeps a copy (its url is returned), the panel an entry. */
    public String upload(Path file) throws IOException {
        String uid = UUID.randomUUID().toString();
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(uid, file);
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("url", url);
        attachment.put("uid", uid);
        attachment.put("name", file.getFileName().toString());
        attachment.put("entityNum", formId);
        attachment.put("billPkId", data.getPkValue());
        attachmentPanel.upload(attachment);
        return url;
    }

    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        // Only the attachment panel named in the metadata is found here; any other key gives null
        // in this stub, unlike the platform, which has a control for each key on the form.
        return key.equals(meta.getProperty("attachmentPanel")) ? (T) attachmentPanel : null;
    }

    public IDataModel getModel() {
        return model;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public String getTip() {
        return tip;
    }

    public void showTipNotification(String text) {
        // The tip is only printed and kept for getTip, where the platform shows it in the client.
        tip = text;
        System.out.println("tip: " + text);
    }

    public void invokeOperation(String operationKey) {
        // Only "save" and "refresh" do anything in this stub, and "refresh" just prints the
        // fields; any other key is ignored, unlike the platform, which runs the operation
        // configured for that key.
        if ("save".equals(operationKey)) {
            save();
        } else if ("refresh".equals(operationKey)) {
            StringBuilder line = new StringBuilder(formId);
            for (String key : fields()) {
                line.append(' ').append(key).append('=').append(data.get(key));
            }
            System.out.println(line);
        }
    }

    /** Stores the data as a new row of the form's table, between the events of the save operation plug-in. */
    private void save() {
        AbstractOperationServicePlugIn plugin = newInstance(meta.getProperty("saveOperationPlugin"));
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugin.onPreparePropertys(prepare);
        String[] fields = fields();
        StringBuilder columns = new StringBuilder("fid");
        SqlParameter[] params = new SqlParameter[fields.length + 1];
        params[0] = new SqlParameter("fid", Types.BIGINT, data.getPkValue());
        for (int i = 0; i < fields.length; i++) {
            columns.append(", f").append(fields[i]);
            params[i + 1] = new SqlParameter("f" + fields[i], Types.VARCHAR, data.get(fields[i]));
        }
        DB.execute(DBRoute.of(meta.getProperty("dbRoute")), "insert into " + meta.getProperty("table")
                + " (" + columns + ") values (?" + ", ?".repeat(fields.length) + ")", params);
        DynamicObject saved = new DynamicObject();
        saved.set("id", data.getPkValue());
        for (String key : prepare.getFieldKeys()) {
            saved.set(key, data.get(key));
        }
        plugin.endOperationTransaction(new EndOperationTransactionArgs(new DynamicObject[] {saved}));
    }

    private String[] fields() {
        return meta.getProperty("fields").split(",");
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
