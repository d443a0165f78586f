/*
 * Form plugin for the entity trace configuration bill. Depending on the realtime custom parameter,
 * it loads either the realtime or the background config as the form's data, then rebuilds the
 * scheme entry so that it lists exactly the currently loaded listen schemes. Saved enable flags
 * and parameters are kept for each scheme, and localized names and descriptions are filled in.
 * Clicking a row's parameter button opens that scheme's setting form modally and writes the
 * returned value back to the row. The guide controls open the URL from the trace properties file.
 */
package kd.bos.entity.trace.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.trace.config.EntityTraceConfigReader;
import kd.bos.entity.trace.config.EntityTraceProperty;
import kd.bos.entity.trace.config.EntityTracePropertyKey;
import kd.bos.entity.trace.scheme.ListenScheme;
import kd.bos.entity.trace.scheme.ListenSchemeLoader;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;

public class EntityTraceConfigPlugin extends AbstractBillPlugIn {
    private static final String BOS_ENTITY_TRACE                   = "bos-entity-trace";
	// 配置单的标识
    public static final String  FORMID_ENTITY_TRACE_CONFIG        = "bos_entitytraceconfig";

    // 自定义参数标识为，是否实时写入
    public static final String  CUSTPARAM_REALTIME                = "realtime";

    // 自定义参数标识为方案参数
    public static final String  CUSTPARAM_SCHEMEPARAM         = "schemeparam";

    // 属性标识为是否实时写入
    private static final String KEY_REALTIME               = "realtime";

    // 属性标识方案分录
    private static final String KEY_SCHEME_ENTRY                   = "schemeentry";

    // 属性标识方案ID
    private static final String KEY_SCHEME_ID                      = "schemeid";

    // 属性标识方案名称
    private static final String KEY_SCHEME_NAME                    = "schemename";

    // 属性标识方案描述
    private static final String KEY_SCHEME_DESC                    = "schemedesc";

    // 属性标识方案启用
    private static final String KEY_SCHEME_ENABLE                  = "schemeenable";

    // 属性标识方案参数
    private static final String KEY_SCHEME_PARAM                   = "schemeparam";
    // 指南按钮标识
    private static final String VECTOR_AP = "vectorap";

