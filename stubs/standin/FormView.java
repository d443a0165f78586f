// Stand-in for the host platform, which is not available here: the engine that opens a form from its metadata file,
// fires its plug-in's events and keeps what the page shows for the host to read.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DataServiceHelper;

public class FormView implements IFormView, IClientViewProxy, IPageCache {

    private static final Map<String, FormView> VIEWS = new HashMap<>();

    private static int nextPageId = 1;

    private final FormShowParameter parameter;

    private final FormModel model;

    private final AbstractFormPlugin plugin;

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, Boolean> enabled = new HashMap<>();

    private final Map<String, String> pageCache = new HashMap<>();

    private final Map<String, List<List<Object>>> clientRows = new HashMap<>();

    private final List<String> tips = new ArrayList<>();

    private final List<String> urls = new ArrayList<>();

    private final List<FormView> children = new ArrayList<>();

    private FormView(FormShowParameter parameter) throws ReflectiveOperationException {
        Properties meta = metadata(parameter.getFormId());
        this.parameter = parameter;
        parameter.setPageId(String.valueOf(nextPageId++));
        model = new FormModel(typeOf(parameter.getFormId(), meta));
        for (String control : list(meta, "controls")) {
            String[] keyAndClass = control.split(":");
            Control instance = (Control) Class.forName(keyAndClass[1]).getDeclaredConstructor().newInstance();
            instance.setKey(keyAndClass[0]);
            controls.put(keyAndClass[0], instance);
        }
        plugin = (AbstractFormPlugin) Class.forName(meta.getProperty("plugin")).getDeclaredConstructor().newInstance();
        plugin.setView(this);
    }

    /** Opens a form: its plug-in registers its listeners, may give the data, then is told of the binding. */
    public static FormView open(FormShowParameter parameter) {
        FormView view;
        try {
            view = new FormView(parameter);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        VIEWS.put(parameter.getPageId(), view);
        view.plugin.registerListener(new EventObject(view));
        BizDataEventArgs args = new BizDataEventArgs();
        view.plugin.createNewData(args);
        if (args.getDataEntity() != null) {
            view.model.setDataEntity(args.getDataEntity());
        }
        view.plugin.afterCreateNewData(new EventObject(view));
        view.plugin.afterBindData(new EventObject(view));
        return view;
    }

    /** The data type of a form: its header fields and, for each line entry.KEY, that entry's fields. */
    public static DynamicObjectType typeOf(String formId) {
        return typeOf(formId, metadata(formId));
    }

    private static DynamicObjectType typeOf(String formId, Properties meta) {
        DynamicObjectType type = new DynamicObjectType(formId, list(meta, "fields"));
        for (String name : meta.stringPropertyNames()) {
            if (name.startsWith("entry.")) {
                String entryKey = name.substring("entry.".length());
                type.getEntries().put(entryKey, new DynamicObjectType(entryKey, list(meta, name)));
            }
        }
        return type;
    }

    private static Properties metadata(String formId) {
        Properties meta = new Properties();
        try (InputStream in = FormView.class.getClassLoader().getResourceAsStream(formId + ".form")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for form " + formId);
            }
            meta.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return meta;
    }

    private static List<String> list(Properties meta, String key) {
        String value = meta.getProperty(key, "");
        return value.isEmpty() ? Collections.emptyList() : Arrays.asList(value.split(","));
    }

    /** Closes the page: beforeClosed, then the opener's close callback with the returned data. */
    public void close(Object returnData) {
        plugin.beforeClosed(new BeforeClosedEvent(this));
        VIEWS.remove(parameter.getPageId());
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    /** The host's save operation: the form's data goes to the data service. */
    public void save() {
        DataServiceHelper.save(model.getDataEntity(true));
    }

    public void selectRow(String entryKey, int rowIndex) {
        model.setEntryCurrentRowIndex(entryKey, rowIndex);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getUrls() {
        return urls;
    }

    public List<List<Object>> getClientRows(String key) {
        return clientRows.getOrDefault(key, Collections.emptyList());
    }

    public List<FormView> getChildren() {
        return children;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return this;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return VIEWS.get(pageId);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.cast(this);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(this.parameter.getPageId());
        children.add(open(parameter));
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    /**
     * In the platform, updateView sends the control's current model values to the client page.
     * This stub ignores the key and does nothing.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void appendRow(String key, List<Object> rowValues) {
        clientRows.computeIfAbsent(key, k -> new ArrayList<>()).add(rowValues);
    }

    @Override
    public String get(String key) {
        return pageCache.get(key);
    }

    @Override
    public void put(String key, String value) {
        pageCache.put(key, value);
    }
}
