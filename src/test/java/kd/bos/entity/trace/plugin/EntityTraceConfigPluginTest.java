/*
 * Tests the config form plugin when the form opens and saves, and when its guide and parameter
 * controls are clicked. Each open builds a new form for bos_entitytraceconfig. The realtime custom
 * parameter decides whether the realtime bill or the background bill is loaded, and the schemes
 * come from the loader in file order.
 */
package kd.bos.entity.trace.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.trace.scheme.ListenScheme;
import kd.bos.entity.trace.scheme.ListenSchemeLoader;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import standin.FormView;

class EntityTraceConfigPluginTest {

    private static FormView open(boolean realtime) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_entitytraceconfig");
        // Only the realtime form gets this parameter, as the text "true"; without it the
        // background config opens.
        if (realtime) {
            parameter.getCustomParams().put("realtime", "true");
        }
        return FormView.open(parameter);
    }

    private static DynamicObjectCollection rows(FormView config) {
        return config.getModel().getDataEntity(true).getDynamicObjectCollection("schemeentry");
    }

    private static List<Object> values(FormView config, String field) {
        return rows(config).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    @Test
    void opensSavedConfigOfItsModeWithOneRowPerScheme() {
        List<ListenScheme> schemes = ListenSchemeLoader.load();
        List<Object> ids = schemes.stream().map(ListenScheme::getId).collect(Collectors.toList());
        List<Object> defaults = schemes.stream().map(ListenScheme::isDefSelected).collect(Collectors.toList());
        FormView background = open(false);
        assertEquals(false, background.getModel().getDataEntity(true).get("realtime"));
        assertEquals(ids, values(background, "schemeid"));
        assertEquals(defaults, values(background, "schemeenable"));
        // The names are the localized scheme names, in file order.
        assertEquals(Arrays.asList("异常上下文", "跳过监控界面的服务调用"), values(background, "schemename"));
        assertEquals(schemes.get(0).getDesc().getLocaleValue_zh_CN(), rows(background).get(0).get("schemedesc"));

        // The edits below disable the first scheme and give it a parameter, reverse the rows, and
        // add rows with an unknown scheme id and a blank one, all before saving.
        DynamicObjectCollection rows = rows(background);
        rows.get(0).set("schemeenable", false);
        rows.get(0).set("schemeparam", "p");
        Collections.reverse(rows);
        for (String id : new String[] { "gone", " " }) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("schemeid", id);
            rows.add(row);
        }
        background.save();
        background.close(null);

        FormView reopened = open(false);
        // On reopen the rows are back in file order with one row per known scheme, and the edits
        // stay with the first scheme's id rather than its row position.
        assertEquals(ids, values(reopened, "schemeid"));
        assertEquals(false, rows(reopened).get(0).get("schemeenable"));
        assertEquals("p", rows(reopened).get(0).get("schemeparam"));

        // The realtime bill is kept apart from the saved background bill, so it still shows the
        // defaults and no parameters.
        FormView realtime = open(true);
        assertEquals(true, realtime.getModel().getDataEntity(true).get("realtime"));
        assertEquals(defaults, values(realtime, "schemeenable"));
        assertEquals(Arrays.asList(null, null), values(realtime, "schemeparam"));
    }

    @Test
    void parameterButtonOfSchemeWithoutSettingFormShowsTip() {
        // The first scheme takes no setting form, so its parameter button shows a tip and opens no
        // child form.
        FormView config = open(true);
        config.selectRow("schemeentry", 0);
        config.<Control>getControl("schemeparam").click();
        assertEquals(Collections.singletonList("本方案不需要配置参数。"), config.getTips());
        assertEquals(Collections.emptyList(), config.getChildren());
    }

    @Test
    void guideIconAndLabelOpenGuideUrl() {
        // The icon and the label both record the same guide address.
        FormView config = open(true);
        config.<Control>getControl("vectorap").click();
        config.<Control>getControl("labelap").click();
        String url = "https://example.com/bos-entity-trace/guide.html";
        assertEquals(Arrays.asList(url, url), config.getUrls());
    }
}