    private static final String LABEL_AP  = "labelap";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The parameter control may be absent from the form, so the button listener is registered
        // only when the control exists.
        TextEdit schemeParam = getView().getControl(KEY_SCHEME_PARAM);
        if (schemeParam != null) {
            schemeParam.addButtonClickListener(this);
        }
        // 跳转指南
        this.addClickListeners(VECTOR_AP, LABEL_AP);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // The loaded config object replaces the default empty data entity, so the form opens with
        // the values already saved.
        boolean realtime = isRealtime();
        DynamicObject configObj = null;
        if (realtime) {
            configObj = EntityTraceConfigReader.loadRealtimeConfig();
        } else {
            configObj = EntityTraceConfigReader.loadBackGroundConfig();
        }
        e.setDataEntity(configObj);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The realtime field mirrors the open parameter rather than anything stored in the loaded
        // config.
        getModel().setValue(KEY_REALTIME, isRealtime());
        initEntryEntity();
    }

    /**
     * Rows are matched to schemes by scheme id. A scheme with a saved row keeps that row's enable
     * flag and parameter, a new scheme gets its default selection, and saved rows whose scheme is
     * no longer loaded, or that have a blank id, are dropped.
     */
    private void initEntryEntity() {
        // 先取出之前保存的监听方案
        DynamicObject configObj = getModel().getDataEntity(true);
        DynamicObjectCollection rows = configObj.getDynamicObjectCollection(KEY_SCHEME_ENTRY);
        Map<String, DynamicObject> configRows = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            String schemeId = row.getString(KEY_SCHEME_ID);
            if (StringUtils.isNotBlank(schemeId)) {
                configRows.put(schemeId, row);
            }
        }
        // The entry is cleared after indexing so that its order follows the loader's scheme order,
        // not the saved order.
        rows.clear();
        List<ListenScheme> listenSchemes = ListenSchemeLoader.load();
        for (ListenScheme listenScheme : listenSchemes) {
            String schemeId = listenScheme.getId();
            DynamicObject row = configRows.get(schemeId);
            if (row == null) {
                row = new DynamicObject(rows.getDynamicObjectType());
                row.set(KEY_SCHEME_ID, schemeId);
                row.set(KEY_SCHEME_ENABLE, listenScheme.isDefSelected());
            }
            // The zh_CN text is passed as the fallback text for the scheme's language resource id,
            // so the name shown is localized when a translation exists.
            String name = listenScheme.getName().getLocaleValue_zh_CN();
            row.set(KEY_SCHEME_NAME, ResManager.loadKDString(name, listenScheme.getName_LangResId(),
            		BOS_ENTITY_TRACE));
            String desc = listenScheme.getDesc().getLocaleValue_zh_CN();
            row.set(KEY_SCHEME_DESC, ResManager.loadKDString(desc, listenScheme.getDesc_LangResId(),
            		BOS_ENTITY_TRACE));
            rows.add(row);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), KEY_SCHEME_PARAM)) {
            // The scheme and its current parameter are taken from the focused entry row;
            // closedCallBack later writes the result back to that same row.
            int rowIndex = getModel().getEntryCurrentRowIndex(KEY_SCHEME_ENTRY);
            String schemeId = (String) getModel().getValue(KEY_SCHEME_ID, rowIndex);
            String schemeParam = (String) getModel().getValue(KEY_SCHEME_PARAM, rowIndex);
            showParamForm(schemeId, schemeParam);
        } else if (VECTOR_AP.equals(source.getKey())
		        || LABEL_AP.equals(source.getKey())) {
		    // The guide URL comes from the trace properties file under the guide_url key.
		    getView().openUrl(EntityTraceProperty.get(EntityTracePropertyKey.GUIDE_URL));
		}
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), KEY_SCHEME_PARAM)) {
            String paramValue = (String) closedCallBackEvent.getReturnData();
            // A null return, as when the setting form is closed without returning data, leaves the
            // row's existing parameter unchanged.
            if (paramValue != null) {
                int rowIndex = getModel().getEntryCurrentRowIndex(KEY_SCHEME_ENTRY);
                getModel().setValue(KEY_SCHEME_PARAM, paramValue, rowIndex);
            }
        }
    }

    private void showParamForm(String schemeId, String paramValue) {
        ListenScheme listenScheme = ListenSchemeLoader.get(schemeId);
        // Schemes that are unknown or that have no setting form id get a tip instead of a dialog.
        if (listenScheme == null || StringUtils.isBlank(listenScheme.getSettingFormId())) {
            this.getView().showTipNotification(ResManager.loadKDString("本方案不需要配置参数。", "EntityTraceConfigPlugin_0", BOS_ENTITY_TRACE));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(listenScheme.getSettingFormId());
        // The row's current parameter is passed under schemeparam so that the setting form can
        // start from it.
        showParameter.getCustomParams().put(EntityTraceConfigPlugin.CUSTPARAM_SCHEMEPARAM, paramValue);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id ties the return value to closedCallBack, which only handles this id.
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_SCHEME_PARAM));
        getView().showForm(showParameter);
    }

    /**
     * Reads the realtime custom parameter. Blank or missing means false, and any other text
     * follows Boolean.parseBoolean, so "TRUE" gives true while "yes" gives false.
     */
    private boolean isRealtime() {
        String realtime = (String) getView().getFormShowParameter().getCustomParam(CUSTPARAM_REALTIME);
        if (StringUtils.isBlank(realtime)) {
            return false;
        }
        return Boolean.parseBoolean(realtime);
    }

}
