/*
 * Shows a focused subset of the trace viewer's rows in its own page. It is opened with the
 * viewer's selected row index as a custom parameter and finds the viewer through the parent page
 * id. From the viewer's entry it copies the chain of ancestor rows of the chosen message, followed
 * by its descendants, renumbering them from 1 and keeping each row's original seq in sourceseq.
 * Focusing again inside this page maps the chosen row back through sourceseq and rebuilds the
 * list, so the viewer's data always stays the source.
 */
package kd.bos.entity.trace.plugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.KDDateUtils;

/**
 * 聚焦信息
 *
 */
public class FocusInfoPlugin extends AbstractFormPlugin {

	public static final String CUST_PARAM_SELECTROW = "selectrow";

	public static final String FORMID_ENTITY_TRACE_VIEW = "bos_entitytraceview";

	public static final String FORMID_ENTITY_FOCUS = "bos_entitytracefocus";

	private static final String KEY_FOCUS = "tbnfocus";

	private static final String KEY_EXPAND = "tbnexpand";

	private static final String KEY_COLLAPSE = "tbncollapse";

	private static final String KEY_ENTRY = EntityTraceViewPlugin.KEY_ENTRY;

	private static final String KEY_SEQ = "seq";

	private static final String KEY_SOURCE_SEQ = "sourceseq";

	private static final String BOS_ENTITY_TRACE = "bos-entity-trace";// 多资源 ”trace“ 标识

	/**
	 * Cached after the first successful lookup. It stays null while no trace viewer parent is
	 * found, so the lookup is tried again on the next call.
	 */
	private IFormView parentView = null;

