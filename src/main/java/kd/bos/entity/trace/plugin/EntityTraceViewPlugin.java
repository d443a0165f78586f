/*
 * Drives a live trace viewer form. Start sets the realtime flag through ConfigCacheWriter and
 * starts a progress bar. Each progress tick drains buffered message packages from
 * MessageCacheReader, sorts them by creation time and appends every message as a row of a tree
 * entry grid, pushing each row straight to the client. A map from message id to row index is kept
 * in the page cache as JSON, so cost records that arrive in later packages can update rows already
 * shown. Pause only halts polling, stop also clears the realtime flag and drains once more, and
 * tracing stops by itself at 10000 rows.
 */
package kd.bos.entity.trace.plugin;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.trace.cache.ConfigCacheWriter;
import kd.bos.entity.trace.cache.MessageCacheReader;
import kd.bos.entity.trace.cache.MessagePackage;
import kd.bos.form.BindingContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.service.KDDateUtils;

/**
 * Registered in registerListener as both the toolbar click listener and the progress listener, so
 * one instance handles button presses and polling ticks.
 */
public class EntityTraceViewPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final String KEY_START = "tbnstart";

	private static final String KEY_PAUSE = "tbnpause";

	private static final String KEY_STOP = "tbnstop";

	private static final String KEY_CLEAR = "tbnclear";

	private static final String KEY_EXPAND = "tbnexpand";

	private static final String KEY_COLLAPSE = "tbncollapse";

	private static final String KEY_CONFIG = "tbnconfig";

	private static final String KEY_FOCUS = "tbnfocus";

	private static final String KEY_PROGRESSBAR = "progressbar";

	public static final String KEY_ENTRY = "entryentity";

	public static final String KEY_ID = "id";

	public static final String KEY_PID = "pid";

	public static final String KEY_CREATETIME = "createtime";//字符串  格式是：yyyy-MM-dd HH:mm:ss SSS

	public static final String KEY_CREATETIME1 = "createtime1";//时间
	public static final String KEY_COST = "cost";

	public static final String KEY_LEVEL = "level";

	public static final String KEY_TYPE = "type";

	public static final String KEY_MESSAGE = "message";

	public static final String KEY_TRACE = "trace";

	private static final String BOS_ENTITY_TRACE = "bos-entity-trace";// 多语资源 ”trace“ 标识

	/**
	 * 最大显示行数
	 */
	private static final int MAX_ROWS = 10000;

	/**
	 * Created lazily by getDateFormat in the user's time zone and reused for every row; it
	 * produces the createtime strings, with milliseconds.
	 */
	private DateFormat dateFormat;
	
	/**
	 * Maps message id to entry row index. It is loaded lazily from the page cache key rowindexs
	 * and written back by saveRowIndexs, so entries added by earlier polls are found again
	 * whenever this field starts out null.
	 */
	private Map<Long, Integer> rowIndexs;

	/** 运行状态 */
	enum RunStatus {
		/**
		 * The numeric values are only exposed through getValue; setBarStatus switches on the
		 * constants themselves.
		 */
		STOP(0), PAUSE(1), RUNING(2);
		private int value;

		private RunStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Set to true by doStop; showMessage checks it so that an overflow does not stop tracing again
	 * once it is already stopped.
	 */
	private Boolean isStop = false;

	@Override
	public void afterBindData(EventObject e) {

		super.afterBindData(e);
		// A freshly bound form starts in the stopped state, with only start and config enabled.
		setBarStatus(RunStatus.STOP);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		Toolbar toolbar = this.getView().getControl("tbmain");
		if (toolbar != null) {
			toolbar.addItemClickListener(this);
		}
		ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
		if (progressBar != null) {
			progressBar.addProgressListener(this);
		}

	}

	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);

		switch (e.getItemKey()) {
		/**
		 * 启动跟踪
		 */
		case KEY_START:
			doStart();
			break;
		/**
		 * 停止跟踪
		 */
		case KEY_STOP:
			doStop();
			break;
		/**
		 * 暂停跟踪
		 */
		case KEY_PAUSE:
			doPause();
			break;
		/**
		 * 清空跟踪信息
		 */
		case KEY_CLEAR:
			doClear();
			break;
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
		/**
		 * 跟踪配置
		 */
		case KEY_CONFIG:
			doShowConfig();
			break;
		case KEY_FOCUS:
			doFocusInfo();
			break;
		default:
			break;
		}

	}

	@Override
	public void onProgress(ProgressEvent e) {
		
		// Each progress tick triggers exactly one read of the message buffer; the progress value
		// itself is always set to the same constant.
		e.setProgress(1);
		loadAndShowMessage();

	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		
		// The realtime flag is cleared on close, as in doStop, so collection is not left switched
		// on after the viewer is gone.
		ConfigCacheWriter.setRealtime(false);
	
	}

	/****************************************************
	 * 开始追踪
	 ****************************************************/
	private void doStart() {

		ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
		if (progressBar != null) {
			progressBar.start();
		}
		ConfigCacheWriter.setRealtime(true);// 通知追踪信息采集程序

		setBarStatus(RunStatus.RUNING);
	}

	/****************************************************
	 * 停止追踪
	 ****************************************************/
	private void doStop() {

		ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
		if (progressBar != null) {
			progressBar.stop();
		}
		ConfigCacheWriter.setRealtime(false);// 通知追踪信息采集程序

		isStop = true;
		setBarStatus(RunStatus.STOP);
		loadAndShowMessage(); // 立即执行一轮消息读取

	}

	/****************************************************
	 * 暂停追踪
	 ****************************************************/
	private void doPause() {

		ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
		if (progressBar != null) {
			// Pause stops polling but, unlike doStop, leaves the realtime flag set, so messages
			// gathered meanwhile stay in the cache until the next start tick or a stop drains
			// them.
			progressBar.stop();
		}

		setBarStatus(RunStatus.PAUSE);

	}

	/****************************************************
	 * 清空信息
	 ****************************************************/
	private void doClear() {

		this.getModel().deleteEntryData(KEY_ENTRY);
		// The id map is emptied and saved as well. Otherwise cost records for old ids would send
		// setValue to row indexes that no longer exist or now hold other messages.
		getRowIndexs().clear();
		saveRowIndexs();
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

	/****************************************************
	 * 显示配置界面
	 ****************************************************/
	private void doShowConfig() {

		FormShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("bos_entitytraceconfig");
		showParameter.setHasRight(true);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("800px");
		styleCss.setWidth("1200px");
		showParameter.getOpenStyle().setInlineStyleCss(styleCss); // 定制打开的宽和高
		// Tells the config form that it is opened from the realtime viewer.
		showParameter.getCustomParams().put("realtime",
				String.valueOf(true));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

	/**
	 * 聚焦信息
	 */
	private void doFocusInfo() {

		// Only the row index is passed on; the focus form reads the rows themselves from this
		// view, which it finds through its parent page id.
		int selectRow = getModel().getEntryCurrentRowIndex(KEY_ENTRY);
		int rowCount = getModel().getEntryRowCount(KEY_ENTRY);
		if (selectRow == -1 || rowCount == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先选择需聚焦的信息行。", "EntityTraceViewPlugin_0", BOS_ENTITY_TRACE));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FocusInfoPlugin.FORMID_ENTITY_FOCUS);
		showParameter.setHasRight(true);
		showParameter.getCustomParams().put(FocusInfoPlugin.CUST_PARAM_SELECTROW, selectRow);

		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(showParameter);
	}

	/**
	 * 设置运行状态按钮
	 */
	private void setBarStatus(RunStatus runStatus) {
		// STOP enables start and config, PAUSE enables start and stop, RUNING enables pause and
		// stop. Config is therefore usable only while stopped.
		switch (runStatus) {
		/** 停止 */
		case STOP:
			getView().setEnable(true, new String[] { KEY_START , KEY_CONFIG});
			getView().setEnable(false, new String[] { KEY_STOP, KEY_PAUSE });
			break;
		/** 暂停 */
		case PAUSE:
			getView().setEnable(true, new String[] { KEY_START, KEY_STOP });
			getView().setEnable(false, new String[] { KEY_PAUSE , KEY_CONFIG});
			break;
		/** 追踪 */
		case RUNING:
			getView().setEnable(true, new String[] { KEY_PAUSE, KEY_STOP });
			getView().setEnable(false, new String[] { KEY_START , KEY_CONFIG});
			break;
		default:
			break;

		}
	}
	
	protected void loadAndShowMessage() {
		
		List<MessagePackage> listMsg = MessageCacheReader.getAndRemove(); // 读取跟踪日志，并从缓冲区物理删除
		listMsg.sort(new SortMessagePackage()); // 按照数据包创建时间，进行排序
		for (MessagePackage mp : listMsg) {
			showMessage(mp); // 显示每一个数据包
		}
		
		// The id map is persisted once per drain, after all packages, not once per package.
		saveRowIndexs();
	}

	/**
	 * 显示
	 */
	protected void showMessage(MessagePackage mp) {

		int size = mp.getMessages().size();
		EntryGrid entry = getView().getControl(KEY_ENTRY);// 分录
		IClientViewProxy viewProxy = getView().getService(IClientViewProxy.class);// 使用viewProxy
		
		int rowCount = this.getModel().getEntryRowCount(KEY_ENTRY);

		// The check uses the row count from before this package. Once the grid already holds 10000
		// rows, doStop runs and this package, already removed from the cache, is not shown.
		boolean overMaxRows = rowCount >= MAX_ROWS;
		if (overMaxRows) { // 超过最大值 停止接收
			doStop();
			return;
		}

		// Row values are filled between beginInit and endInit, and each row is sent to the client
		// with appendRow instead of refreshing the whole grid.
		this.getModel().beginInit();

		int[] rows = this.getModel().batchCreateNewEntryRow(KEY_ENTRY, size);

		for (int i = 0; i < size; i++) {
			// 创建新行，并获取新行数据
			int rowIndex = rows[i];
			// A package can cross the limit. With 9998 rows and new indexes 9998 to 10002, all
			// five rows are still filled, and tracing stops only after the whole package is shown.
			if (rowIndex >= MAX_ROWS) {
				overMaxRows = true;
			}

			// 新增一行
			MessagePackage.Message msg = mp.getMessages().get(i);
			
			DynamicObject row = getModel().getEntryRowEntity(KEY_ENTRY, rowIndex);		
			row.set(KEY_ID,msg.getId());// id
			row.set(KEY_PID,msg.getPid());
			// The message time in milliseconds is rendered in the user's zone, e.g. 0 in a UTC
			// zone gives 1970-01-01 00:00:00 000.
			row.set(KEY_CREATETIME, getDateFormat().format(new Date(msg.getTm())));
			try {
				String date = getDateFormat().format(new Date(msg.getTm()));
				// The string is parsed back with a pattern that ends at seconds. DateFormat.parse
				// ignores the trailing millisecond text, so createtime1 holds the time truncated
				// to whole seconds in the same zone. A parse failure leaves createtime1 unset.
				SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				TimeZone userTimeZone =KDDateUtils.getUserTimeZone();// 先得到用户的时区
				formatDate.setTimeZone(userTimeZone);
		        Date createtime = formatDate.parse(date);
		        row.set(KEY_CREATETIME1, createtime);
			} catch (ParseException e1) {
			}
			row.set(KEY_COST,msg.getCt());
			row.set(KEY_LEVEL, msg.getLv());
			// Tree indentation for the level, then getTy and getMt joined by a dot; level 3 with A
			// and b gives "|   |---A.b".
			row.set(KEY_TYPE, String.format("%s%s.%s", levelToText(msg.getLv()), msg.getTy(), msg.getMt()));
			row.set(KEY_MESSAGE, msg.getMsg());
			row.set(KEY_TRACE, msg.getTc());

			// Recorded so that later cost records for this message id can find its row.
			getRowIndexs().put(msg.getId(), rowIndex);

			bindGridView(viewProxy, entry, row, rowIndex);// 插入一行到表格视图。

		}
		this.getModel().endInit();
		
		// 设置cost 
		for (MessagePackage.Cost cost : mp.getCosts()) {
			Integer rowIndex = getRowIndexs().get(cost.getId());
			if (rowIndex == null) {
				continue;
			}
			this.getModel().setValue(KEY_COST, cost.getCt(), rowIndex);
		}

		// 检查是否超过最大行数，如果超过了自动停止追踪
		if (overMaxRows && (isStop == null || !isStop)) {
			doStop();
		}
	}

	/**
	 * 缩进文本
	 */
	private String levelToText(int level) {
		// Level 1 or below gives an empty string and level 2 gives "|---". Each level above 2 adds
		// one "|   " in front, so level 4 gives "|   |   |---".
		StringBuilder sb = new StringBuilder();
		for (int i = 2; i < level; i++) {
			sb.append("|   ");
		}
		if (level > 1) {
			sb.append("|---");
		}
		return sb.toString();
	}

	/**
	 * 绑定与展现
	 */
	private void bindGridView(IClientViewProxy viewProxy, EntryGrid entry, DynamicObject row, int rowIndex) {

		// /根据bindingContext获取每列的显示值
		BindingContext bindCtx = new BindingContext(row.getDataEntityType(), row, rowIndex);

		// The binding context of entity type, row data and index lets the grid compute each
		// column's client value for this single row.
		List<Object> rowValues = entry.getRowBindValue(bindCtx); // 根据件 获取每一行中字段的 显示/绑定 值
		viewProxy.appendRow(entry.getKey(), rowValues);
	}

	/**
	 * 日期格式化
	 */
	private DateFormat getDateFormat() {
		if ( dateFormat == null) {
			// The user zone is read once, when the format is first needed, and kept for all later
			// rows.
			TimeZone timeZone = KDDateUtils.getUserTimeZone(); // 先得到用户的时区
			
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
			dateFormat.setTimeZone(timeZone);
		}
		return dateFormat;
	}
	
	private Map<Long, Integer> getRowIndexs() {
		if (rowIndexs == null) {
			String cacheVal = this.getPageCache().get("rowindexs");
			if (cacheVal == null) {
				rowIndexs = new HashMap<>(1000);
			} else {
				// Restores the map that saveRowIndexs stored as JSON. JSON keys come back as
				// strings, so each is turned back into the Long message id.
				Map<String, Integer> cached = SerializationUtils.fromJsonString(cacheVal, Map.class);
				rowIndexs = new HashMap<>(1000);
				for (Map.Entry<String, Integer> item : cached.entrySet()) {
					rowIndexs.put(Long.valueOf(item.getKey()), item.getValue());
				}
			}
		}
		return rowIndexs;
	}
	
	private void saveRowIndexs() {
		// Nothing is written when this instance never loaded or created the map.
		if (rowIndexs != null) {
			this.getPageCache().put("rowindexs", SerializationUtils.toJsonString(rowIndexs));
		}
	}

	/**
	 * 消息包排序器
	 */
	static class SortMessagePackage implements Comparator<MessagePackage> {

		@Override
		public int compare(MessagePackage o1, MessagePackage o2) {
			// Sorts ascending by package creation time. Equal times compare as 0, and List.sort is
			// stable, so such packages keep their drain order.
			long c = o1.getCreateTime() - o2.getCreateTime();
			if (c < 0) {
				return -1;
			} else if (c > 0) {
				return 1;
			} else {
				return 0;
			}
		}
	}

}
