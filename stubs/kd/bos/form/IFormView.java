// Stand-in for the host platform, which is not available here: a page showing a form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    <T> T getControl(String key);

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> type);

    void setEnable(Boolean value, String... keys);

    void showForm(FormShowParameter parameter);

    void showTipNotification(String message);

    void openUrl(String url);

    void updateView(String key);
}