	@Override
	public void afterCreateNewData(EventObject e) {

		Object paramValue = this.getView().getFormShowParameter().getCustomParams().get(CUST_PARAM_SELECTROW);
		if (paramValue == null) {
			return;
		}
		// The parameter is parsed from its string form, so it may arrive either as a number or as
		// text.
		int rowIndex = Integer.parseInt(paramValue.toString());

		IFormView parentView = getParentView();
		if (parentView == null) {
			return;
		}

		copyFromParent(parentView, rowIndex);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// Every bind shows the focused tree fully expanded.
		doExpand();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		Toolbar toolbar = this.getView().getControl("tbmain");
		if (toolbar != null) {
			toolbar.addItemClickListener(this);
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {

		switch (evt.getItemKey()) {
		/**
		 * 全展开
		 */
		case KEY_EXPAND:
			doExpand();
			break;
		/**
		 * 合并
		 */
		case KEY_COLLAPSE:
			doCollapse();
			break;
		case KEY_FOCUS:
			doFocusInfo();
			break;
		default:
			break;
		}
	}

	/****************************************************
	 * 全展开
	 ****************************************************/
	private void doExpand() {

		TreeEntryGrid entry = getView().getControl(KEY_ENTRY);
		entry.setCollapse(false);
	}

	/****************************************************
	 * 折叠
	 ****************************************************/
	private void doCollapse() {

		TreeEntryGrid entry = getView().getControl(KEY_ENTRY);
		entry.setCollapse(true);
	}

	private void doFocusInfo() {

		int rowIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRY);
		int rowCount = getModel().getEntryRowCount(KEY_ENTRY);
		if (rowIndex < 0 || rowCount == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先选择需聚焦的信息行。", "EntityTraceViewPlugin_0", BOS_ENTITY_TRACE));
			return;
		}

		IFormView parentView = getParentView();
		if (parentView == null) {
			return;
		}

		// sourceseq holds the viewer row's seq, treated as a 1-based position, so subtracting one
		// gives the viewer row index to focus on.
		int sourceRowSeq = (int) getModel().getValue(KEY_SOURCE_SEQ, rowIndex);
		getModel().beginInit();
		copyFromParent(parentView, sourceRowSeq - 1);
		getModel().endInit();
		// Rows are rebuilt directly on the entity collection inside beginInit and endInit, so the
		// grid has to be refreshed explicitly.
		getView().updateView(KEY_ENTRY);

		doExpand();
	}

	private void copyFromParent(IFormView parentView, int focusRow) {

		// 清除 监控信息
		DynamicObject currObj = getModel().getDataEntity(true);
		DynamicObjectCollection currRows = currObj.getDynamicObjectCollection(KEY_ENTRY);
		// Current rows are cleared before the range check, so an out-of-range focus row leaves
		// this page empty.
		currRows.clear();

		// 父页面：查找 监控信息
		IDataModel parentDataModel = parentView.getModel();
		DynamicObject obj = parentDataModel.getDataEntity(true);
		DynamicObjectCollection parentRows = obj.getDynamicObjectCollection(KEY_ENTRY);
		if (parentRows.size() <= focusRow) {
			return;
		}

		List<DynamicObject> parentSelectRows = searchParentSelectRows(parentRows, focusRow);

		int seq = 1;
		for (DynamicObject parentRow : parentSelectRows) {
			DynamicObject row = new DynamicObject(currRows.getDynamicObjectType());
			// seq numbers this page's rows from 1, while sourceseq keeps the viewer's own seq for
			// the next focus.
			row.set(KEY_SEQ, seq);
			row.set(KEY_SOURCE_SEQ, parentRow.get(KEY_SEQ));
			this.copyRow(parentRow, row);
			currRows.add(row);
			seq++;
		}

	}

	/**
	 * 查找需要聚焦的数据行
	 */
	protected List<DynamicObject> searchParentSelectRows(DynamicObjectCollection parentRows, int focusRow) {
		
		// Ancestors are searched for only before focusRow and descendants only after it. With rows
		// id/pid 0:1/0, 1:2/1, 2:3/2, 3:4/3, 4:5/2 and focusRow 2, going up adds ids 3, 2 and 1,
		// stopping at pid 0, with upPids {2, 1, 0}; after reversal the list is 1, 2, 3. Going
		// down, id 4 has pid 3 in downPIds and is added, and id 5 has pid 2, an ancestor, so the
		// scan ends with 1, 2, 3, 4.
		DynamicObject parentFocusRow = parentRows.get(focusRow);
		Long parentFocusId = parentFocusRow.getLong(EntityTraceViewPlugin.KEY_ID);

		//单边父链接
		List<DynamicObject> parentSelectRows = new ArrayList<>(32);
		parentSelectRows.add(parentFocusRow);
		
		Long pid = parentFocusRow.getLong(EntityTraceViewPlugin.KEY_PID);		
		Set<Long> upPids =new HashSet<>(8);
		// A pid of 0 marks a root row with no ancestors. upPids then stays empty and the downward
		// scan runs to the last row.
		if (Long.compare(0, pid) != 0) {
			upPids.add(pid);
			for (int rowIndex = focusRow - 1; rowIndex >= 0; rowIndex--) {
				DynamicObject parentRow = parentRows.get(rowIndex);
				// 原聚焦信息是 父
				if (Long.compare(pid, parentRow.getLong(EntityTraceViewPlugin.KEY_ID)) == 0) {
					pid = parentRow.getLong(EntityTraceViewPlugin.KEY_PID);
					parentSelectRows.add(parentRow);
					upPids.add(pid);
					if (Long.compare(0, pid) == 0) { // 没有父，结束查找
						break;
					}
				}
			}
		}
		
		// Ancestors were collected from the focus row upward; reversing puts the root first and
		// the focus row last, before descendants are appended.
		Collections.reverse(parentSelectRows); //反转
		
		//找子链接 
		Set<Long> downPIds  =new HashSet<>();
		downPIds.add(parentFocusId);
		for (int rowIndex = focusRow + 1; rowIndex < parentRows.size(); rowIndex++) {
			DynamicObject parentRow = parentRows.get(rowIndex);
			Long downPId = parentRow.getLong(EntityTraceViewPlugin.KEY_PID);
			// A row whose parent is an ancestor, or 0 once the root was reached, marks the end of
			// the focus row's subtree.
			if (upPids.contains(downPId)) { // 触及单边祖先，停止子链接。
				break;
			}else if(downPIds.contains(downPId)) {
				parentSelectRows.add(parentRow);
				// Each added row's id joins downPIds, so grandchildren and deeper rows that follow
				// are picked up too.
				downPIds.add(parentRow.getLong(EntityTraceViewPlugin.KEY_ID));//继续添加子
			}
		}			
		return parentSelectRows;
	}

	protected void copyRow(DynamicObject parentRow, DynamicObject row) {
		row.set(EntityTraceViewPlugin.KEY_ID, parentRow.get(EntityTraceViewPlugin.KEY_ID));
		row.set(EntityTraceViewPlugin.KEY_PID, parentRow.get(EntityTraceViewPlugin.KEY_PID));

		try {
			// createtime is copied as is. createtime1 is derived from it only when it is a string,
			// dropping the milliseconds, and any parse or runtime failure leaves createtime1
			// unset.
			row.set(EntityTraceViewPlugin.KEY_CREATETIME, parentRow.get(EntityTraceViewPlugin.KEY_CREATETIME));
			Object date = parentRow.get(EntityTraceViewPlugin.KEY_CREATETIME);//去掉列时需要进行兼容处理
			if(date instanceof String) {
				SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				TimeZone userTimeZone =KDDateUtils.getUserTimeZone();// 先得到用户的时区
				formatDate.setTimeZone(userTimeZone);
				Date createtime = formatDate.parse((String) date);
		        row.set(EntityTraceViewPlugin.KEY_CREATETIME1,createtime);
			}
		} catch (ParseException | RuntimeException e1) {}
		
		row.set(EntityTraceViewPlugin.KEY_LEVEL, parentRow.get(EntityTraceViewPlugin.KEY_LEVEL));
		row.set(EntityTraceViewPlugin.KEY_TYPE, parentRow.get(EntityTraceViewPlugin.KEY_TYPE));
		row.set(EntityTraceViewPlugin.KEY_MESSAGE, parentRow.get(EntityTraceViewPlugin.KEY_MESSAGE));
		row.set(EntityTraceViewPlugin.KEY_TRACE, parentRow.get(EntityTraceViewPlugin.KEY_TRACE));
		row.set(EntityTraceViewPlugin.KEY_COST, parentRow.get(EntityTraceViewPlugin.KEY_COST));
	}

	/**
	 * 获取父 信息视图
	 */
	private IFormView getParentView() {

		if (parentView != null) {
			return parentView;
		}

		// 查找父页面
		String parentViewPageId = this.getView().getFormShowParameter().getParentPageId();
		if (StringUtils.isBlank(parentViewPageId)) {
			return null;
		}

		parentView = this.getView().getViewNoPlugin(parentViewPageId);

		// Only a parent showing the trace viewer form is kept; any other parent gives null.
		if (!StringUtils.equalsIgnoreCase(FORMID_ENTITY_TRACE_VIEW, parentView.getFormShowParameter().getFormId())) {
			parentView = null;
		}

		return parentView;
	}

}
